/*
 * Creates a Timer thing over REST with an update rate of 50 and a counter thing whose subscription
 * to Timer adds 1 to ticks. It waits for ticks while enabled, takes the count after disabling,
 * then enables again and waits for two more. It disables the timer at the end.
 */
package com.brilabex.things.timer;

import static com.brilabex.things.RuntimeThings.await;
import static com.brilabex.things.RuntimeThings.call;
import static com.brilabex.things.RuntimeThings.number;
import static com.brilabex.things.RuntimeThings.steady;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.testing.WebAppServer;
import com.brilabex.things.RuntimeThings;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A timer thing fires its Timer event at its update rate while it is enabled. */
class TimerThingTest {
	static final String TIMER = "TimerThingTest", COUNTER = "TimerThingTestCounter";

	@Test
	void theTimerFiresWhileEnabled() throws Exception {
		WebAppServer.start();
		// The first object gives the setting types and the second their values.
		new RuntimeThings().settings(new JSONObject().put("updateRate", "NUMBER").put("enabled", "BOOLEAN").put("runAsUser", "USERNAME"),
				new JSONObject().put("updateRate", 50).put("enabled", true).put("runAsUser", "")).create(TIMER, "Timer");
		new RuntimeThings().numbers("ticks").subscription("OnTimer", TIMER, "Timer", "", "me.ticks = me.ticks + 1;").create(COUNTER, "GenericThing");
		await(() -> number(COUNTER, "ticks") >= 2);

		assertEquals(200, call(TIMER, "DisableTimer", null).statusCode());
		// stopped is the count once ticks no longer changes over 200, four periods of the update
		// rate.
		double stopped = steady(COUNTER, "ticks", 200);

		assertEquals(200, call(TIMER, "EnableTimer", null).statusCode());
		// Re-enabling must add at least two ticks beyond the stopped count; the timer is then
		// disabled again.
		await(() -> number(COUNTER, "ticks") >= stopped + 2);
		assertEquals(200, call(TIMER, "DisableTimer", null).statusCode());
	}
}
