/*
 * Creates a source thing with q and a target with p over REST, binds p to q at run time, and
 * checks that writes to q reach p only while the binding exists. The binding's propagation is
 * polled with await, and removing it is checked with steady.
 */
package com.brilabex.things.bindings;

import static com.brilabex.things.RuntimeThings.await;
import static com.brilabex.things.RuntimeThings.call;
import static com.brilabex.things.RuntimeThings.number;
import static com.brilabex.things.RuntimeThings.steady;
import static com.brilabex.things.RuntimeThings.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.testing.WebAppServer;
import com.brilabex.things.RuntimeThings;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A property bound at run time to another thing's property follows it until the binding is removed. */
class LocalPropertyBindingTest {
	static final String SOURCE = "LocalPropertyBindingTestSource", TARGET = "LocalPropertyBindingTestTarget";

	@Test
	void aBoundPropertyFollowsItsSourceUntilUnbound() throws Exception {
		WebAppServer.start();
		new RuntimeThings().numbers("q").create(SOURCE, "GenericThing");
		new RuntimeThings().numbers("p").create(TARGET, "GenericThing");
		JSONObject property = new JSONObject().put("propertyName", "p");
		// Removing a binding that was never set answers 500.
		assertEquals(500, call(TARGET, "RemoveLocalPropertyBinding", property).statusCode());

		// The copy leaves property holding only propertyName, which the remove call below still
		// needs.
		assertEquals(200, call(TARGET, "SetLocalPropertyBinding", new JSONObject(property.toString()).put("sourceThingName", SOURCE).put("sourcePropertyName", "q")).statusCode());
		write(SOURCE, "q", 21);
		await(() -> number(TARGET, "p") == 21.0);

		assertEquals(200, call(TARGET, "RemoveLocalPropertyBinding", property).statusCode());
		write(SOURCE, "q", 22);
		// The write of 22 made after removal must not reach p, which keeps 21.
		assertEquals(21.0, steady(TARGET, "p", 0));
	}
}
