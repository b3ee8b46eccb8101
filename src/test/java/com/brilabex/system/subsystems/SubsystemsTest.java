/*
 * Checks through the subsystem REST services that the server's subsystems are listed, report their
 * state and metrics, and restart when they allow it. It also checks that stream settings are
 * applied and that session shapes survive a deleted shape. result posts an empty JSON body to a
 * subsystem service and returns the result field of the first row. That field is a String for
 * GetSubsystemState and a Boolean for IsRunning. All calls go through WebAppServer.admin.
 */
package com.brilabex.system.subsystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SubsystemsTest {
	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	private static Object result(String subsystem, String service) throws Exception {
		String body = WebAppServer.admin("POST", "/Subsystems/" + subsystem + "/Services/" + service, "{}").body();
		// An empty rows array makes getJSONObject(0) throw, which fails the test.
		return new JSONObject(body).getJSONArray("rows").getJSONObject(0).get("result");
	}

	@Test
	void subsystemsAreListedRunningAndRestart() throws Exception {
		String list = WebAppServer.admin("GET", "/Subsystems", null).body();
		// Only the presence of each name as a JSON pair in the raw list body is checked, not the
		// order or any other entries.
		for (String name : new String[] { "EventProcessingSubsystem", "PlatformSubsystem", "TunnelSubsystem", "WSCommunicationsSubsystem" })
			assertTrue(list.contains("\"name\":\"" + name + "\""), name);
		assertEquals("RUNNING", result("TunnelSubsystem", "GetSubsystemState"));
		assertTrue(WebAppServer.admin("POST", "/Subsystems/TunnelSubsystem/Services/GetPerformanceMetrics", "{}").body().contains("\"name\":\"activeTunnelCount\""));

		// A restart answers 200 and leaves the subsystem running; for the subsystem below, 405
		// means the restart was refused.
		assertEquals(200, WebAppServer.admin("POST", "/Subsystems/TunnelSubsystem/Services/Restart", "{}").statusCode());
		assertEquals(true, result("TunnelSubsystem", "IsRunning"));
		// a subsystem that cannot stop refuses a restart and keeps running
		assertEquals(405, WebAppServer.admin("POST", "/Subsystems/EventProcessingSubsystem/Services/Restart", "{}").statusCode());
		assertEquals("RUNNING", result("EventProcessingSubsystem", "GetSubsystemState"));
	}

	@Test
	void streamSettingsReachTheProcessor() throws Exception {
		String stream = "/Subsystems/StreamProcessingSubsystem/Services/";
		try {
			// sizeThreshold is set to 600 and maximumBlockSize to 3000, then read back from the
			// metrics rows keyed by name; finally sets 500 and 2500 whether or not the checks
			// pass.
			assertEquals(200, WebAppServer.admin("POST", stream + "UpdateStreamEntryProcessorSettings",
					"{\"maximumWaitTime\":2000,\"sizeThreshold\":600,\"maximumBlockSize\":3000,\"scanRate\":5,\"maximumQueueSize\":250000}").statusCode());
			JSONArray metrics = new JSONObject(WebAppServer.admin("POST", stream + "GetPerformanceMetrics", "{}").body()).getJSONArray("rows");
			Map<String, Object> values = new HashMap<>();
			for (int i = 0; i < metrics.length(); i++)
				values.put(metrics.getJSONObject(i).getString("name"), metrics.getJSONObject(i).get("value"));
			// Values are compared as doubles, so a metric that JSON carries as either integer or
			// decimal passes.
			assertEquals(600.0, ((Number) values.get("sizeThreshold")).doubleValue());
			assertEquals(3000.0, ((Number) values.get("maximumBlockSize")).doubleValue());
		} finally {
			WebAppServer.admin("POST", stream + "UpdateStreamEntryProcessorSettings",
					"{\"maximumWaitTime\":2000,\"sizeThreshold\":500,\"maximumBlockSize\":2500,\"scanRate\":5,\"maximumQueueSize\":250000}");
		}
	}

	@Test
	void sessionShapesSkipADeletedShape() throws Exception {
		// The shape is added to the session shapes and then deleted, and GetSessionShapes must
		// still answer 200 with the name left behind.
		assertEquals(200, WebAppServer.admin("PUT", "/ThingShapes", "{\"name\":\"SubsystemsTestSessionShape\"}").statusCode());
		String users = "/Subsystems/UserManagementSubsystem/Services/";
		assertEquals(200, WebAppServer.admin("POST", users + "AddSessionShape", "{\"name\":\"SubsystemsTestSessionShape\"}").statusCode());
		assertEquals(200, WebAppServer.admin("DELETE", "/ThingShapes/SubsystemsTestSessionShape", null).statusCode());
		assertEquals(200, WebAppServer.admin("POST", users + "GetSessionShapes", "{}").statusCode());
	}
}
