/*
 * Drives a running server over HTTP to check how requests authenticate: a Basic header, user id
 * and password given as query parameters or headers, application keys, form login with its session
 * cookie, session expiry, a password change, and a password that contains a colon. Every test
 * relies on WebAppServer.start in start. Tests send GET requests through status, which keeps only
 * the status code, or form posts through post, which builds its own HttpClient. Tests share the
 * server, so each one creates its users and keys under names that begin with LoginTest. The
 * session-timeout test puts the filter's static timeout back in a finally block.
 */
package com.brilabex.security.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.security.filter.AuthenticationFilter;
import com.brilabex.testing.WebAppServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {
	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * Sends a GET with no body and returns only the status; headers are passed as name, value
	 * pairs in a row, as in "Cookie", cookie, "Accept", "application/json".
	 */
	private static int status(String path, String... headers) throws Exception {
		return WebAppServer.send("GET", path, null, headers).statusCode();
	}

	@Test
	void basicUserIdPasswordAndAppKeyLogInAndWrongCredentialsAnswer401() throws Exception {
		// The same path answers 200 with the right password and 401 with a wrong one, so the 401
		// comes from the credentials and not from the path.
		assertEquals(200, status("/Things", "Authorization", WebAppServer.basic("Administrator", "admin")));
		assertEquals(401, status("/Things", "Authorization", WebAppServer.basic("Administrator", "wrong")));
		// Credentials also work as query parameters or as plain userid and password headers, and
		// an unknown user answers 401 just as a wrong password does.
		assertEquals(200, status("/Things?userid=Administrator&password=admin", "Accept", "application/json"));
		assertEquals(200, status("/Things", "userid", "Administrator", "password", "admin"));
		assertEquals(401, status("/Things?userid=Administrator&password=wrong"));
		assertEquals(401, status("/Things?userid=LoginTestNobody&password=admin"));

		// The server generates the key's keyId, so the test reads it back before using it as
		// appKey, first in the query and then as a header.
		assertEquals(200, WebAppServer.admin("PUT", "/ApplicationKeys", "{\"name\":\"LoginTestKey\",\"clientName\":\"c\",\"userNameReference\":\"Administrator\"}").statusCode());
		String key = new JSONObject(WebAppServer.admin("GET", "/ApplicationKeys/LoginTestKey", null).body()).getString("keyId");
		assertEquals(200, status("/Things?appKey=" + key, "Accept", "application/json"));
		assertEquals(200, status("/Things", "appKey", key));
		assertEquals(401, status("/Things?appKey=no-such-key"));
	}

	@Test
	void formLoginRedirectsHomeWithASessionThatLogoutEnds() throws Exception {
		// The form page must carry the action and field names that the post below submits.
		String page = WebAppServer.send("GET", "/FormLogin/Everyone", null, "Accept", "text/html").body();
		assertTrue(page.contains("action-login") && page.contains("brilabex-form-userid") && page.contains("brilabex-form-password"));

		// A good form login answers 302 to the home page of the chosen organization and sets a
		// session cookie; only the name=value part before the first ';' is kept to send back.
		HttpResponse<String> login = post("/action-login", "brilabex-form-userid=Administrator&brilabex-form-password=admin&OrganizationName=Everyone");
		assertEquals(302, login.statusCode());
		assertTrue(login.headers().firstValue("Location").get().contains("/Brilabex/Home?OrganizationName=Everyone"));
		String cookie = login.headers().firstValue("Set-Cookie").get().split(";")[0];
		assertEquals(200, status("/Things", "Cookie", cookie, "Accept", "application/json"));

		// After logout the same cookie answers 401, so the session is ended on the server and not
		// only dropped by the client.
		assertEquals(200, WebAppServer.send("POST", "/Server/*/Services/Logout", null, "Cookie", cookie).statusCode());
		assertEquals(401, status("/Things", "Cookie", cookie));

		// wrong credentials go back to the login form with a message
		HttpResponse<String> refused = post("/action-login", "brilabex-form-userid=Administrator&brilabex-form-password=wrong&OrganizationName=Everyone");
		// Refused credentials also answer 302, but to the form page with loginErrorMessage in the
		// query.
		assertEquals(302, refused.statusCode());
		assertTrue(refused.headers().firstValue("Location").get().contains("/Brilabex/FormLogin/Everyone?loginErrorMessage="));
	}

	@Test
	void staleSessionCookieIsForgottenAfterTheSessionTimeout() throws Exception {
		// The current timeout is saved so finally can restore it; the setter is static, so without
		// the restore later tests would run with a timeout of 1.
		int timeout = new AuthenticationFilter().getSessionTimout();
		AuthenticationFilter.setSessionTimeout(1);
		try {
			// An unknown session id alone answers 401; the 1500 ms sleep is meant to outlast the
			// timeout of 1 just set.
			assertEquals(401, status("/Things", "Cookie", "JSESSIONID=LoginTestStale"));
			Thread.sleep(1500);
			// forgotten, so it counts as timed out once more before a retry renews it
			assertEquals(401, status("/Things", "Cookie", "JSESSIONID=LoginTestStale", "Authorization", WebAppServer.basic("Administrator", "admin")));
			// The identical request now answers 200, so the 401 just before came from the stale
			// cookie and not from the credentials.
			assertEquals(200, status("/Things", "Cookie", "JSESSIONID=LoginTestStale", "Authorization", WebAppServer.basic("Administrator", "admin")));
		} finally {
			AuthenticationFilter.setSessionTimeout(timeout);
		}
	}

	@Test
	void formSessionChangesItsPassword() throws Exception {
		// A fresh user with a known first password is created; its form-login session then posts
		// the change with the current password and a matching new pair.
		assertEquals(200, WebAppServer.admin("POST", "/Resources/EntityServices/Services/CreateUser",
				"{\"name\":\"LoginTestUser\",\"description\":\"\",\"password\":\"firstpass1\"}").statusCode());
		HttpResponse<String> login = post("/action-login", "brilabex-form-userid=LoginTestUser&brilabex-form-password=firstpass1&OrganizationName=Everyone");
		String cookie = login.headers().firstValue("Set-Cookie").get().split(";")[0];
		HttpRequest change = HttpRequest.newBuilder(URI.create(WebAppServer.url("/action-change-password")))
				.header("Content-Type", "application/x-www-form-urlencoded").header("Cookie", cookie)
				.POST(HttpRequest.BodyPublishers.ofString("brilabex-form-current-password=firstpass1"
						+ "&brilabex-form-new-password=secondpass2&brilabex-form-new-password-confirm=secondpass2")).build();
		HttpResponse<String> changed = HttpClient.newHttpClient().send(change, HttpResponse.BodyHandlers.ofString());
		assertEquals(302, changed.statusCode());
		// Location is resolved against the server root before it is followed, since it may be
		// relative, and the page it points to must answer 200.
		URI main = URI.create(WebAppServer.url("/")).resolve(changed.headers().firstValue("Location").get());
		assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(main).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		// After the change, Basic login works only with the new password.
		assertEquals(401, status("/Things", "Authorization", WebAppServer.basic("LoginTestUser", "firstpass1")));
		assertEquals(200, status("/Things", "Authorization", WebAppServer.basic("LoginTestUser", "secondpass2")));
	}

	/**
	 * Posts a URL-encoded form. A default HttpClient does not follow redirects, so callers see the
	 * 302 and its Location.
	 */
	private static HttpResponse<String> post(String path, String form) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(WebAppServer.url(path)))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void basicPasswordWithAColonLogsIn() throws Exception {
		// Basic credentials are split at a colon, so a 200 here shows that the split happens at
		// the first colon and the rest stays part of the password.
		assertEquals(200, WebAppServer.admin("POST", "/Resources/EntityServices/Services/CreateUser",
				"{\"name\":\"LoginTestColonUser\",\"description\":\"\",\"password\":\"pass:word1\"}").statusCode());
		assertEquals(200, status("/Things", "Authorization", WebAppServer.basic("LoginTestColonUser", "pass:word1")));
	}
}
