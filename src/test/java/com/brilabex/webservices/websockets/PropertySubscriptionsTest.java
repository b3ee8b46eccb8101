package com.brilabex.webservices.websockets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.testing.WebAppServer;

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
	private static final String THING = "PropertySubscriptionsTestThing";

	@BeforeAll
	public static void start() throws Exception {
		WebAppServer.start();
	}

	private static JSONObject next(BlockingQueue<String> messages) throws Exception {
		String message = messages.poll(10, TimeUnit.SECONDS);
		return message == null ? null : new JSONObject(message);
	}

	@Test
	public void subscriberWithAnAppKeyReceivesValueChangesAndABadKeyIsRefused() throws Exception {
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + THING + "\",\"thingTemplate\":\"GenericThing\",\"enabled\":true,"
				+ "\"thingShape\":{\"propertyDefinitions\":{\"Temp\":{\"name\":\"Temp\",\"baseType\":\"NUMBER\",\"aspects\":{}}}}}").statusCode());
		assertEquals(200, WebAppServer.admin("POST", "/Resources/EntityServices/Services/CreateApplicationKey",
				"{\"name\":\"PropertySubscriptionsTestKey\",\"user\":\"Administrator\",\"whitelist\":\"\"}").statusCode());
		String keyId = new JSONObject(WebAppServer.admin("GET", "/ApplicationKeys/PropertySubscriptionsTestKey", null).body()).getString("keyId");

		BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		WebSocket socket = connect("/PropertySubscriptions", messages);
		String subscribe = "{\"type\":\"subscribe\",\"applicationKey\":\"%s\",\"subscriptions\":{\"" + THING + "\":[\"Temp\"]}}";

		socket.sendText(String.format(subscribe, "not-a-key"), true).get();
		JSONObject refused = next(messages);
		assertEquals("error", refused.getString("type"));
		assertEquals("Invalid Application Key", refused.getString("message"));

		socket.sendText(String.format(subscribe, keyId), true).get();
		assertEquals("subscribed", next(messages).getString("type"));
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
		eventSocket.sendText("{\"type\":\"subscribe\",\"applicationKey\":\"" + keyId + "\",\"subscriptions\":{\"" + THING + "\":[\"ThingStart\",\"Temp.DataChange\"]}}", true).get();
		assertEquals("subscribed", next(events).getString("type"));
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
						webSocket.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
	}
}
