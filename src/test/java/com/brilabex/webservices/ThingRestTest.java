/*
 * One server and one thing, created once in create(), serve all tests. The shape JSON defines the
 * properties level and label, the services Calc, Fail and CalcInput, and the event Ping. The tests
 * then write and read properties in several forms, run built-in and script services, fire events,
 * read metadata and check identifier handling, each through WebAppServer.admin. Since the thing is
 * shared, a test that relies on the value of level sets it first.
 */
package com.brilabex.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A thing whose shape comes in the create body: properties, script services and an invocable event over REST. */
class ThingRestTest {
	/**
	 * Path prefix of the shared thing; the tests append Properties, Services, Events and so on.
	 */
	private static final String THING = "/Things/ThingRestTest";

	@BeforeAll
	static void create() throws Exception {
		WebAppServer.start();
		// Script code sits inside JSON strings, so it uses single quotes only. Calc returns a * 2
		// plus the current level, Fail reads a name that is not defined, and CalcInput walks the
		// metadata's service rows to the name of Calc's first input.
		String shape = "{\"propertyDefinitions\":{"
				+ "\"level\":{\"name\":\"level\",\"baseType\":\"NUMBER\",\"aspects\":{\"isPersistent\":true}},"
				+ "\"label\":{\"name\":\"label\",\"baseType\":\"STRING\"}},"
				+ "\"serviceDefinitions\":{"
				+ "\"Calc\":{\"name\":\"Calc\",\"parameterDefinitions\":{\"a\":{\"name\":\"a\",\"baseType\":\"NUMBER\"}},\"resultType\":{\"name\":\"result\",\"baseType\":\"NUMBER\"}},"
				+ "\"Fail\":{\"name\":\"Fail\",\"resultType\":{\"name\":\"result\",\"baseType\":\"NUMBER\"}},"
				+ "\"CalcInput\":{\"name\":\"CalcInput\",\"resultType\":{\"name\":\"result\",\"baseType\":\"STRING\"}}},"
				+ "\"serviceImplementations\":{" + script("Calc", "var result = a * 2 + me.level;") + "," + script("Fail", "var result = undefinedThing.x;") + ","
				+ script("CalcInput", "var s = me.GetMetadata().serviceDefinitions; var result = ''; for (var i = 0; i < s.rows.length; i++) if (s[i].name == 'Calc') result = s[i].Inputs[0].name;") + "},"
				+ "\"eventDefinitions\":{\"Ping\":{\"name\":\"Ping\",\"dataShape\":\"AlertEvent\",\"aspects\":{\"isInvocable\":true}}}}";
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"ThingRestTest\",\"thingTemplate\":\"GenericThing\",\"thingShape\":" + shape + "}").statusCode());
	}

	/**
	 * Wraps the code as the single row of a Script configuration table; it goes in unescaped, so
	 * it must hold no double quote or backslash.
	 */
	private static String script(String service, String code) {
		return "\"" + service + "\":{\"name\":\"" + service + "\",\"handlerName\":\"Script\",\"configurationTables\":{\"Script\":{\"name\":\"Script\","
				+ "\"dataShape\":{\"fieldDefinitions\":{\"code\":{\"name\":\"code\",\"baseType\":\"STRING\"}}},\"rows\":[{\"code\":\"" + code + "\"}]}}}";
	}

	/**
	 * Reads rows[0] without checking the status, so a failed call shows up as a JSON error here.
	 */
	private static JSONObject firstRow(String method, String path, String body) throws Exception {
		return new JSONObject(WebAppServer.admin(method, path, body).body()).getJSONArray("rows").getJSONObject(0);
	}

	@Test
	void propertiesAreWrittenAndReadWithValueTimeAndQuality() throws Exception {
		// A single property can be written from the query string, as here, or from a JSON body
		// keyed by the property name, as next.
		assertEquals(200, WebAppServer.admin("PUT", THING + "/Properties/level?value=5", null).statusCode());
		assertEquals(200, WebAppServer.admin("PUT", THING + "/Properties/label", "{\"label\":\"one\"}").statusCode());
		assertEquals(5.0, firstRow("GET", THING + "/Properties/level", null).getDouble("level"));
		assertEquals("one", firstRow("GET", THING + "/Properties", null).getString("label"));

		// The * path writes every property named in the body in one call.
		assertEquals(200, WebAppServer.admin("PUT", THING + "/Properties/*", "{\"level\":7,\"label\":\"both\"}").statusCode());
		// Each property gets its own infotable whose row holds value, time and quality.
		JSONObject vtq = firstRow("GET", THING + "/PropertiesVTQ", null);
		JSONObject level = vtq.getJSONObject("level").getJSONArray("rows").getJSONObject(0);
		assertEquals(7.0, level.getDouble("value"));
		assertEquals("GOOD", level.getString("quality"));
		// The write time must be recent: within 60 seconds of now.
		assertTrue(System.currentTimeMillis() - level.getLong("time") < 60000);
		assertEquals("both", vtq.getJSONObject("label").getJSONArray("rows").getJSONObject(0).getString("value"));

		// A value that is not a number answers 400 and an unknown property 404; the read after
		// shows level still at 7, untouched by either.
		assertEquals(400, WebAppServer.admin("PUT", THING + "/Properties/level?value=abc", null).statusCode());
		assertEquals(404, WebAppServer.admin("PUT", THING + "/Properties/nothere?value=1", null).statusCode());
		assertEquals(7.0, firstRow("GET", THING + "/Properties/level", null).getDouble("level"));
	}

	@Test
	void builtInAndScriptServicesRunAndAScriptErrorIsNotOk() throws Exception {
		// Set here because the tests share the thing and JUnit does not promise their order.
		WebAppServer.admin("PUT", THING + "/Properties/level?value=10", null);
		// 3 * 2 + 10 gives 16.
		assertEquals(16.0, firstRow("POST", THING + "/Services/Calc", "{\"a\":3}").getDouble("result"));
		assertEquals(10.0, firstRow("POST", THING + "/Services/GetPropertyValues", null).getDouble("level"));
		// A script that throws answers 500, while an unknown service answers 404.
		assertEquals(500, WebAppServer.admin("POST", THING + "/Services/Fail", null).statusCode());
		assertEquals(404, WebAppServer.admin("POST", THING + "/Services/NoSuchService", null).statusCode());

		// a disabled thing refuses its services until it is enabled and restarted
		assertEquals(200, WebAppServer.admin("POST", THING + "/Services/DisableThing", null).statusCode());
		// While the thing is disabled, Calc answers 503.
		assertEquals(503, WebAppServer.admin("POST", THING + "/Services/Calc", "{\"a\":1}").statusCode());
		assertEquals(200, WebAppServer.admin("POST", THING + "/Services/EnableThing", null).statusCode());
		assertEquals(200, WebAppServer.admin("POST", THING + "/Services/RestartThing", null).statusCode());
		// After enabling and restarting, Calc runs again: 1 * 2 + 10 = 12, so level kept its value
		// through the restart.
		assertEquals(12.0, firstRow("POST", THING + "/Services/Calc", "{\"a\":1}").getDouble("result"));

		// Things can also be created through the EntityServices resource, and they then appear in
		// the list.
		assertEquals(200, WebAppServer.admin("POST", "/Resources/EntityServices/Services/CreateThing", "{\"name\":\"ThingRestTestCreated\",\"thingTemplateName\":\"GenericThing\"}").statusCode());
		assertTrue(WebAppServer.admin("GET", "/Things", null).body().contains("\"name\":\"ThingRestTestCreated\""));
	}

	@Test
	void invocableEventsFireAndMetadataDescribesTheThing() throws Exception {
		// The body fills the AlertEvent fields of the invocable Ping.
		assertEquals(200, WebAppServer.admin("POST", THING + "/Events/Ping", "{\"alertName\":\"a\",\"message\":\"m\"}").statusCode());
		// DataChange answers 403 rather than 404: it exists but may not be fired over REST.
		assertEquals(403, WebAppServer.admin("POST", THING + "/Events/DataChange", null).statusCode());
		assertEquals(404, WebAppServer.admin("POST", THING + "/Events/NoSuchEvent", null).statusCode());

		// Metadata returns one JSON object with property, service and event definitions keyed by
		// name.
		JSONObject metadata = new JSONObject(WebAppServer.admin("GET", THING + "/Metadata", null).body());
		assertEquals("NUMBER", metadata.getJSONObject("propertyDefinitions").getJSONObject("level").getString("baseType"));
		assertTrue(metadata.getJSONObject("serviceDefinitions").has("Calc") && metadata.getJSONObject("eventDefinitions").has("Ping"));
		assertTrue(WebAppServer.admin("GET", THING + "/PropertyDefinitions", null).body().contains("\"name\":\"label\""));
		assertTrue(WebAppServer.admin("GET", THING + "/ServiceDefinitions", null).body().contains("\"name\":\"Calc\""));
		// GetMetadata describes a service's inputs to a script
		assertEquals("a", firstRow("POST", THING + "/Services/CalcInput", null).getString("result"));
	}

	@Test
	void aThingKeepsItsIdentifierWhenAnUpdateAsksForAnIdentifierInUse() throws Exception {
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"ThingRestTestIdA\",\"thingTemplate\":\"GenericThing\",\"identifier\":\"idA\"}").statusCode());
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"ThingRestTestIdB\",\"thingTemplate\":\"GenericThing\",\"identifier\":\"idB\"}").statusCode());

		// Updating B to the identifier A already holds must not succeed.
		assertNotEquals(200, WebAppServer.admin("PUT", "/Things/ThingRestTestIdB", "{\"name\":\"ThingRestTestIdB\",\"thingTemplate\":\"GenericThing\",\"identifier\":\"idA\"}").statusCode());
		// The * prefix looks the thing up by identifier instead of by name, and idB still leads to
		// B.
		assertEquals("ThingRestTestIdB", firstRow("POST", "/Things/*idB/Services/GetPropertyValues", null).getString("name"));

		assertNotEquals(200, WebAppServer.admin("POST", "/Things/ThingRestTestIdB/Services/SetIdentifier", "{\"identifer\":\"idA\"}").statusCode());
		// B still answers to idB after the SetIdentifier call that did not succeed.
		assertEquals("ThingRestTestIdB", firstRow("POST", "/Things/*idB/Services/GetPropertyValues", null).getString("name"));
	}

	@Test
	void updatePropertyValuesKeepsTheTimeGivenInEachRow() throws Exception {
		// One row names the property, gives its value as a string and sets a DATETIME time as a
		// number.
		String values = "{\"values\":{\"dataShape\":{\"fieldDefinitions\":{\"name\":{\"name\":\"name\",\"baseType\":\"STRING\"},"
				+ "\"value\":{\"name\":\"value\",\"baseType\":\"STRING\"},\"time\":{\"name\":\"time\",\"baseType\":\"DATETIME\"}}},"
				+ "\"rows\":[{\"name\":\"label\",\"value\":\"stamped\",\"time\":1500000000000}]}}";
		assertEquals(200, WebAppServer.admin("POST", THING + "/Services/UpdatePropertyValues", values).statusCode());
		JSONObject label = firstRow("GET", THING + "/PropertiesVTQ", null).getJSONObject("label").getJSONArray("rows").getJSONObject(0);
		assertEquals("stamped", label.getString("value"));
		// The stored time is the one given in the row, not the moment of the call.
		assertEquals(1500000000000L, label.getLong("time"));
	}
}
