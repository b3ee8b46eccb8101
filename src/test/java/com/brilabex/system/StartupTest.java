/*
 * Starts the shared embedded web app, checks that the platform singleton reports running, and
 * expects an Administrator GET of /Things to answer 200 with a non-empty rows array.
 */
package com.brilabex.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StartupTest {
	@Test
	void platformStartsOnAFreshDatabaseAndAnswersRest() throws Exception {
		WebAppServer.start();
		assertTrue(BrilaBexServer.getInstance().isRunning());
		HttpResponse<String> things = WebAppServer.admin("GET", "/Things", null);
		assertEquals(200, things.statusCode());
		// The test makes no things itself, so any row here comes from the platform or from an
		// earlier test in the same run.
		assertTrue(new JSONObject(things.body()).getJSONArray("rows").length() > 0);
	}
}
