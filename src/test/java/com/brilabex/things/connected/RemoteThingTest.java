/*
 * Creates a RemoteThing over REST whose properties, service and event are bound to a device, then
 * connects a VirtualThing under an app key as that device. The test waits until the server has
 * subscribed to the device's Alarm event and Temperature property before pushing anything. In one
 * direction the server reads, writes and calls the device; in the other the device pushes a value
 * and an event and calls a server script service. The client is shut down at the end.
 */
package com.brilabex.things.connected;

import static com.brilabex.communications.client.EdgeDevices.await;
import static com.brilabex.communications.client.EdgeDevices.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.EdgeDevices;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.testing.WebAppServer;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives a server-side RemoteThing and the device that serves it, both through EdgeDevices
 * helpers.
 */
class RemoteThingTest {
	private static final String THING = "RemoteThingTestDevice";

	@BeforeAll
	static void server() throws Exception {
		WebAppServer.start();
	}

	/**
	 * Reads one property over GET as text from the first row, e.g. "18.25"; String.valueOf turns a
	 * missing field into "null" rather than throwing.
	 */
	private static String value(String property) throws Exception {
		return String.valueOf(new JSONObject(call("GET", "/Things/" + THING + "/Properties/" + property, null)).getJSONArray("rows").getJSONObject(0).opt(property));
	}

	@Test
	void serverReadsWritesAndCallsTheDeviceWhichPushesValuesAndEventsAndCallsTheServer() throws Exception {
		// Format string for a Script service implementation in JSON: %s takes the name and the
		// script body, which goes in unescaped, so the script must contain no double quotes.
		String code = "{\"name\":\"%s\",\"handlerName\":\"Script\",\"configurationTables\":{\"Script\":{\"name\":\"Script\",\"dataShape\":{\"fieldDefinitions\":"
				+ "{\"code\":{\"name\":\"code\",\"baseType\":\"STRING\"}}},\"rows\":[{\"code\":\"%s\"}]}}}";
		// The shape declares Add with no implementation, so calls go to the device, while Double
		// is a server script; the Alarm subscription's OnAlarm script stores the event's message
		// in LastAlarm.
		call("PUT", "/Things", "{\"name\":\"" + THING + "\",\"thingTemplate\":\"RemoteThing\",\"thingShape\":{"
				+ "\"propertyDefinitions\":{\"Setpoint\":{\"name\":\"Setpoint\",\"baseType\":\"NUMBER\",\"aspects\":{\"cacheTime\":-1}},"
				+ "\"Temperature\":{\"name\":\"Temperature\",\"baseType\":\"NUMBER\"},\"LastAlarm\":{\"name\":\"LastAlarm\",\"baseType\":\"STRING\"}},"
				+ "\"serviceDefinitions\":{\"Add\":{\"name\":\"Add\",\"parameterDefinitions\":{\"a\":{\"name\":\"a\",\"baseType\":\"NUMBER\"},\"b\":{\"name\":\"b\",\"baseType\":\"NUMBER\"}},"
				+ "\"resultType\":{\"name\":\"result\",\"baseType\":\"NUMBER\"}},\"Double\":{\"name\":\"Double\",\"parameterDefinitions\":{\"a\":{\"name\":\"a\",\"baseType\":\"NUMBER\"}},"
				+ "\"resultType\":{\"name\":\"result\",\"baseType\":\"NUMBER\"}}},"
				+ "\"serviceImplementations\":{\"Double\":" + String.format(code, "Double", "var result = a * 2;") + "},"
				+ "\"eventDefinitions\":{\"Alarm\":{\"name\":\"Alarm\",\"dataShape\":\"GenericResult\"}},"
				+ "\"subscriptions\":{\"Alarm\":{\"enabled\":true,\"eventName\":\"Alarm\",\"serviceImplementation\":" + String.format(code, "OnAlarm", "me.LastAlarm = eventData.message;") + "}}}}");
		// Setpoint is bound with push type NEVER and a cacheTime of -1, while Temperature is
		// pushed ALWAYS; Add and Alarm are bound by the same names on the device.
		call("POST", "/Things/" + THING + "/Services/SetRemotePropertyBinding", "{\"propertyName\":\"Setpoint\",\"sourcePropertyName\":\"Setpoint\",\"pushType\":\"NEVER\"}");
		call("POST", "/Things/" + THING + "/Services/SetRemotePropertyBinding", "{\"propertyName\":\"Temperature\",\"sourcePropertyName\":\"Temperature\",\"pushType\":\"ALWAYS\"}");
		call("POST", "/Things/" + THING + "/Services/SetRemoteServiceBinding", "{\"serviceName\":\"Add\",\"sourceServiceName\":\"Add\"}");
		call("POST", "/Things/" + THING + "/Services/SetRemoteEventBinding", "{\"eventName\":\"Alarm\",\"sourceEventName\":\"Alarm\"}");

		// Answers every service request with a + b whatever the service, which suffices as Add is
		// the only service the device defines.
		VirtualThing device = new VirtualThing(THING, "") {
			@Override
			public InfoTable processServiceRequest(ServiceDefinition service, ValueCollection parameters) throws Exception {
				InfoTable result = new InfoTable();
				result.addField(new FieldDefinition("result", BaseTypes.NUMBER));
				ValueCollection row = new ValueCollection();
				// The casts expect the NUMBER parameters to arrive as Double values.
				row.put("result", new NumberPrimitive((Double)parameters.getValue("a") + (Double)parameters.getValue("b")));
				result.addRow(row);
				return result;
			}
		};
		device.defineProperty("Setpoint", "", BaseTypes.NUMBER, null);
		device.defineProperty("Temperature", "", BaseTypes.NUMBER, null);
		FieldDefinitionCollection parameters = new FieldDefinitionCollection();
		parameters.addFieldDefinition(new FieldDefinition("a", BaseTypes.NUMBER));
		parameters.addFieldDefinition(new FieldDefinition("b", BaseTypes.NUMBER));
		device.defineService("Add", "", parameters, new FieldDefinition("result", BaseTypes.NUMBER), null);
		// The pushes below need the server's Alarm and Temperature subscriptions to be registered
		// on the device, so the test waits for both.
		ConnectedThingClient client = EdgeDevices.connect(EdgeDevices.appKey("RemoteThingTestKey"), device);
		await(() -> device.getEventSubscriptions().isSubscribed("Alarm") && device.getPropertySubscriptions().hasSubscription("Temperature"));

		// the server reads the device's value, writes to it and calls its service
		device.setProperty("Setpoint", 21.5);
		assertTrue(call("POST", "/Things/" + THING + "/Services/GetPropertyValues", "{}").contains("\"Setpoint\":21.5"));
		call("PUT", "/Things/" + THING + "/Properties/Setpoint", "{\"Setpoint\":30}");
		assertEquals(30.0, device.getCurrentPropertyValue("Setpoint").getValue());
		assertTrue(call("POST", "/Things/" + THING + "/Services/Add", "{\"a\":2,\"b\":40}").contains("\"result\":42"));

		// the device pushes a value and an event, and calls a server service
		device.setProperty("Temperature", 18.25);
		// Sends the subscribed property values within 5000 ms; the server value is read right
		// after, with no waiting.
		device.updateSubscribedProperties(5000);
		assertEquals("18.25", value("Temperature"));
		ValueCollection alarm = new ValueCollection();
		alarm.put("message", new StringPrimitive("overheat"));
		device.queueEvent("Alarm", DateTime.now(), alarm);
		// LastAlarm is set by the server's OnAlarm script after the event arrives, so it is
		// polled, and read errors count as not yet.
		device.updateSubscribedEvents(5000);
		await(() -> {
			try {
				return value("LastAlarm").equals("overheat");
			} catch (Exception e) {
				return false;
			}
		});
		ValueCollection a = new ValueCollection();
		a.put("a", new NumberPrimitive(21));
		// The device calls the server's Double script: 21 * 2 gives 42.
		assertEquals(42.0, client.invokeService(BrilabexEntityTypes.Things, THING, "Double", a, 5000).getFirstRow().getValue("result"));
		client.shutdown();
	}
}
