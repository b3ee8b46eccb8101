package com.brilabex.communications.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.testing.WebAppServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Devices for the tests: an application key, things made over REST, and clients on the test server's /WS. */
public final class EdgeDevices {
	/** Creates an application key for Administrator over REST and returns its key id. */
	public static String appKey(String name) throws Exception {
		// Empty whitelist and client name; the key acts as Administrator.
		assertEquals(200, WebAppServer.admin("PUT", "/ApplicationKeys", "{\"name\":\"" + name + "\",\"userNameReference\":\"Administrator\",\"ipWhitelist\":\"\",\"clientName\":\"\"}").statusCode());
		// Clients authenticate with the key id, not with the key's name.
		return new JSONObject(WebAppServer.admin("GET", "/ApplicationKeys/" + name, null).body()).getString("keyId");
	}

	/** Sends a request as Administrator and checks that it succeeds. */
	public static String call(String method, String path, String json) throws Exception {
		var response = WebAppServer.admin(method, path, json);
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/** A client on ws://localhost:port/Brilabex/WS with the key, not yet started. */
	public static ConnectedThingClient client(String appKey) throws Exception {
		ClientConfigurator config = new ClientConfigurator();
		config.setUri("ws://localhost:" + WebAppServer.port() + WebAppServer.CONTEXT + "/WS");
		config.setSecurityClaims(SecurityClaims.fromAppKey(appKey));
		// A short reconnect interval keeps retries quick during the tests.
		config.setReconnectInterval(1);
		return new ConnectedThingClient(config);
	}

	/** Binds the things, starts the client and waits until they are bound. */
	public static ConnectedThingClient connect(String appKey, VirtualThing... things) throws Exception {
		ConnectedThingClient client = client(appKey);
		for (VirtualThing thing : things) {
			// Each thing gets its client before binding, and all are bound before start so they
			// bind on connect.
			thing.setClient(client);
			client.bindThing(thing);
		}
		client.start();
		// Binding completes after start, so each thing is polled until bound.
		for (VirtualThing thing : things)
			await(thing::isBound);
		return client;
	}

	/** Polls the condition for up to 10 seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 200 polls 50 ms apart, about 10 seconds. The assert checks once more, so a
		// condition met on the last poll still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}
}
