/*
 * Creates a GenericThing with a NUMBER temperature over REST and adds an Above alert named Hot
 * with limit 50 exclusive. Writing the property then raises or resets the alert, which the test
 * reads through GetAlertSummary. Summaries are read right after each write with no waiting, while
 * the history records are polled with await. The alert is then disabled and enabled by property
 * and name.
 */
package com.brilabex.things.alerts;

import static com.brilabex.things.RuntimeThings.await;
import static com.brilabex.things.RuntimeThings.call;
import static com.brilabex.things.RuntimeThings.rows;
import static com.brilabex.things.RuntimeThings.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;
import com.brilabex.things.RuntimeThings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** An Above alert on a NUMBER property: raised, acknowledged, reset, recorded and switched off over REST. */
class AlertTest {
	/**
	 * Prefix for the service URLs of the alert thing.
	 */
	static final String THING = "AlertTest", PATH = "/Things/" + THING + "/Services/";

	/**
	 * Builds the AddOrUpdateAlert parameters: an alert named Hot on temperature with priority 2,
	 * whose attributes are an infotable given as a data shape of field definitions plus one row.
	 */
	static JSONObject alert(String type, JSONObject fields, JSONObject row) {
		return new JSONObject().put("property", "temperature").put("alertType", type).put("name", "Hot").put("enabled", true).put("priority", 2)
				.put("attributes", new JSONObject().put("dataShape", new JSONObject().put("fieldDefinitions", fields)).put("rows", new JSONArray().put(row)));
	}

	/**
	 * Rows of GetAlertSummary; an empty array means no alert is active on the thing.
	 */
	static JSONArray summary() throws Exception {
		return rows(PATH + "GetAlertSummary", null);
	}

	@Test
	void anAlertFollowsItsPropertyUntilDisabled() throws Exception {
		WebAppServer.start();
		new RuntimeThings().numbers("temperature").create(THING, "GenericThing");
		// Field definitions for the attribute row: limit as NUMBER and limitInclusive as BOOLEAN.
		JSONObject limit = new JSONObject().put("limit", new JSONObject().put("name", "limit").put("baseType", "NUMBER"))
				.put("limitInclusive", new JSONObject().put("name", "limitInclusive").put("baseType", "BOOLEAN"));
		// the attributes must have the shape of the type's category (NumberCompareAlert), and the type must exist
		assertEquals(406, call(THING, "AddOrUpdateAlert", alert("InRange", limit, new JSONObject().put("limit", 50).put("limitInclusive", false))).statusCode());
		assertEquals(406, call(THING, "AddOrUpdateAlert", alert("Upward", limit, new JSONObject().put("limit", 50).put("limitInclusive", false))).statusCode());
		assertEquals(200, call(THING, "AddOrUpdateAlert", alert("Above", limit, new JSONObject().put("limit", 50).put("limitInclusive", false))).statusCode());

		// With limitInclusive false, 50 equals the limit and raises nothing, while 60 raises Hot.
		write(THING, "temperature", 50);
		assertEquals(0, summary().length());
		write(THING, "temperature", 60);
		JSONObject raised = summary().getJSONObject(0);
		assertEquals("Hot", raised.getString("name"));
		assertEquals("temperature", raised.getString("sourceProperty"));
		assertEquals(false, raised.getBoolean("ack"));

		assertEquals(200, call(THING, "AcknowledgeAlert", new JSONObject().put("property", "temperature").put("message", "seen")).statusCode());
		// The summary records the user who acknowledged, next to the message given.
		assertEquals("Administrator", summary().getJSONObject(0).getString("ackBy"));
		// 10 is below the limit, so the alert resets and leaves the summary.
		write(THING, "temperature", 10);
		assertEquals(0, summary().length());
		// The history is polled because its records may lag; the three event names must all appear
		// in it.
		await(() -> {
			String history = rows(PATH + "QueryAlertHistory", new JSONObject().put("oldestFirst", true)).toString();
			return history.contains("\"Alert\"") && history.contains("\"AlertAck\"") && history.contains("\"AlertReset\"");
		});

		// While Hot is disabled, 70 raises nothing; after enabling, 80 raises it again as one
		// summary row.
		assertEquals(200, call(THING, "DisableAlertsForProperty", new JSONObject().put("property", "temperature").put("alert", "Hot")).statusCode());
		write(THING, "temperature", 70);
		assertEquals(0, summary().length());
		assertEquals(200, call(THING, "EnableAlertsForProperty", new JSONObject().put("property", "temperature").put("alert", "Hot")).statusCode());
		write(THING, "temperature", 80);
		assertTrue(summary().length() == 1);
	}
}
