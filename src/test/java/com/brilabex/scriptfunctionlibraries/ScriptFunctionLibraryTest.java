package com.brilabex.scriptfunctionlibraries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.testing.WebAppServer;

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
}
