/*
 * Checks that a script function library is refused without a class name and reports its function
 * definitions as JSON. Also checks that functions from the system libraries can be called from a
 * thing's script service. The second test creates a thing whose Run service joins several function
 * results into one string, invokes it and matches that string against a pattern.
 */
package com.brilabex.scriptfunctionlibraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;
import com.brilabex.things.RuntimeThings;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScriptFunctionLibraryTest {
	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	@Test
	void libraryNeedsAClassAndDescribesItsFunctions() throws Exception {
		// Without className the library is refused with status 500.
		assertEquals(500, WebAppServer.admin("PUT", "/ScriptFunctionLibraries", "{\"name\":\"ScriptFunctionLibraryTestNoClass\"}").statusCode());
		assertEquals(200, WebAppServer.admin("PUT", "/ScriptFunctionLibraries", "{\"name\":\"ScriptFunctionLibraryTestMath\",\"className\":\"java.lang.Math\","
				+ "\"functionDefinitions\":{\"sqrt\":{\"name\":\"sqrt\",\"resultType\":{\"name\":\"result\",\"baseType\":\"NUMBER\"},"
				+ "\"parameterDefinitions\":[{\"name\":\"a\",\"baseType\":\"NUMBER\"}]}}}").statusCode());
		JSONObject json = new JSONObject(WebAppServer.admin("POST", "/ScriptFunctionLibraries/ScriptFunctionLibraryTestMath/Services/GetFunctionDefinitionsAsJSON", "{}").body());
		assertEquals("ScriptFunctionLibrary", json.getString("type"));
		JSONObject sqrt = json.getJSONObject("functionDefinitions").getJSONObject("sqrt");
		assertEquals("NUMBER", sqrt.getJSONObject("resultType").getString("baseType"));
		assertEquals("a", sqrt.getJSONArray("parameterDefinitions").getJSONObject(0).getString("name"));
	}

	@Test
	void theSystemLibrariesAreCallableFromAScript() throws Exception {
		// Each result becomes one space-separated part: a date shifted by days as milliseconds, a
		// GUID, a base64 encoding and its decoding, a distance to one decimal, a formatted number
		// and, last, the comma expression's value, which is what disableDiagnosticTrace returns.
		new RuntimeThings().service("Run", "STRING", "var result = [dateAddDays(new Date(Date.UTC(2024, 1, 27)), 3).getTime(), generateGUID(), base64EncodeString('hello'),"
				+ " base64DecodeString(base64EncodeString('hello')), distanceBetween({latitude: 0, longitude: 0}, {latitude: 1, longitude: 0}, 'K').toFixed(1),"
				+ " formatNumber(3.14159, '#.##'), (enableDiagnosticTrace(), disableDiagnosticTrace())].join(' ');").create("ScriptFunctionLibraryTestCaller", "GenericThing");
		String result = RuntimeThings.rows("/Things/ScriptFunctionLibraryTestCaller/Services/Run", null).getJSONObject(0).getString("result");
		// The GUID part is matched by its hex-and-dash shape rather than a fixed value.
		assertTrue(result.matches("1709251200000 [0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12} aGVsbG8= hello 111\\.2 3\\.14 true"), result);
	}
}
