/*
 * Exercises the blog and wiki services end to end over HTTP, calling them as the administrator on
 * a running web app server. A one-time setup starts the server and creates one Blog thing and one
 * Wiki thing, which the tests then share. call posts JSON to a thing's service and returns the raw
 * response. rows checks for status 200 and unwraps the rows array, and result takes the first
 * row's result column, which the add services use to hand back new entry ids. Those ids are fed
 * into later service calls and into the expected Atom feed links.
 */
package com.brilabex.collaboration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.collaboration.wikis.WikiPage;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.testing.WebAppServer;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CollaborationTest {
	/**
	 * The tests add entries to these shared things and never remove them. The last test therefore
	 * makes its own wiki thing, keeping its pages out of the page and history counts asserted on
	 * this one.
	 */
	static final String BLOG = "CollaborationTest_Blog", WIKI = "CollaborationTest_Wiki";

	@BeforeAll
	static void createThings() throws Exception {
		// The server must be up before the PUTs below. A non-200 status in setup stops every test
		// in the class.
		WebAppServer.start();
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + BLOG + "\",\"thingTemplate\":\"Blog\"}").statusCode());
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + WIKI + "\",\"thingTemplate\":\"Wiki\"}").statusCode());
	}

	/**
	 * No status check here, so tests can assert the error codes themselves, such as 406 for a blog
	 * entry with no title or 500 for a duplicate wiki title.
	 */
	static HttpResponse<String> call(String thing, String service, String json) throws Exception {
		return WebAppServer.admin("POST", "/Things/" + thing + "/Services/" + service, json);
	}

	static JSONArray rows(String thing, String service, String json) throws Exception {
		HttpResponse<String> response = call(thing, service, json);
		// The body is the assertion message, so a failing service shows the server's own error
		// text.
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body()).getJSONArray("rows");
	}

	static String result(String thing, String service, String json) throws Exception {
		// Only the first row is read. An empty rows array makes getJSONObject throw rather than
		// return null.
		return rows(thing, service, json).getJSONObject(0).getString("result");
	}

	@Test
	void blogEntriesTakeCommentsAreQueriedSearchedAndFed() throws Exception {
		// The explicit timestamp puts this entry inside the date range queried below. Its id is
		// kept for the comment, the range result and the feed link.
		String first = result(BLOG, "AddBlogEntry", "{\"title\":\"First post\",\"content\":\"Turbine alpha started\",\"timestamp\":1700000000000}");
		// No timestamp is given here, and the range query below does not return this entry.
		result(BLOG, "AddBlogEntry", "{\"title\":\"Second post\",\"content\":\"Pump beta stopped\"}");
		result(BLOG, "AddComment", "{\"blogEntryId\":\"" + first + "\",\"content\":\"nice start\"}");
		// The refused entry adds nothing, so the listing below still counts exactly 2 entries.
		assertEquals(406, call(BLOG, "AddBlogEntry", "{\"content\":\"no title\"}").statusCode());

		JSONArray withComments = rows(BLOG, "GetBlogEntriesWithComments", "{}");
		assertEquals(2, withComments.length());
		// The test expects the first post at index 1, that is, second in the service's ordering.
		JSONObject firstEntry = withComments.getJSONObject(1);
		assertEquals("First post", firstEntry.getString("title"));
		// Comments come back nested as an object with its own rows array, not as a flat list.
		assertEquals("nice start", firstEntry.getJSONObject("comments").getJSONArray("rows").getJSONObject(0).getString("content"));
		// The bounds 1600000000000 and 1750000000000 enclose the first entry's 1700000000000, and
		// only that entry is expected back.
		JSONArray inRange = rows(BLOG, "QueryBlogEntries", "{\"startDate\":1600000000000,\"endDate\":1750000000000}");
		assertEquals(1, inRange.length());
		assertEquals(first, inRange.getJSONObject(0).getString("id"));
		// The lowercase "pump" must match "Pump beta stopped", so the assertion requires a
		// case-insensitive search.
		JSONArray found = rows(BLOG, "SearchBlogEntries", "{\"searchExpression\":\"pump\"}");
		assertEquals(1, found.length());
		assertEquals("Second post", found.getJSONObject(0).getString("title"));

		// The feed is fetched with send and an explicit Basic Authorization header instead of the
		// admin helper, as a plain GET with no body.
		HttpResponse<String> feed = WebAppServer.send("GET", "/AtomFeedService/" + BLOG, null, "Authorization", WebAppServer.basic("Administrator", "admin"));
		assertEquals(200, feed.statusCode());
		// orElse("") turns a missing Content-Type header into a failed assertion instead of an
		// exception.
		assertTrue(feed.headers().firstValue("Content-Type").orElse("").startsWith("application/atom+xml"));
		assertTrue(feed.body().contains("<title>First post</title>") && feed.body().contains("<title>Second post</title>"), feed.body());
		// Each entry's alternate link is built from the thing name and the entry id returned by
		// AddBlogEntry.
		assertTrue(feed.body().contains("href=\"/Brilabex/Things/" + BLOG + "/BlogEntries/" + first + "\" rel=\"alternate\""), feed.body());
	}

	@Test
	void wikiPagesKeepHistoryAndCommentsAndAreQueriedSearchedAndFed() throws Exception {
		String home = result(WIKI, "AddWikiPage", "{\"title\":\"Home\",\"content\":\"Welcome to the plant wiki\"}");
		// parentWikiPageId makes Pumps a child of Home; GetChildWikiPages relies on this below.
		String pumps = result(WIKI, "AddWikiPage", "{\"parentWikiPageId\":\"" + home + "\",\"title\":\"Pumps\",\"content\":\"Pump schedule\"}");
		// The update adds a second history row for Pumps, on top of the one written when it was
		// added.
		result(WIKI, "UpdateWikiPage", "{\"wikiPageId\":\"" + pumps + "\",\"content\":\"Pump schedule, revised\"}");
		result(WIKI, "AddComment", "{\"wikiPageId\":\"" + pumps + "\",\"content\":\"looks good\"}");
		// A second page titled Home is refused with 500 and adds no page and no history row.
		assertEquals(500, call(WIKI, "AddWikiPage", "{\"title\":\"Home\"}").statusCode());

		JSONArray history = rows(WIKI, "GetWikiPageHistory", "{\"wikiPageId\":\"" + pumps + "\"}");
		// Pumps has two history rows, from its add and its update, and every row's entryId is the
		// Pumps id.
		assertEquals(2, history.length());
		for (int i = 0; i < history.length(); i++)
			assertEquals(pumps, history.getJSONObject(i).getString("entryId"));
		// The whole wiki holds 3 history rows: Home added, Pumps added, Pumps updated.
		assertEquals(3, rows(WIKI, "GetWikiHistory", "{}").length());
		assertEquals("looks good", rows(WIKI, "GetComments", "{\"wikiPageId\":\"" + pumps + "\"}").getJSONObject(0).getString("content"));
		JSONArray children = rows(WIKI, "GetChildWikiPages", "{\"parentWikiPageId\":\"" + home + "\"}");
		assertEquals(1, children.length());
		// The child listing carries the revised content, so it reflects the latest update and not
		// the original text.
		assertEquals("Pump schedule, revised", children.getJSONObject(0).getString("content"));
		// Only Home and Pumps exist, because the duplicate Home was refused.
		assertEquals(2, rows(WIKI, "QueryWikiPages", "{\"withContent\":true}").length());
		JSONArray found = rows(WIKI, "SearchWikiPages", "{\"searchExpression\":\"revised\",\"withContent\":true}");
		assertEquals(1, found.length());
		assertEquals(pumps, found.getJSONObject(0).getString("id"));
		HttpResponse<String> feed = WebAppServer.send("GET", "/AtomFeedService/" + WIKI, null, "Authorization", WebAppServer.basic("Administrator", "admin"));
		assertEquals(200, feed.statusCode(), feed.body());
		// The wiki feed must mention the edit made by UpdateWikiPage.
		assertTrue(feed.body().contains("Edited"), feed.body());
	}

	@Test
	void wikiHistoryEntityOfAnUnknownIdIsNotFound() {
		// Called directly on a fresh WikiPage, with no HTTP involved; the unknown id must raise
		// InvalidRequestException.
		InvalidRequestException missing = assertThrows(InvalidRequestException.class, () -> new WikiPage().getWikiHistoryEntity("987654321"));
		assertEquals("Wiki History [987654321] does not exist", missing.getMessage());
	}

	@Test
	void addOrUpdateWikiPageWithoutAParentKeepsTheParentOfAnExistingPage() throws Exception {
		// A separate wiki thing, so these pages do not change the counts asserted on WIKI.
		String wiki = WIKI + "Pages";
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + wiki + "\",\"thingTemplate\":\"Wiki\"}").statusCode());
		String index = result(wiki, "AddWikiPage", "{\"title\":\"Index\"}");
		String valves = result(wiki, "AddWikiPage", "{\"parentWikiPageId\":\"" + index + "\",\"title\":\"Valves\"}");
		// AddOrUpdateWikiPage with only a title matches the existing Valves page and returns its
		// id. It does not create a new root page.
		assertEquals(valves, result(wiki, "AddOrUpdateWikiPage", "{\"title\":\"Valves\",\"content\":\"Valve list\"}"));
		// Valves is still listed under Index, so the update kept its parent even though none was
		// passed.
		JSONArray children = rows(wiki, "GetChildWikiPages", "{\"parentWikiPageId\":\"" + index + "\"}");
		assertEquals(1, children.length());
		assertEquals("Valve list", children.getJSONObject(0).getString("content"));
	}
}
