/*
 * Drives one federation round trip over REST. It creates a published source thing and a
 * RemoteThing mirror whose identifier names the source at this server, and binds the mirror's Temp
 * to the source's Temp. It then points the subsystem's Subscribers table back at this server's own
 * /WS, using a fresh application key. After a stop, reinitialize and start of the subsystem, it
 * waits for the subscription, writes Temp on the source and polls the mirror until the value
 * arrives, stopping the subsystem again whatever the outcome.
 */
package com.brilabex.system.subsystems.federation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.security.encryption.SecureData;
import com.brilabex.testing.WebAppServer;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The platform's managers are JVM singletons, so the test's one server federates with itself: its
 * subscriber row points at its own /WS, where a RemoteThing whose identifier is the published
 * thing's bound name ("*Source@Server") mirrors the published thing.
 */
public class FederationSubsystemTest {
	private static final String SOURCE = "FederationSubsystemTestSource";
	private static final String MIRROR = "FederationSubsystemTestMirror";
	/**
	 * Written into ServerIdentification, so it must equal the part after '@' in both the mirror's
	 * identifier and the bound name polled below.
	 */
	private static final String SERVER = "FederationSubsystemTest";

	@BeforeAll
	public static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * Passes the path as the assertion message, so a setup call that does not answer 200 names
	 * itself in the failure.
	 */
	private static void ok(String method, String path, String json) throws Exception {
		assertEquals(200, WebAppServer.admin(method, path, json).statusCode(), path);
	}

	private static double mirrorTemp() throws Exception {
		// Reads the first row and falls back to 0 when Temp is absent or not a number, so the
		// polling loop keeps waiting instead of throwing before the value arrives.
		return new JSONObject(WebAppServer.admin("GET", "/Things/" + MIRROR + "/Properties/Temp", null).body()).getJSONArray("rows").getJSONObject(0).optDouble("Temp", 0);
	}

	@Test
	public void propertyUpdatesOfAPublishedThingReachTheSubscriberServersRemoteThing() throws Exception {
		// Both things get this same fragment, so the binding maps a NUMBER property named Temp
		// onto a NUMBER property named Temp.
		String temp = "\"thingShape\":{\"propertyDefinitions\":{\"Temp\":{\"name\":\"Temp\",\"baseType\":\"NUMBER\",\"aspects\":{}}}}";
		ok("PUT", "/Things", "{\"name\":\"" + SOURCE + "\",\"thingTemplate\":\"GenericThing\",\"enabled\":true,\"published\":true," + temp + "}");
		ok("PUT", "/Things", "{\"name\":\"" + MIRROR + "\",\"thingTemplate\":\"RemoteThing\",\"enabled\":true,\"identifier\":\"" + SOURCE + "@" + SERVER + "\"," + temp + "}");
		ok("POST", "/Things/" + MIRROR + "/Services/SetRemotePropertyBinding", "{\"propertyName\":\"Temp\",\"sourcePropertyName\":\"Temp\",\"pushType\":\"ALWAYS\",\"pushThreshold\":0}");
		// The key belongs to Administrator; its keyId, read back on the next line, is encrypted
		// into the subscriber row as its applicationKey.
		ok("POST", "/Resources/EntityServices/Services/CreateApplicationKey", "{\"name\":\"FederationSubsystemTestKey\",\"user\":\"Administrator\",\"whitelist\":\"\"}");
		String keyId = new JSONObject(WebAppServer.admin("GET", "/ApplicationKeys/FederationSubsystemTestKey", null).body()).getString("keyId");

		String subsystem = "/Subsystems/FederationSubsystem/Services/";
		ok("POST", subsystem + "SetConfigurationTable", "{\"tableName\":\"ServerIdentification\",\"configurationTable\":{\"dataShape\":{\"fieldDefinitions\":{"
				+ "\"name\":{\"name\":\"name\",\"baseType\":\"STRING\"},\"description\":{\"name\":\"description\",\"baseType\":\"STRING\"}}},"
				+ "\"rows\":[{\"name\":\"" + SERVER + "\",\"description\":\"\"}]}}");
		// a PASSWORD value travels encrypted with the shared key
		ok("POST", subsystem + "SetMultiRowConfigurationTable", "{\"tableName\":\"Subscribers\",\"configurationTable\":{\"dataShape\":{\"fieldDefinitions\":{"
				+ "\"name\":{\"name\":\"name\",\"baseType\":\"STRING\"},\"description\":{\"name\":\"description\",\"baseType\":\"STRING\"},"
				+ "\"enabled\":{\"name\":\"enabled\",\"baseType\":\"BOOLEAN\"},\"uri\":{\"name\":\"uri\",\"baseType\":\"STRING\"},"
				+ "\"applicationKey\":{\"name\":\"applicationKey\",\"baseType\":\"PASSWORD\"},\"pipeCount\":{\"name\":\"pipeCount\",\"baseType\":\"INTEGER\"},"
				+ "\"reconnectInterval\":{\"name\":\"reconnectInterval\",\"baseType\":\"INTEGER\"},\"timeout\":{\"name\":\"timeout\",\"baseType\":\"NUMBER\"},"
				+ "\"userName\":{\"name\":\"userName\",\"baseType\":\"USERNAME\"}}},"
				+ "\"rows\":[{\"name\":\"Self\",\"description\":\"\",\"enabled\":true,\"uri\":\"ws://localhost:" + WebAppServer.port() + WebAppServer.CONTEXT + "/WS\","
				+ "\"applicationKey\":\"" + SecureData.encryptBase64Shared(keyId) + "\",\"pipeCount\":1,\"reconnectInterval\":1,\"timeout\":60000,\"userName\":\"Administrator\"}]}}");
		// the subsystem reads its configuration when the platform loads it, as a restart would
		ok("POST", subsystem + "Stop", null);
		// Runs between Stop and Start, so Start works from the tables set just above rather than
		// from what the subsystem held before.
		FederationSubsystem.getSubsystemInstance().initializeSubsystem();
		ok("POST", subsystem + "Start", null);

		try {
			// the mirror's binding asks the publisher which properties to push (NotifyPropertyUpdate, a second after binding)
			String boundName = "*" + SOURCE + "@" + SERVER;
			// Polls at most 100 times, 100 ms apart (about 10 s), and ends quietly on timeout; the
			// mirror assertion below is what then fails.
			for (int i = 0; i < 100 && !FederationSubsystem.getSubsystemInstance().isSubscribedToProperty(boundName, "Temp"); i++)
				Thread.sleep(100);
			// The write comes after the wait, so the update is made while the subscription is in
			// place.
			ok("PUT", "/Things/" + SOURCE + "/Properties/Temp", "{\"Temp\":12.5}");
			// Up to 50 polls of 100 ms, about 5 s; comparing doubles exactly works because 12.5 is
			// exactly representable and is sent as written.
			for (int i = 0; i < 50 && mirrorTemp() != 12.5; i++)
				Thread.sleep(100);
			assertEquals(12.5, mirrorTemp());
		} finally {
			// Sits in finally, so a failed assertion still stops the subsystem before other tests
			// in the run use the same server.
			ok("POST", subsystem + "Stop", null);
		}
	}
}
