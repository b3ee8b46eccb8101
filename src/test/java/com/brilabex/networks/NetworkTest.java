/*
 * Builds a network of generic things through the admin HTTP interface and checks that its
 * connections form a tree. A root is added with an empty parent and children hang off members.
 * Refused links answer 500, and membership queries follow removals. The @BeforeAll step creates
 * three things and an empty network, and the test then works on them through helpers that post to
 * the network's services.
 */
package com.brilabex.networks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NetworkTest {
	/**
	 * Path prefix of the test network's services; each helper appends a service name.
	 */
	private static final String NET = "/Networks/NetworkTestNet/Services/";

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
		for (String thing : new String[] { "NetworkTestA", "NetworkTestB", "NetworkTestC" })
			assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + thing + "\",\"thingTemplate\":\"GenericThing\"}").statusCode());
		assertEquals(200, WebAppServer.admin("PUT", "/Networks", "{\"name\":\"NetworkTestNet\"}").statusCode());
	}

	/**
	 * Posts a Contains connection and returns only the HTTP status, so callers can assert refusals
	 * as 500; an empty from value names no parent.
	 */
	private static int connect(String from, String to) throws Exception {
		return WebAppServer.admin("POST", NET + "AddConnection", "{\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"connectionType\":\"Contains\"}").statusCode();
	}

	/**
	 * Reads the boolean result from the first row of the answer table.
	 */
	private static boolean inNetwork(String name) throws Exception {
		String body = WebAppServer.admin("POST", NET + "IsInNetwork", "{\"name\":\"" + name + "\"}").body();
		return new JSONObject(body).getJSONArray("rows").getJSONObject(0).getBoolean("result");
	}

	@Test
	void connectionsFormATreeThatAnswersMembership() throws Exception {
		assertEquals(200, connect("", "NetworkTestA"));
		assertEquals(200, connect("NetworkTestA", "NetworkTestB"));
		// a parent outside the network, a thing that does not exist and a repeated child are refused
		assertEquals(500, connect("NetworkTestC", "NetworkTestB"));
		assertEquals(500, connect("NetworkTestA", "NetworkTestMissing"));
		assertEquals(500, connect("NetworkTestA", "NetworkTestB"));

		// Only two connections are expected, the root and the one child link, so the refused
		// attempts stored nothing; the child link is expected second.
		JSONArray rows = new JSONObject(WebAppServer.admin("POST", NET + "GetNetworkConnections", "{}").body()).getJSONArray("rows");
		assertEquals(2, rows.length());
		assertEquals("NetworkTestA", rows.getJSONObject(1).getString("from"));
		assertEquals("NetworkTestB", rows.getJSONObject(1).getString("to"));
		assertTrue(inNetwork("NetworkTestB"));
		assertFalse(inNetwork("NetworkTestC"));

		// Removing the child leaves its parent a member, as the two checks after it expect.
		assertEquals(200, WebAppServer.admin("POST", NET + "RemoveFromNetwork", "{\"name\":\"NetworkTestB\"}").statusCode());
		assertFalse(inNetwork("NetworkTestB"));
		assertTrue(inNetwork("NetworkTestA"));
	}
}
