/*
 * Starts the web app server and creates two GenericThings over REST with RuntimeThings builders: a
 * source with a number x and a Ping event, and a target whose shape subscribes to its own x, VALUE
 * and NEVER and to the source's Ping. Handlers run away from the REST calls, so each test writes
 * or fires over REST and then polls with await for the effect. The target's Count service is what
 * the dynamic subscriptions call, and it only increments counted.
 */
package com.brilabex.things;

import static com.brilabex.things.RuntimeThings.await;
import static com.brilabex.things.RuntimeThings.call;
import static com.brilabex.things.RuntimeThings.number;
import static com.brilabex.things.RuntimeThings.steady;
import static com.brilabex.things.RuntimeThings.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.testing.WebAppServer;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Subscriptions of a running thing: declared in its shape, and added or removed at run time. */
class ThingSubscriptionsTest {
	static final String SOURCE = "ThingSubscriptionsTestSource", THING = "ThingSubscriptionsTest";

	@BeforeAll
	static void create() throws Exception {
		WebAppServer.start();
		// Ping's data shape is EntityReference, which is why the posted event body has name and
		// type fields.
		new RuntimeThings().numbers("x").event("Ping", "EntityReference").create(SOURCE, "GenericThing");
		// OnPing writes eventData.name + '@' + source, so a Ping named hello leaves
		// "hello@ThingSubscriptionsTestSource" in pinged.
		new RuntimeThings().numbers("x", "doubled", "counted", "VALUECalls", "NEVERCalls").property("pinged", "STRING", new JSONObject())
				.property("VALUE", "NUMBER", new JSONObject().put("dataChangeType", "VALUE").put("dataChangeThreshold", 5.0))
				.property("NEVER", "NUMBER", new JSONObject().put("dataChangeType", "NEVER"))
				.subscription("OnX", "", "DataChange", "x", "me.doubled = eventData.newValue.value * 2;")
				.subscription("OnPing", SOURCE, "Ping", "", "me.pinged = eventData.name + '@' + source;")
				.subscription("OnVALUE", "", "DataChange", "VALUE", "me.VALUECalls = me.VALUECalls + 1;")
				.subscription("OnNEVER", "", "DataChange", "NEVER", "me.NEVERCalls = me.NEVERCalls + 1;")
				.service("Count", "NOTHING", "me.counted = me.counted + 1;", "eventData", "INFOTABLE")
				.create(THING, "GenericThing");
	}

	@Test
	void subscriptionsInTheShapeRunTheirHandlers() throws Exception {
		write(THING, "x", 4);
		// OnX doubles the new value: writing 4 leaves doubled at 8.
		await(() -> number(THING, "doubled") == 8.0);
		assertEquals(200, WebAppServer.admin("POST", "/Things/" + SOURCE + "/Events/Ping", "{\"name\":\"hello\",\"type\":\"Thing\"}").statusCode());
		await(() -> WebAppServer.admin("GET", "/Things/" + THING + "/Properties/pinged", null).body().contains("hello@" + SOURCE));

		// the data change type decides which writes raise DataChange
		for (int value : new int[] { 3, 10, 12, 20 }) {
			write(THING, "VALUE", value);
			write(THING, "NEVER", value);
		}
		await(() -> number(THING, "VALUECalls") == 2.0);
		// Read once after VALUECalls reached 2, by which time any NEVER handler run would have had
		// as long to land.
		assertEquals(0.0, number(THING, "NEVERCalls"));
	}

	@Test
	void subscriptionsOutliveARestartOfTheirSource() throws Exception {
		// Restarts the source; the Ping below must still reach OnPing, whose subscription was made
		// before the restart.
		assertEquals(200, call(SOURCE, "RestartThing", null).statusCode());
		assertEquals(200, WebAppServer.admin("POST", "/Things/" + SOURCE + "/Events/Ping", "{\"name\":\"again\",\"type\":\"Thing\"}").statusCode());
		await(() -> WebAppServer.admin("GET", "/Things/" + THING + "/Properties/pinged", null).body().contains("again@" + SOURCE));
	}

	@Test
	void dynamicSubscriptionsStartAndStopAtRunTime() throws Exception {
		// Each round adds a subscription, writes x once and waits for exactly one more Count run,
		// then removes it and writes again; two sources with two rounds each end with count at 4.
		double count = 0;
		for (String source : new String[] { "", SOURCE }) {
			// An empty thingName subscribes the target to its own x, so the write goes to the
			// target itself.
			String writeTo = source.isEmpty() ? THING : SOURCE;
			JSONObject subscription = new JSONObject().put("thingName", source).put("eventName", "DataChange").put("propertyName", "x").put("serviceName", "Count");
			for (int round = 0; round < 2; round++) {
				assertEquals(200, call(THING, "AddDynamicSubscription", subscription).statusCode());
				// The values 100 + round and 200 + round differ from each previous write, so each
				// write changes x.
				write(writeTo, "x", 100 + round);
				// A new final local per round, so the lambda captures this round's value.
				double expected = ++count;
				await(() -> number(THING, "counted") == expected);
				assertEquals(200, call(THING, "RemoveDynamicSubscription", subscription).statusCode());
				write(writeTo, "x", 200 + round);
			}
		}
		// counted must still equal 4 after steady's 100, so none of the writes made after a
		// removal ran Count.
		assertEquals(count, steady(THING, "counted", 100));
		// Subscribing to an event the source does not have answers 500.
		assertEquals(500, call(THING, "AddDynamicSubscription", new JSONObject().put("thingName", SOURCE).put("eventName", "NoSuchEvent").put("serviceName", "Count")).statusCode());
	}
}
