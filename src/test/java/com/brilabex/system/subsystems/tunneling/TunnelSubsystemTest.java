/*
 * Exercises the tunnel subsystem end to end inside one JVM. It creates a RemoteThingWithTunnels
 * thing whose Tunnels table has one tcp entry, connects an in-process edge client with a new
 * application key, and asks the subsystem over REST to start that tunnel. The id handed to the
 * edge's StartTunnel must match the id the REST call returns. Two raw WebSockets then join the
 * tunnel as the edge side and the base64 client side, one text frame goes each way, and closing
 * the client side must close the edge side. A socket for an unknown tunnel id must be closed as
 * well.
 */
package com.brilabex.system.subsystems.tunneling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.EdgeDevices;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.testing.WebAppServer;
import com.brilabex.things.connected.RemoteThing;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class TunnelSubsystemTest {
	private static final String THING = "TunnelSubsystemTestThing";

	/** The device: StartTunnel from the server hands it the tunnel id. */
	public static class Edge extends VirtualThing {
		/**
		 * Filled by StartTunnel and read by the test with a timed poll, so a call that never comes
		 * fails the test instead of hanging it.
		 */
		final BlockingQueue<String> tids = new LinkedBlockingQueue<String>();

		public Edge(ConnectedThingClient client) {
			// Uses THING as its name, the same name as the server-side thing the test creates.
			super(THING, "", client);
			initializeFromAnnotations();
		}

		@BrilabexServiceDefinition(name = "StartTunnel", description = "Start a tunnel")
		@BrilabexServiceResult(name = "result", baseType = "NOTHING")
		public void StartTunnel(@BrilabexServiceParameter(name = "tid", baseType = "STRING") String tid) {
			tids.add(tid);
		}
	}

	@BeforeAll
	public static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * Every incoming text frame, and a "closed <status>" marker on close, lands in messages; only
	 * the first subprotocol given is requested, and the connect waits at most 10 s.
	 */
	private static WebSocket open(String path, BlockingQueue<String> messages, String... subprotocols) throws Exception {
		WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
		if (subprotocols.length > 0)
			builder.subprotocols(subprotocols[0]);
		return builder.buildAsync(URI.create("ws://localhost:" + WebAppServer.port() + WebAppServer.CONTEXT + path), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				messages.add(data.toString());
				// The JDK WebSocket delivers the next message only after a request, so without
				// this line only the first frame would arrive.
				webSocket.request(1);
				return null;
			}

			@Override
			public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
				messages.add("closed " + statusCode);
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
	}

	@Test
	public void bytesFromTheClientSocketReachTheEdgeSocketAndBack() throws Exception {
		String tunnels = "{\"name\":\"Tunnels\",\"isMultiRow\":true,\"dataShape\":{\"fieldDefinitions\":{"
				+ "\"name\":{\"name\":\"name\",\"baseType\":\"STRING\"},\"host\":{\"name\":\"host\",\"baseType\":\"STRING\"},\"port\":{\"name\":\"port\",\"baseType\":\"NUMBER\"},"
				+ "\"description\":{\"name\":\"description\",\"baseType\":\"STRING\"},\"numConnects\":{\"name\":\"numConnects\",\"baseType\":\"NUMBER\"},"
				+ "\"appUri\":{\"name\":\"appUri\",\"baseType\":\"STRING\"},\"proto\":{\"name\":\"proto\",\"baseType\":\"STRING\"}}},"
				+ "\"rows\":[{\"name\":\"vnc\",\"host\":\"127.0.0.1\",\"port\":5900,\"description\":\"\",\"numConnects\":1,\"appUri\":\"\",\"proto\":\"tcp\"}]}";
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + THING + "\",\"thingTemplate\":\"RemoteThingWithTunnels\",\"enabled\":true,"
				+ "\"configurationTables\":{\"Tunnels\":" + tunnels + "}}").statusCode());
		assertEquals(200, WebAppServer.admin("POST", "/Resources/EntityServices/Services/CreateApplicationKey",
				"{\"name\":\"TunnelSubsystemTestKey\",\"user\":\"Administrator\",\"whitelist\":\"\"}").statusCode());
		String keyId = new JSONObject(WebAppServer.admin("GET", "/ApplicationKeys/TunnelSubsystemTestKey", null).body()).getString("keyId");

		// The edge thing is bound and enabled before the client starts, and the test then waits
		// until the server-side RemoteThing reports a connection, so StartTunnel below has a
		// connected device to call.
		ConnectedThingClient client = EdgeDevices.client(keyId);
		Edge edge = new Edge(client);
		client.bindThing(edge);
		edge.setEnabled(true);
		client.start();
		// Reached directly through the server's ThingManager singleton, which the test shares with
		// the web app.
		RemoteThing remote = (RemoteThing) ThingManager.getInstance().getEntityDirect(THING);
		EdgeDevices.await(remote::isConnected);

		// the server asks the device to open the tunnel; the device gets the id the service returns
		JSONObject session = new JSONObject(WebAppServer.admin("POST", "/Subsystems/TunnelSubsystem/Services/StartTunnel",
				"{\"thing\":\"" + THING + "\",\"tunnel\":\"vnc\"}").body()).getJSONArray("rows").getJSONObject(0);
		String tid = session.getString("tunnelId");
		// poll returns null after 10 s without a call, which then fails the equality.
		assertEquals(tid, edge.tids.poll(10, TimeUnit.SECONDS));
		// The session carries the port from the Tunnels row.
		assertEquals(5900, session.getInt("port"));

		BlockingQueue<String> atEdge = new LinkedBlockingQueue<String>();
		BlockingQueue<String> atClient = new LinkedBlockingQueue<String>();
		// Both sockets name the tunnel by its id in the path; only the client side asks for the
		// base64 subprotocol.
		WebSocket edgeSocket = open("/WSTunnelServer/" + tid, atEdge);
		WebSocket clientSocket = open("/WSTunnelClient/" + tid, atClient, "base64");
		// The payloads are treated as opaque text and must arrive unchanged: "aGVsbG8=" goes from
		// client to edge and "d29ybGQ=" from edge to client.
		clientSocket.sendText("aGVsbG8=", true).get();
		assertEquals("aGVsbG8=", atEdge.poll(10, TimeUnit.SECONDS));
		edgeSocket.sendText("d29ybGQ=", true).get();
		assertEquals("d29ybGQ=", atClient.poll(10, TimeUnit.SECONDS));
		clientSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
		// closing one side completes the tunnel and closes the other
		assertEquals("closed 1000", atEdge.poll(10, TimeUnit.SECONDS));
		// The edge client is shut down before the last check, so it does not outlive the test.
		client.shutdown();

		// a socket for a tunnel the server does not know is closed at once
		BlockingQueue<String> unknown = new LinkedBlockingQueue<String>();
		open("/WSTunnelClient/no-such-tunnel", unknown, "base64");
		// Only the prefix is checked because the close status is up to the server; if nothing
		// arrives within 10 s, poll returns null and this line throws.
		assertTrue(unknown.poll(10, TimeUnit.SECONDS).startsWith("closed"));
	}
}
