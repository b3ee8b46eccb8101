/*
 * Builds a thing definition as JSON through chained calls, each adding to one shared shape or
 * configuration object; create then PUTs it to /Things as an enabled thing with the given name and
 * template. Services and subscriptions both carry their code in a one-row Script configuration
 * table under the Script handler. The static helpers call services, read and write properties, and
 * wait for asynchronous results, asserting a 200 wherever they check the status. Nothing clears
 * the builder, so a second create on the same instance sends every earlier addition again.
 */
package com.brilabex.things;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import java.net.http.HttpResponse;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/** Things made over REST for the run-time tests: a thing shape from properties, events, script services and subscriptions. */
public final class RuntimeThings {
	/**
	 * Every section exists from the start, so the adders can fetch their section without null
	 * checks; a repeated name replaces the earlier entry, as JSONObject.put does.
	 */
	private final JSONObject _shape = new JSONObject().put("propertyDefinitions", new JSONObject()).put("eventDefinitions", new JSONObject())
			.put("serviceDefinitions", new JSONObject()).put("serviceImplementations", new JSONObject()).put("subscriptions", new JSONObject());
	/**
	 * Sent as an empty object unless settings is called.
	 */
	private final JSONObject _configuration = new JSONObject();

	public RuntimeThings property(String name, String baseType, JSONObject aspects) {
		_shape.getJSONObject("propertyDefinitions").put(name, new JSONObject().put("name", name).put("baseType", baseType).put("aspects", aspects));
		return this;
	}

	/**
	 * Shorthand for NUMBER properties without aspects; numbers("A", "B") adds two.
	 */
	public RuntimeThings numbers(String... names) {
		for (String name : names)
			property(name, "NUMBER", new JSONObject());
		return this;
	}

	/**
	 * dataShape is sent as a name string, not as a definition.
	 */
	public RuntimeThings event(String name, String dataShape) {
		_shape.getJSONObject("eventDefinitions").put(name, new JSONObject().put("name", name).put("dataShape", dataShape));
		return this;
	}

	/** A script service; parameters are given as name, baseType pairs. */
	public RuntimeThings service(String name, String resultType, String code, String... parameters) {
		JSONObject definitions = new JSONObject();
		// Reads parameters in pairs: ("x", "NUMBER", "y", "STRING") gives two definitions, while
		// an odd count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < parameters.length; i += 2)
			definitions.put(parameters[i], new JSONObject().put("name", parameters[i]).put("baseType", parameters[i + 1]));
		// The result is always defined under the name "result" with the given base type.
		_shape.getJSONObject("serviceDefinitions").put(name, new JSONObject().put("name", name).put("parameterDefinitions", definitions)
				.put("resultType", new JSONObject().put("name", "result").put("baseType", resultType)));
		// The definition and the implementation are keyed by the same service name.
		_shape.getJSONObject("serviceImplementations").put(name, script(name, code));
		return this;
	}

	/** A subscription whose script runs with the event's eventData, source and sourceProperty. */
	public RuntimeThings subscription(String name, String source, String eventName, String sourceProperty, String code) {
		// Always enabled; a null source, eventName or sourceProperty is left out of the JSON,
		// since org.json's put removes the key for a null value.
		_shape.getJSONObject("subscriptions").put(name, new JSONObject().put("enabled", true).put("source", source).put("eventName", eventName)
				.put("sourceProperty", sourceProperty).put("serviceImplementation", script(name, code)));
		return this;
	}

	/** The one-row Settings configuration table that timer and scheduler things read. */
	public RuntimeThings settings(JSONObject fieldTypes, JSONObject row) {
		JSONObject fields = new JSONObject();
		// getNames returns null for an empty object, so fieldTypes needs at least one field; each
		// field's value becomes that field's baseType.
		for (String field : JSONObject.getNames(fieldTypes))
			fields.put(field, new JSONObject().put("name", field).put("baseType", fieldTypes.get(field)));
		// A later call replaces the whole table; row becomes its only row.
		_configuration.put("Settings", new JSONObject().put("name", "Settings").put("dataShape", new JSONObject().put("fieldDefinitions", fields))
				.put("rows", new JSONArray().put(row)));
		return this;
	}

	public void create(String name, String template) throws Exception {
		// The thing is always created enabled, and the PUT must answer 200.
		JSONObject thing = new JSONObject().put("name", name).put("thingTemplate", template).put("enabled", true).put("thingShape", _shape)
				.put("configurationTables", _configuration);
		assertEquals(200, WebAppServer.admin("PUT", "/Things", thing.toString()).statusCode());
	}

	private static JSONObject script(String name, String code) {
		// A table named Script with a single STRING field, code, and one row holding the script
		// text.
		JSONObject table = new JSONObject().put("name", "Script")
				.put("dataShape", new JSONObject().put("fieldDefinitions", new JSONObject().put("code", new JSONObject().put("name", "code").put("baseType", "STRING"))))
				.put("rows", new JSONArray().put(new JSONObject().put("code", code)));
		// Wrapped as an implementation whose handlerName and whose one configuration table are
		// both named Script.
		return new JSONObject().put("name", name).put("handlerName", "Script").put("configurationTables", new JSONObject().put("Script", table));
	}

	public static HttpResponse<String> call(String thing, String service, JSONObject parameters) throws Exception {
		// Unlike rows, returns the raw response without checking the status, so callers can also
		// look at failing calls.
		return WebAppServer.admin("POST", "/Things/" + thing + "/Services/" + service, parameters == null ? null : parameters.toString());
	}

	/** The rows a service returns; the call must succeed. */
	public static JSONArray rows(String path, JSONObject parameters) throws Exception {
		HttpResponse<String> response = WebAppServer.admin("POST", path, parameters == null ? null : parameters.toString());
		// The body serves as the failure message, so a failing service shows the server's answer.
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body()).getJSONArray("rows");
	}

	public static void write(String thing, String property, Object value) throws Exception {
		// The body has the form {property: value}, for example {"Temp":12.5}.
		assertEquals(200, WebAppServer.admin("PUT", "/Things/" + thing + "/Properties/" + property, new JSONObject().put(property, value).toString()).statusCode());
	}

	public static double number(String thing, String property) throws Exception {
		// Takes the first row; getDouble throws when the property is missing or not numeric.
		return new JSONObject(WebAppServer.admin("GET", "/Things/" + thing + "/Properties/" + property, null).body()).getJSONArray("rows")
				.getJSONObject(0).getDouble(property);
	}

	/** A property once in-flight handlers are done, checked to stay put for the given time. */
	public static double steady(String thing, String property, long millis) throws Exception {
		// The first 100 ms lets already triggered handlers finish before the reference value is
		// taken.
		Thread.sleep(100);
		double value = number(thing, property);
		Thread.sleep(millis);
		assertEquals(value, number(thing, property));
		return value;
	}

	/** Event handlers run on the event processing threads: wait up to 5 s for what they do. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms until the condition holds or 5 s pass, then asserts it one last time,
		// so a condition that turns true right at the deadline still passes.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(condition.call());
	}
}
