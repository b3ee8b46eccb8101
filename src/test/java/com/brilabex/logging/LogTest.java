/*
 * Checks log levels end to end on the running test server. Setup creates a thing whose Say service
 * logs the given text at warn, info and debug. The tests set ScriptLog's level, call Say, and
 * query the entries by search text and by level range. They also write ApplicationLog entries with
 * an origin and check that unknown level names are refused. ScriptLog is set back to INFO in a
 * finally block, and the later checks rely on INFO.
 */
package com.brilabex.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import java.net.http.HttpResponse;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Log entries written by scripts and by the Write service, read back through the Logs services. */
class LogTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
		// The service is defined inline: a STRING parameter named text, no result, and a Script
		// handler whose single code row logs one message at each of three levels.
		admin("PUT", "/Things", "{\"name\":\"LogTestThing\",\"thingTemplate\":\"GenericThing\",\"thingShape\":{"
				+ "\"serviceDefinitions\":{\"Say\":{\"name\":\"Say\",\"parameterDefinitions\":{\"text\":{\"name\":\"text\",\"baseType\":\"STRING\"}},"
				+ "\"resultType\":{\"name\":\"result\",\"baseType\":\"NOTHING\"}}},"
				+ "\"serviceImplementations\":{\"Say\":{\"name\":\"Say\",\"handlerName\":\"Script\",\"configurationTables\":{\"Script\":{\"name\":\"Script\","
				+ "\"dataShape\":{\"fieldDefinitions\":{\"code\":{\"name\":\"code\",\"baseType\":\"STRING\"}}},"
				+ "\"rows\":[{\"code\":\"logger.warn('warn ' + text); logger.info('info ' + text); logger.debug('debug ' + text);\"}]}}}}}}");
	}

	/**
	 * Fails with the path and body unless the call answers 200, so a failing setup step shows at
	 * once.
	 */
	private static HttpResponse<String> admin(String method, String path, String json) throws Exception {
		HttpResponse<String> response = WebAppServer.admin(method, path, json);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response;
	}

	/** The levels of the entries a query returns, sorted (entries of one call can share a timestamp). */
	private static String levels(String log, String service, String json) throws Exception {
		// A TreeSet drops repeated levels and sorts them, giving for example DEBUG;INFO;WARN.
		TreeSet<String> levels = new TreeSet<>();
		JSONArray rows = new JSONObject(admin("POST", "/Logs/" + log + "/Services/" + service, json).body()).getJSONArray("rows");
		for (int i = 0; i < rows.length(); i++)
			levels.add(rows.getJSONObject(i).getString("level"));
		return String.join(";", levels);
	}

	@Test
	void scriptLoggerEntriesAreKeptFromTheLogLevelUp() throws Exception {
		try {
			// Each pass tags its messages with the level name, so the logtestWARN and logtestDEBUG
			// entries can be queried separately.
			for (String level : new String[] { "WARN", "DEBUG" }) {
				admin("POST", "/Logs/ScriptLog/Services/SetLogLevel", "{\"level\":\"" + level + "\"}");
				admin("POST", "/Things/LogTestThing/Services/Say", "{\"text\":\"logtest" + level + "\"}");
			}
		} finally {
			// Restoring INFO in finally matters because the level-name test expects GetLogLevel to
			// report INFO.
			admin("POST", "/Logs/ScriptLog/Services/SetLogLevel", "{\"level\":\"INFO\"}");
		}
		// At WARN only the warn message is kept; at DEBUG all three are.
		assertEquals("WARN", levels("ScriptLog", "QueryLogEntries", "{\"searchExpression\":\"*logtestWARN\"}"));
		assertEquals("DEBUG;INFO;WARN", levels("ScriptLog", "QueryLogEntries", "{\"searchExpression\":\"*logtestDEBUG\"}"));
		// A range from DEBUG up to INFO leaves out WARN.
		assertEquals("DEBUG;INFO", levels("ScriptLog", "QueryLogEntries", "{\"searchExpression\":\"*logtestDEBUG\",\"fromLogLevel\":\"DEBUG\",\"toLogLevel\":\"INFO\"}"));
		assertTrue(admin("POST", "/Logs/ScriptLog/Services/GetLogEntries", "{\"maxItems\":20}").body().contains("debug logtestDEBUG"));
	}

	@Test
	void writtenEntriesCarryTheirOriginAndLevel() throws Exception {
		admin("POST", "/Logs/ApplicationLog/Services/Write", "{\"origin\":\"LogTestOrigin\",\"level\":\"WARN\",\"message\":\"written by LogTest\"}");
		// The assertions assume ApplicationLog is at INFO, so the DEBUG entry is not kept and only
		// WARN matches the origin.
		admin("POST", "/Logs/ApplicationLog/Services/Write", "{\"origin\":\"LogTestOrigin\",\"level\":\"DEBUG\",\"message\":\"not kept at INFO\"}");
		assertEquals("WARN", levels("ApplicationLog", "QueryLogEntries", "{\"instance\":\"LogTestOrigin\"}"));
		assertTrue(admin("POST", "/Logs/ApplicationLog/Services/GetLogEntries", "{\"maxItems\":20}").body().contains("written by LogTest"));
	}

	@Test
	void unknownLevelNamesAreRefused() throws Exception {
		// An unknown level makes SetLogLevel fail with 500 and leaves the level at INFO, while
		// Write refuses an unknown level with 406.
		assertEquals(500, WebAppServer.admin("POST", "/Logs/ScriptLog/Services/SetLogLevel", "{\"level\":\"LOUD\"}").statusCode());
		assertTrue(admin("POST", "/Logs/ScriptLog/Services/GetLogLevel", "{}").body().contains("\"INFO\""));
		assertEquals(406, WebAppServer.admin("POST", "/Logs/ApplicationLog/Services/Write", "{\"origin\":\"LogTestOrigin\",\"level\":\"SHOUT\",\"message\":\"m\"}").statusCode());
	}
}
