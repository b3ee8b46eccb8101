/*
 * Checks tag vocabularies and the searcher services through the admin HTTP interface of the shared
 * test server. One test creates fixed and dynamic model tag vocabularies and a data tag
 * vocabulary, then checks which tags a new thing may carry. The other tags a thing and looks it up
 * by name pattern, description word and tag. Results are reduced to a list of names, each followed
 * by a semicolon, so each expectation is a single string compare and an empty string means no
 * match.
 */
package com.brilabex.resources.queries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.testing.WebAppServer;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Searcher services and the model/data tag vocabularies whose terms tag the things searched. */
class SearcherTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * Sends an admin request and fails the test with the path and body unless the status is 200.
	 */
	private static HttpResponse<String> admin(String method, String path, String json) throws Exception {
		HttpResponse<String> response = WebAppServer.admin(method, path, json);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response;
	}

	/** The names in a result table, or in the named inner table of its first row. */
	private static String names(HttpResponse<String> response, String innerTable) {
		// The whole body is a table; when innerTable is given, the names come from the table
		// nested in its first row, as the search results are read below.
		JSONObject table = new JSONObject(response.body());
		if (innerTable != null)
			table = table.getJSONArray("rows").getJSONObject(0).getJSONObject(innerTable);
		StringBuilder names = new StringBuilder();
		JSONArray rows = table.getJSONArray("rows");
		for (int i = 0; i < rows.length(); i++)
			names.append(rows.getJSONObject(i).getString("name")).append(';');
		return names.toString();
	}

	/**
	 * Posts to a Searcher service and returns the names of its result, taken from innerTable when
	 * that is not null.
	 */
	private static String search(String service, String json, String innerTable) throws Exception {
		return names(admin("POST", "/Resources/Searcher/Services/" + service, json), innerTable);
	}

	@Test
	void vocabulariesHoldTheTermsThatThingsAreTaggedWith() throws Exception {
		admin("POST", "/Resources/EntityServices/Services/CreateModelTagVocabulary", "{\"name\":\"SearcherTestFixed\",\"description\":\"\",\"dynamic\":false}");
		admin("POST", "/Resources/EntityServices/Services/CreateModelTagVocabulary", "{\"name\":\"SearcherTestOpen\",\"description\":\"\",\"dynamic\":true}");
		admin("POST", "/ModelTags/SearcherTestFixed/Services/AddVocabularyTerm", "{\"term\":\"Pump\"}");
		assertEquals("Pump;", names(admin("POST", "/ModelTags/SearcherTestFixed/Services/GetVocabularyTerms", null), null));

		admin("POST", "/Resources/EntityServices/Services/CreateDataTagVocabulary", "{\"name\":\"SearcherTestData\",\"description\":\"\",\"dynamic\":false}");
		admin("POST", "/DataTags/SearcherTestData/Services/AddVocabularyTerm", "{\"term\":\"Hot\"}");
		assertEquals("Hot;", names(admin("POST", "/DataTags/SearcherTestData/Services/GetVocabularyTerms", null), null));

		// a fixed vocabulary refuses an unknown term, a dynamic one takes it in; a data tag
		// vocabulary is no model tag vocabulary
		assertEquals(500, WebAppServer.admin("PUT", "/Things", "{\"name\":\"SearcherTestRefused\",\"thingTemplate\":\"GenericThing\","
				+ "\"tags\":[{\"vocabulary\":\"SearcherTestFixed\",\"vocabularyTerm\":\"Valve\"}]}").statusCode());
		assertEquals(500, WebAppServer.admin("PUT", "/Things", "{\"name\":\"SearcherTestRefused\",\"thingTemplate\":\"GenericThing\","
				+ "\"tags\":[{\"vocabulary\":\"SearcherTestData\",\"vocabularyTerm\":\"Hot\"}]}").statusCode());
		// The dynamic vocabulary does not hold Fresh yet, so creating this thing must add the
		// term, as the term list read next shows.
		admin("PUT", "/Things", "{\"name\":\"SearcherTestOpenThing\",\"thingTemplate\":\"GenericThing\","
				+ "\"tags\":[{\"vocabulary\":\"SearcherTestOpen\",\"vocabularyTerm\":\"Fresh\"}]}");
		assertEquals("Fresh;", names(admin("POST", "/ModelTags/SearcherTestOpen/Services/GetVocabularyTerms", null), null));
	}

	@Test
	void searchesFindThingsByNameDescriptionAndModelTags() throws Exception {
		admin("POST", "/Resources/EntityServices/Services/CreateModelTagVocabulary", "{\"name\":\"SearcherTestKinds\",\"description\":\"\",\"dynamic\":false}");
		admin("POST", "/ModelTags/SearcherTestKinds/Services/AddVocabularyTerm", "{\"term\":\"Motor\"}");
		admin("POST", "/ModelTags/SearcherTestKinds/Services/AddVocabularyTerm", "{\"term\":\"Gauge\"}");
		// Searches for the word in this description are expected to find only this thing.
		admin("PUT", "/Things", "{\"name\":\"SearcherTestMotor\",\"description\":\"drives the qqzconveyor belt\",\"thingTemplate\":\"GenericThing\","
				+ "\"tags\":[{\"vocabulary\":\"SearcherTestKinds\",\"vocabularyTerm\":\"Motor\"}]}");
		// A second thing, untagged and with an empty description, which none of the searches below
		// may return.
		admin("PUT", "/Things", "{\"name\":\"SearcherTestOther\",\"description\":\"\",\"thingTemplate\":\"GenericThing\"}");

		// A trailing * matches names by prefix.
		assertEquals("SearcherTestMotor;", search("SearchThings", "{\"searchExpression\":\"SearcherTestMot*\"}", "thingResults"));
		assertEquals("SearcherTestMotor;", search("SearchThings", "{\"searchExpression\":\"qqzconveyor\"}", "thingResults"));
		// A tag filter names the vocabulary and the term separated by a colon.
		assertEquals("SearcherTestMotor;", search("SearchThings", "{\"modelTags\":\"SearcherTestKinds:Motor\"}", "thingResults"));
		// Gauge is in the vocabulary but no thing carries it, so the result is empty.
		assertEquals("", search("SearchThings", "{\"modelTags\":\"SearcherTestKinds:Gauge\"}", "thingResults"));
		assertEquals("SearcherTestMotor;", search("SearchAll", "{\"searchExpression\":\"qqzconveyor\"}", "commonResults"));
		// SearchAll's common results also list vocabulary terms: searching for Gauge returns the
		// term itself.
		assertEquals("Gauge;", search("SearchAll", "{\"searchExpression\":\"Gauge\"}", "commonResults"));
		assertEquals("SearcherTestMotor;", search("SpotlightSearch", "{\"tags\":\"SearcherTestKinds:Motor\"}", null));
		assertEquals("SearcherTestMotor;", search("SpotlightSearch", "{\"searchExpression\":\"qqzconveyor\"}", null));
		// Restricting types to Mashup excludes the thing, so the same expression now finds
		// nothing.
		assertEquals("", search("SpotlightSearch", "{\"searchExpression\":\"qqzconveyor\",\"types\":{\"items\":[\"Mashup\"]}}", null));
	}
}
