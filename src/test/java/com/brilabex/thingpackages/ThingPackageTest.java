/*
 * Registers a thing package for the timer thing class, builds a template on that package with an
 * empty shape, and creates a thing from that template over REST. It then checks that the thing
 * reports the new package as its effective package and that its service definitions include
 * EnableTimer, which the empty template shape does not define.
 */
package com.brilabex.thingpackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThingPackageTest {
	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	@Test
	void thingsOfATemplateOnANewPackageGetThePackageClassServices() throws Exception {
		assertEquals(200, WebAppServer.admin("PUT", "/ThingPackages", "{\"name\":\"ThingPackageTestTimer\",\"className\":\"com.brilabex.things.timer.TimerThing\"}").statusCode());
		assertEquals(200, WebAppServer.admin("PUT", "/ThingTemplates", "{\"name\":\"ThingPackageTestTemplate\",\"thingPackage\":\"ThingPackageTestTimer\",\"thingShape\":{}}").statusCode());
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"ThingPackageTestThing\",\"thingTemplate\":\"ThingPackageTestTemplate\"}").statusCode());
		JSONObject thing = new JSONObject(WebAppServer.admin("GET", "/Things/ThingPackageTestThing", null).body());
		assertEquals("ThingPackageTestTimer", thing.getString("effectiveThingPackage"));
		// A substring check on the raw body, so it passes wherever a definition with that name
		// appears in the response.
		assertTrue(WebAppServer.admin("GET", "/Things/ThingPackageTestThing/ServiceDefinitions", null).body().contains("\"name\":\"EnableTimer\""));
	}
}
