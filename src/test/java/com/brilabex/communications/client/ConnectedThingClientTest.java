/*
 * Connects simulated edge devices to the running server through the EdgeDevices helpers and
 * checks, from the server side, whether their remote things show as connected. One test binds a
 * device that uses a key from EdgeDevices.appKey, then shows that the key string "no-such-key" is
 * refused. The others cover a connection whose authentication times out and a device bound to a
 * thing the server does not have.
 */
package com.brilabex.communications.client;

import static com.brilabex.communications.client.EdgeDevices.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.communications.client.endpoints.ClientCommunicationEndpoint;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.testing.WebAppServer;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.entities.utils.ThingUtilities;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ConnectedThingClientTest {
	private static final String THING = "ConnectedThingClientTestDevice";

	@BeforeAll
	static void server() throws Exception {
		WebAppServer.start();
	}

	@Test
	void deviceWithAppKeyBindsItsRemoteThingAndAWrongKeyIsRefused() throws Exception {
		// The RemoteThing must exist on the server before the device binds, and the cast below
		// relies on its template.
		EdgeDevices.call("PUT", "/Things", "{\"name\":\"" + THING + "\",\"thingTemplate\":\"RemoteThing\"}");
		ConnectedThingClient client = EdgeDevices.connect(EdgeDevices.appKey("ConnectedThingClientTestKey"), new VirtualThing(THING, ""));
		RemoteThing thing = (RemoteThing)ThingUtilities.findThingDirect(THING);
		// Connection is asynchronous, so await polls the condition instead of checking once.
		await(thing::isConnected);
		assertTrue(EdgeDevices.call("GET", "/Things/" + THING + "/Properties/isConnected", null).contains("\"isConnected\":true"));
		client.shutdown();
		await(() -> !thing.isConnected());

		// The refusal is detected through the STATUS_UNAUTHORIZED message logged by
		// ClientCommunicationEndpoint, captured by this in-memory appender.
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		((Logger)LoggerFactory.getLogger(ClientCommunicationEndpoint.class)).addAppender(log);
		ConnectedThingClient refused = EdgeDevices.client("no-such-key");
		// Here the thing is bound before start, using the constructor that takes the client.
		refused.bindThing(new VirtualThing(THING, "", refused));
		refused.start();
		await(() -> log.list.stream().anyMatch(e -> e.getFormattedMessage().contains("STATUS_UNAUTHORIZED")));
		// Neither the refused client nor the server's thing may show as connected.
		assertFalse(refused.isConnected() || thing.isConnected());
		refused.shutdown();
	}

	@Test
	void aConnectionWhoseAuthenticationTimesOutIsClosed() throws Exception {
		ConnectedThingClient client = EdgeDevices.client(EdgeDevices.appKey("ConnectedThingClientTestTimeoutKey"));
		// The original factory is kept so the wrapper can delegate to it and close it afterwards.
		IClientConnectionFactory netty = client.getEndpoint().getClientConnectionFactory();
		List<IClientConnection> created = new CopyOnWriteArrayList<>();
		// The wrapper records every connection it creates, so the test can watch the one opened by
		// refillConnections.
		client.getEndpoint().setClientConnectionFactory(new IClientConnectionFactory() {
			public IClientConnection createConnection(String id, URI uri, Integer idlePingRate, boolean ignoreSSLErrors) throws Exception {
				IClientConnection connection = netty.createConnection(id, uri, idlePingRate, ignoreSSLErrors);
				created.add(connection);
				return connection;
			}

			public void close() throws InterruptedException {
				netty.close();
			}
		});
		// A zero timeout gives the authentication no time to finish, so the endpoint should close
		// the connection.
		client.getEndpoint().setTimeout(0);
		client.getEndpoint().refillConnections();
		// The test expects refillConnections to have created exactly one connection by the time it
		// returns.
		assertEquals(1, created.size());
		await(() -> !created.get(0).isConnected());
		netty.close();
	}

	@Test
	void aDeviceBoundToAnUnknownThingLeavesTheBoundListReadable() throws Exception {
		ConnectedThingClient client = EdgeDevices.connect(EdgeDevices.appKey("ConnectedThingClientTestGhostKey"), new VirtualThing("ConnectedThingClientTestGhost", ""));
		// The device is bound to a thing that was never created on the server. Only that this call
		// completes is checked; its body is not read.
		EdgeDevices.call("POST", "/Resources/DeviceFunctions/Services/GetBoundRemoteThings", "{}");
		client.shutdown();
	}
}
