/*
 * Creates a Scheduler thing over REST with a schedule that has every field set to any, and a
 * counter thing whose subscription to ScheduledEvent adds 1 to runs. It waits for a first run,
 * disables the scheduler, and checks that runs stops changing.
 */
package com.brilabex.things.scheduler;

import static com.brilabex.things.RuntimeThings.await;
import static com.brilabex.things.RuntimeThings.call;
import static com.brilabex.things.RuntimeThings.number;
import static com.brilabex.things.RuntimeThings.steady;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.testing.WebAppServer;
import com.brilabex.things.RuntimeThings;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A scheduler thing fires ScheduledEvent on its cron schedule while it is enabled. */
class SchedulerThingTest {
	static final String SCHEDULER = "SchedulerThingTest", COUNTER = "SchedulerThingTestCounter";

	@Test
	void theScheduleFiresWhileEnabled() throws Exception {
		WebAppServer.start();
		// The first object gives the setting types and the second their values; the six-field cron
		// expression starts at seconds, so it fires each second.
		new RuntimeThings().settings(new JSONObject().put("schedule", "SCHEDULE").put("enabled", "BOOLEAN").put("runAsUser", "USERNAME"),
				new JSONObject().put("schedule", "* * * * * ?").put("enabled", true).put("runAsUser", "")).create(SCHEDULER, "Scheduler");
		new RuntimeThings().numbers("runs").subscription("OnSchedule", SCHEDULER, "ScheduledEvent", "", "me.runs = me.runs + 1;").create(COUNTER, "GenericThing");
		await(() -> number(COUNTER, "runs") >= 1);

		assertEquals(200, call(SCHEDULER, "DisableScheduler", null).statusCode());
		// Watches runs for 1100 after disabling, longer than one second of the schedule, so a
		// further firing would show.
		steady(COUNTER, "runs", 1100);
	}
}
