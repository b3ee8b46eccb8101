/*
 * Drives stream things through the admin HTTP interface. The tests add entries, query them by time
 * range, tag and data filter, and purge them. They also write a thing's property values into a
 * stream, request all entries with a zero item limit, and render an entry with an empty field in
 * the Atom feed and as HTML. Stream writes and deletes go through a queue, so the tests poll the
 * entry count until it matches or ten seconds pass. The @BeforeAll step creates a shared data
 * shape, two streams using it and a data tag vocabulary; the remaining streams are created inside
 * their own tests.
 */
package com.brilabex.streams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StreamThingTest {
	/**
	 * Stream used by the add, query and purge test; awaitCount polls only this one.
	 */
	static final String STREAM = "StreamThingTest_Stream";
	/**
	 * Second stream, the target of WritePropertiesToStream.
	 */
	static final String WRITTEN = "StreamThingTest_Written";
	/**
	 * AddStreamEntry body: timestamp, tags string, then the temp and label values of a one-row
	 * table whose fields match the stream's data shape.
	 */
	static final String ENTRY = "{\"timestamp\":%d,\"tags\":\"%s\",\"values\":{\"dataShape\":{\"fieldDefinitions\":{\"temp\":{\"name\":\"temp\",\"baseType\":\"NUMBER\"},"
			+ "\"label\":{\"name\":\"label\",\"baseType\":\"STRING\"}}},\"rows\":[{\"temp\":%d,\"label\":\"%s\"}]}}";

	@BeforeAll
	static void createStream() throws Exception {
		WebAppServer.start();
		assertEquals(200, WebAppServer.admin("PUT", "/DataShapes", "{\"name\":\"StreamThingTest_Shape\",\"fieldDefinitions\":{"
				+ "\"temp\":{\"name\":\"temp\",\"baseType\":\"NUMBER\",\"ordinal\":0},\"label\":{\"name\":\"label\",\"baseType\":\"STRING\",\"ordinal\":1}}}").statusCode());
		// The Settings configuration table names the data shape, which fixes the fields each entry
		// of the stream holds.
		for (String stream : new String[] { STREAM, WRITTEN })
			assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + stream + "\",\"thingTemplate\":\"Stream\",\"configurationTables\":{\"Settings\":"
					+ "{\"name\":\"Settings\",\"dataShape\":{\"fieldDefinitions\":{\"dataShape\":{\"name\":\"dataShape\",\"baseType\":\"DATASHAPENAME\"}}},"
					+ "\"rows\":[{\"dataShape\":\"StreamThingTest_Shape\"}]}}}").statusCode());
		// The vocabulary and its term are created before an entry is tagged StreamThingTest:hot.
		assertEquals(200, WebAppServer.admin("PUT", "/DataTags", "{\"name\":\"StreamThingTest\"}").statusCode());
		assertEquals(200, WebAppServer.admin("POST", "/DataTags/StreamThingTest/Services/AddVocabularyTerm", "{\"term\":\"hot\"}").statusCode());
	}

	/**
	 * Posts to a thing service, requires status 200, and returns the rows of the answer, or null
	 * when the body is empty.
	 */
	static JSONArray rows(String thing, String service, String json) throws Exception {
		HttpResponse<String> response = WebAppServer.admin("POST", "/Things/" + thing + "/Services/" + service, json);
		assertEquals(200, response.statusCode(), response.body());
		return response.body().isEmpty() ? null : new JSONObject(response.body()).getJSONArray("rows");
	}

	/** Entries are written and deleted through a queue: waits until the stream holds the given count. */
	static void awaitCount(int count) throws Exception {
		// Polls every 50 ms for up to ten seconds, then asserts the count, so a slow queue fails
		// with the actual number instead of waiting forever.
		long deadline = System.currentTimeMillis() + 10000;
		while (rows(STREAM, "GetStreamEntryCount", "{}").getJSONObject(0).getInt("result") != count && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertEquals(count, rows(STREAM, "GetStreamEntryCount", "{}").getJSONObject(0).getInt("result"));
	}

	@Test
	void entriesAreAddedQueriedByTimeTagAndFilterAndPurged() throws Exception {
		// Timestamps 1000000, 2000000 and 3000000 with temps 10, 20 and 30; only the second entry
		// is tagged.
		rows(STREAM, "AddStreamEntry", String.format(ENTRY, 1000000, "", 10, "one"));
		rows(STREAM, "AddStreamEntry", String.format(ENTRY, 2000000, "StreamThingTest:hot", 20, "two"));
		rows(STREAM, "AddStreamEntry", String.format(ENTRY, 3000000, "", 30, "three"));
		awaitCount(3);

		JSONArray all = rows(STREAM, "GetStreamEntries", "{\"oldestFirst\":true}");
		assertEquals(1000000, all.getJSONObject(0).getLong("timestamp"));
		// The range 0 to 5000000 covers all three entries, so only the tag narrows the result to
		// the one at 2000000.
		JSONArray tagged = rows(STREAM, "QueryStreamEntries", "{\"startDate\":0,\"endDate\":5000000,\"tags\":\"StreamThingTest:hot\"}");
		assertEquals(1, tagged.length());
		assertEquals(2000000, tagged.getJSONObject(0).getLong("timestamp"));
		// The range 1500000 to 3500000 keeps the entries at 2000000 and 3000000; temp at least 30
		// then leaves only the one labelled three.
		JSONArray filtered = rows(STREAM, "QueryStreamEntriesWithData", "{\"startDate\":1500000,\"endDate\":3500000,"
				+ "\"query\":{\"filters\":{\"type\":\"range\",\"filterType\":\"GE\",\"fieldName\":\"temp\",\"value\":30}}}");
		assertEquals(1, filtered.length());
		assertEquals("three", filtered.getJSONObject(0).getString("label"));
		// Without the data filter the same range returns both entries.
		assertEquals(2, rows(STREAM, "QueryStreamEntries", "{\"startDate\":1500000,\"endDate\":3500000}").length());

		// Removes entries from 0 to 2500000, the first two, leaving one.
		rows(STREAM, "PurgeStreamEntries", "{\"startDate\":0,\"endDate\":2500000,\"immediate\":true}");
		awaitCount(1);
		assertEquals(3000000, rows(STREAM, "GetStreamEntries", "{}").getJSONObject(0).getLong("timestamp"));
		// No startDate given; the remaining entry at 3000000 must still go, as the count of zero
		// expects.
		rows(STREAM, "PurgeStreamEntries", "{\"endDate\":4000000,\"immediate\":true}");
		awaitCount(0);
	}

	@Test
	void writePropertiesToStreamStoresTheThingsValues() throws Exception {
		String thing = "StreamThingTest_Source";
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + thing + "\",\"thingTemplate\":\"GenericThing\",\"thingShape\":{\"propertyDefinitions\":{"
				+ "\"temp\":{\"name\":\"temp\",\"baseType\":\"NUMBER\"},\"label\":{\"name\":\"label\",\"baseType\":\"STRING\"}}}}").statusCode());
		assertEquals(200, WebAppServer.admin("PUT", "/Things/" + thing + "/Properties/temp", "{\"temp\":77}").statusCode());
		assertEquals(200, WebAppServer.admin("PUT", "/Things/" + thing + "/Properties/label", "{\"label\":\"from thing\"}").statusCode());
		// Writes the thing's current property values as one entry of the written stream, which is
		// expected to carry the thing's name as source.
		rows(thing, "WritePropertiesToStream", "{\"name\":\"" + WRITTEN + "\"}");

		long deadline = System.currentTimeMillis() + 10000;
		JSONArray written;
		// Polls until an entry appears or ten seconds pass, since the write goes through the
		// queue.
		while ((written = rows(WRITTEN, "GetStreamEntriesWithData", "{}")).length() == 0 && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertEquals(1, written.length());
		// The NUMBER property comes back as a double.
		assertEquals(77.0, written.getJSONObject(0).getDouble("temp"));
		assertEquals("from thing", written.getJSONObject(0).getString("label"));
		assertEquals(thing, written.getJSONObject(0).getString("source"));
	}

	/**
	 * A maxItems of 0 is expected to return every entry instead of none.
	 */
	@Test
	void maxItemsOfZeroReturnsEveryEntry() throws Exception {
		// A separate stream, so entries from the other tests do not change its count.
		String stream = "StreamThingTest_Unlimited";
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + stream + "\",\"thingTemplate\":\"Stream\",\"configurationTables\":{\"Settings\":"
				+ "{\"name\":\"Settings\",\"dataShape\":{\"fieldDefinitions\":{\"dataShape\":{\"name\":\"dataShape\",\"baseType\":\"DATASHAPENAME\"}}},"
				+ "\"rows\":[{\"dataShape\":\"StreamThingTest_Shape\"}]}}}").statusCode());
		rows(stream, "AddStreamEntry", String.format(ENTRY, 1000000, "", 10, "one"));
		rows(stream, "AddStreamEntry", String.format(ENTRY, 2000000, "", 20, "two"));
		long deadline = System.currentTimeMillis() + 10000;
		while (rows(stream, "GetStreamEntryCount", "{}").getJSONObject(0).getInt("result") != 2 && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertEquals(2, rows(stream, "QueryStreamEntries", "{\"maxItems\":0}").length());
	}

	@Test
	void anEntryWithAFieldLeftEmptyShowsInTheFeedAndAsHtml() throws Exception {
		String stream = "StreamThingTest_Sparse";
		assertEquals(200, WebAppServer.admin("PUT", "/DataShapes", "{\"name\":\"StreamThingTest_SparseShape\",\"fieldDefinitions\":{"
				+ "\"temp\":{\"name\":\"temp\",\"baseType\":\"NUMBER\",\"ordinal\":0},\"picture\":{\"name\":\"picture\",\"baseType\":\"IMAGE\",\"ordinal\":1}}}").statusCode());
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + stream + "\",\"thingTemplate\":\"Stream\",\"configurationTables\":{\"Settings\":"
				+ "{\"name\":\"Settings\",\"dataShape\":{\"fieldDefinitions\":{\"dataShape\":{\"name\":\"dataShape\",\"baseType\":\"DATASHAPENAME\"}}},"
				+ "\"rows\":[{\"dataShape\":\"StreamThingTest_SparseShape\"}]}}}").statusCode());
		// The entry's values leave out the picture field, so that field is empty in the stored
		// row.
		rows(stream, "AddStreamEntry", "{\"timestamp\":1000000,\"values\":{\"dataShape\":{\"fieldDefinitions\":{\"temp\":{\"name\":\"temp\",\"baseType\":\"NUMBER\"}}},"
				+ "\"rows\":[{\"temp\":5}]}}");
		long deadline = System.currentTimeMillis() + 10000;
		while (rows(stream, "GetStreamEntryCount", "{}").getJSONObject(0).getInt("result") != 1 && System.currentTimeMillis() < deadline)
			Thread.sleep(50);

		// Basic credentials for the administrator, sent as the Authorization header on the raw
		// requests below.
		String admin = WebAppServer.basic("Administrator", "admin");
		HttpResponse<String> feed = WebAppServer.send("GET", "/AtomFeedService/" + stream, null, "Authorization", admin);
		assertEquals(200, feed.statusCode(), feed.body());
		// The empty field must render as an empty table cell in the feed.
		assertTrue(feed.body().contains("<td></td>"), feed.body());
		HttpResponse<String> html = WebAppServer.send("POST", "/Things/" + stream + "/Services/GetStreamEntriesWithData", "{}", "Authorization", admin, "Accept", "text/html");
		assertEquals(200, html.statusCode(), html.body());
		// In the HTML answer the empty field shows as ---.
		assertTrue(html.body().contains("---"), html.body());
	}
}
