/*
 * Builds a language localization table and default tokens over REST, then checks through
 * RuntimeLocalizationFunctions which token values each caller sees. A user whose language property
 * names the new table gets that table's value where one exists and the default value otherwise.
 * Administrator gets the defaults. The admin helper asserts that every setup call succeeds. The
 * tokens helper narrows each result to this test's tokens and turns them into a sorted map string.
 */
package com.brilabex.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.testing.WebAppServer;

import java.net.http.HttpResponse;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tokens of a language table, read back through RuntimeLocalizationFunctions in a user's language. */
class LocalizationTableTest {
	private static final String USER = "LocalizationTestUser";

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * Fails the test, showing the path and body, unless the call answers 200.
	 */
	private static HttpResponse<String> admin(String method, String path, String json) throws Exception {
		HttpResponse<String> response = WebAppServer.admin(method, path, json);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response;
	}

	/** This test's tokens in a token table, by name. */
	private static String tokens(HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		// A TreeMap sorts the tokens by name, so the compared string is stable, for example
		// {LocalizationTest.bye=Bye, LocalizationTest.hello=Salut}.
		TreeMap<String, String> tokens = new TreeMap<>();
		JSONArray rows = new JSONObject(response.body()).getJSONArray("rows");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// Rows for other tokens are ignored, so tokens already on the server do not affect the
			// comparison.
			if (row.getString("name").startsWith("LocalizationTest."))
				tokens.put(row.getString("name"), row.getString("value"));
		}
		return tokens.toString();
	}

	@Test
	void languageTokensOverrideDefaultOnesForTheUsersLanguage() throws Exception {
		admin("POST", "/Resources/EntityServices/Services/CreateLocalizationTable", "{\"name\":\"LocalizationTestLang\",\"description\":\"\"}");
		String language = "/LocalizationTables/LocalizationTestLang/Services/";
		// a language token needs its default first
		assertEquals(406, WebAppServer.admin("POST", language + "AddToken", "{\"name\":\"LocalizationTest.hello\",\"value\":\"Salut\"}").statusCode());
		admin("POST", "/LocalizationTables/Default/Services/AddOrUpdateToken", "{\"name\":\"LocalizationTest.hello\",\"value\":\"Hello\"}");
		admin("POST", "/LocalizationTables/Default/Services/AddOrUpdateToken", "{\"name\":\"LocalizationTest.bye\",\"value\":\"Bye\"}");
		admin("POST", language + "AddToken", "{\"name\":\"LocalizationTest.hello\",\"value\":\"Salut\"}");
		assertEquals("Salut", new JSONObject(admin("POST", language + "GetToken", "{\"name\":\"LocalizationTest.hello\"}").body())
				.getJSONArray("rows").getJSONObject(0).getString("value"));

		admin("POST", "/Resources/EntityServices/Services/CreateUser", "{\"name\":\"" + USER + "\",\"description\":\"\",\"password\":\"localize1\"}");
		admin("PUT", "/Users/" + USER + "/Properties/language", "{\"language\":\"LocalizationTestLang\"}");
		// Grants the user service-invoke permission on GetEffectiveTokens only. The call below is
		// then made as that user with basic authentication.
		admin("PUT", "/Resources/RuntimeLocalizationFunctions/RunTimePermissions/*",
				"{\"permissions\":[{\"resourceName\":\"GetEffectiveTokens\",\"ServiceInvoke\":[{\"name\":\"" + USER + "\",\"type\":\"User\"}]}]}");
		String functions = "/Resources/RuntimeLocalizationFunctions/Services/";
		// bye has no language entry, so the default Bye shows; hello comes from the language
		// table.
		assertEquals("{LocalizationTest.bye=Bye, LocalizationTest.hello=Salut}", tokens(WebAppServer.send("POST", functions + "GetEffectiveTokens", null,
				"Authorization", WebAppServer.basic(USER, "localize1"), "Accept", "application/json")));
		// Administrator's language has no table: the defaults apply
		assertEquals("{LocalizationTest.bye=Bye, LocalizationTest.hello=Hello}", tokens(admin("POST", functions + "GetEffectiveTokens", null)));
		// Asking for the language by name gives the same merge as the user's own call.
		assertEquals("{LocalizationTest.bye=Bye, LocalizationTest.hello=Salut}", tokens(admin("POST", functions + "GetEffectiveTokensForLanguage", "{\"language\":\"LocalizationTestLang\"}")));
		// The search covers default tokens only, and LocalizationTest.h* matches hello but not
		// bye, which gives Hello.
		assertEquals("{LocalizationTest.hello=Hello}", tokens(admin("POST", functions + "SearchDefaultLocalizationTokens", "{\"searchExpression\":\"LocalizationTest.h*\"}")));
	}
}
