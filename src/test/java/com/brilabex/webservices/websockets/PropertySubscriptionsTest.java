/*
 * Checks the websocket endpoints for property and event subscriptions. Each test creates things
 * and an application key over REST, opens a socket with connect(), sends a subscribe message with
 * the key, then changes the thing. connect()'s listener queues every text frame, and next() takes
 * the replies from that queue in arrival order, waiting up to ten seconds for each.
 */
package com.brilabex.webservices.websockets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.testing.WebAppServer;
import com.brilabex.things.RuntimeThings;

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

public class PropertySubscriptionsTest {
	/**
	 * Both tests use this name; the second appends Source and Bound to it for two separate things.
	 */
	private static final String THING = "PropertySubscriptionsTestThing";

	@BeforeAll
	public static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * Returns null on timeout, so an absent message fails at the caller's getString instead of
	 * blocking forever.
	 */
	private static JSONObject next(BlockingQueue<String> messages) throws Exception {
		String message = messages.poll(10, TimeUnit.SECONDS);
		return message == null ? null : new JSONObject(message);
	}

	@Test
	public void subscriberWithAnAppKeyReceivesValueChangesAndABadKeyIsRefused() throws Exception {
		// The thing is enabled and gets a NUMBER property Temp through its inline thing shape.
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + THING + "\",\"thingTemplate\":\"GenericThing\",\"enabled\":true,"
				+ "\"thingShape\":{\"propertyDefinitions\":{\"Temp\":{\"name\":\"Temp\",\"baseType\":\"NUMBER\",\"aspects\":{}}}}}").statusCode());
		assertEquals(200, WebAppServer.admin("POST", "/Resources/EntityServices/Services/CreateApplicationKey",
				"{\"name\":\"PropertySubscriptionsTestKey\",\"user\":\"Administrator\",\"whitelist\":\"\"}").statusCode());
		// The keyId for subscribe messages is read back from the stored key entity.
		String keyId = new JSONObject(WebAppServer.admin("GET", "/ApplicationKeys/PropertySubscriptionsTestKey", null).body()).getString("keyId");

		BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		WebSocket socket = connect("/PropertySubscriptions", messages);
		// The %s slot takes the key, so the same subscription is tried first with a bad key and
		// then a good one.
		String subscribe = "{\"type\":\"subscribe\",\"applicationKey\":\"%s\",\"subscriptions\":{\"" + THING + "\":[\"Temp\"]}}";

		socket.sendText(String.format(subscribe, "not-a-key"), true).get();
		// After the refusal the same socket is reused, so an invalid key must not close the
		// connection.
		JSONObject refused = next(messages);
		assertEquals("error", refused.getString("type"));
		assertEquals("Invalid Application Key", refused.getString("message"));

		socket.sendText(String.format(subscribe, keyId), true).get();
		assertEquals("subscribed", next(messages).getString("type"));
		// Writing Temp over REST must push a property message naming the thing, the property and
		// the new value.
		assertEquals(200, WebAppServer.admin("PUT", "/Things/" + THING + "/Properties/Temp", "{\"Temp\":21.5}").statusCode());
		JSONObject change = next(messages);
		assertEquals("property", change.getString("type"));
		assertEquals(THING, change.getJSONObject("content").getString("source"));
		assertEquals("Temp", change.getJSONObject("content").getString("sourceProperty"));
		assertEquals(21.5, change.getJSONObject("content").getDouble("value"));
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get();

		// the event endpoint delivers the thing's events the same way
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		WebSocket eventSocket = connect("/EventSubscriptions", events);
		// Subscribes to ThingStart and to DataChange on Temp, naming the property before the
		// event.
		eventSocket.sendText("{\"type\":\"subscribe\",\"applicationKey\":\"" + keyId + "\",\"subscriptions\":{\"" + THING + "\":[\"ThingStart\",\"Temp.DataChange\"]}}", true).get();
		assertEquals("subscribed", next(events).getString("type"));
		// Restarting the thing must emit ThingStart before the later property write emits
		// DataChange.
		assertEquals(200, WebAppServer.admin("POST", "/Things/" + THING + "/Services/RestartThing", null).statusCode());
		JSONObject event = next(events);
		assertEquals("event", event.getString("type"));
		assertEquals("ThingStart", event.getJSONObject("content").getString("eventName"));
		assertEquals(200, WebAppServer.admin("PUT", "/Things/" + THING + "/Properties/Temp", "{\"Temp\":7}").statusCode());
		assertEquals("DataChange", next(events).getJSONObject("content").getString("eventName"));
		eventSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
	}

	private static WebSocket connect(String path, BlockingQueue<String> messages) throws Exception {
		return HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://localhost:" + WebAppServer.port() + WebAppServer.CONTEXT + path), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
						messages.add(data.toString());
						// Listener.onOpen by default requests one message and each request allows
						// just one more, so without this call only the first frame would arrive.
						// Frames are queued as they come, ignoring last, so each part of a split
						// message becomes its own entry.
						webSocket.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
	}

	@Test
	public void aBoundPropertyGetsEachValueOfItsSubscribedSourceOnce() throws Exception {
		// The source thing gets a numeric property q and a DataChange subscription on q whose
		// script reads the new value.
		new RuntimeThings().numbers("q").subscription("OnQ", "", "DataChange", "q", "var seen = eventData.newValue.value;").create(THING + "Source", "GenericThing");
		// p is declared with dataChangeType ALWAYS, yet the test still expects just one message
		// per source write.
		new RuntimeThings().property("p", "NUMBER", new JSONObject().put("dataChangeType", "ALWAYS")).create(THING + "Bound", "GenericThing");
		// Binds Bound's p to Source's q, so writes to q flow to p.
		assertEquals(200, RuntimeThings.call(THING + "Bound", "SetLocalPropertyBinding",
				new JSONObject().put("propertyName", "p").put("sourceThingName", THING + "Source").put("sourcePropertyName", "q")).statusCode());
		assertEquals(200, WebAppServer.admin("POST", "/Resources/EntityServices/Services/CreateApplicationKey",
				"{\"name\":\"PropertySubscriptionsTestBoundKey\",\"user\":\"Administrator\",\"whitelist\":\"\"}").statusCode());
		String keyId = new JSONObject(WebAppServer.admin("GET", "/ApplicationKeys/PropertySubscriptionsTestBoundKey", null).body()).getString("keyId");

		BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		WebSocket socket = connect("/PropertySubscriptions", messages);
		socket.sendText("{\"type\":\"subscribe\",\"applicationKey\":\"" + keyId + "\",\"subscriptions\":{\"" + THING + "Bound\":[\"p\"]}}", true).get();
		assertEquals("subscribed", next(messages).getString("type"));
		assertEquals(200, WebAppServer.admin("PUT", "/Things/" + THING + "Source/Properties/*", "{\"q\":3}").statusCode());
		assertEquals(3.0, next(messages).getJSONObject("content").getDouble("value"));
		// No second message may follow within one second, so the bound value is delivered once.
		assertEquals(null, messages.poll(1, TimeUnit.SECONDS));
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
	}
}
