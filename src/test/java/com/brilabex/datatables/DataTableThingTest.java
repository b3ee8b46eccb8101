/*
 * Checks the DataTable thing template through its REST services: keyed add-or-update, lookup by
 * key, find, filtered and sorted queries, delete, purge and assign. It also covers composite keys
 * and a shape with no primary key. Setup starts the server, registers a keyed shape and a keyless
 * one, and creates the shared table on the keyed shape. VALUES wraps row JSON in an inline
 * id/label/n data shape. createThing, call, rows and ids build the requests and read the results.
 */
package com.brilabex.datatables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataTableThingTest {
	static final String TABLE = "DataTableThingTest_Table";
	/**
	 * %s takes one or more comma-separated row objects. The inline shape marks no field as key,
	 * and the table's own shape decides that.
	 */
	static final String VALUES = "{\"values\":{\"dataShape\":{\"fieldDefinitions\":{\"id\":{\"name\":\"id\",\"baseType\":\"STRING\"},"
			+ "\"label\":{\"name\":\"label\",\"baseType\":\"STRING\"},\"n\":{\"name\":\"n\",\"baseType\":\"NUMBER\"}}},\"rows\":[%s]}}";

	@BeforeAll
	static void createTable() throws Exception {
		WebAppServer.start();
		// id is the primary key, and the ordinal values fix the field order id, label, n.
		assertEquals(200, WebAppServer.admin("PUT", "/DataShapes", "{\"name\":\"DataTableThingTest_Keyed\",\"fieldDefinitions\":{"
				+ "\"id\":{\"name\":\"id\",\"baseType\":\"STRING\",\"aspects\":{\"isPrimaryKey\":true},\"ordinal\":0},"
				+ "\"label\":{\"name\":\"label\",\"baseType\":\"STRING\",\"ordinal\":1},\"n\":{\"name\":\"n\",\"baseType\":\"NUMBER\",\"ordinal\":2}}}").statusCode());
		// Has no key field, and is used only by the refusal test.
		assertEquals(200, WebAppServer.admin("PUT", "/DataShapes", "{\"name\":\"DataTableThingTest_NoKey\",\"fieldDefinitions\":{"
				+ "\"id\":{\"name\":\"id\",\"baseType\":\"STRING\"}}}").statusCode());
		assertEquals(200, createThing(TABLE, "DataTableThingTest_Keyed").statusCode());
	}

	static HttpResponse<String> createThing(String name, String dataShape) throws Exception {
		// The Settings configuration table holds the one DATASHAPENAME value the DataTable needs.
		return WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + name + "\",\"thingTemplate\":\"DataTable\",\"configurationTables\":{\"Settings\":"
				+ "{\"name\":\"Settings\",\"dataShape\":{\"fieldDefinitions\":{\"dataShape\":{\"name\":\"dataShape\",\"baseType\":\"DATASHAPENAME\"}}},"
				+ "\"rows\":[{\"dataShape\":\"" + dataShape + "\"}]}}}");
	}

	static HttpResponse<String> call(String service, String json) throws Exception {
		return WebAppServer.admin("POST", "/Things/" + TABLE + "/Services/" + service, json);
	}

	static JSONArray rows(String service, String json) throws Exception {
		HttpResponse<String> response = call(service, json);
		// The body is the assertion message, so a failing service shows the server's error.
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body()).getJSONArray("rows");
	}

	/**
	 * Joins the id values in row order with no separator. For example, rows a and c give "ac".
	 */
	static String ids(JSONArray rows) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < rows.length(); i++)
			ids.append(rows.getJSONObject(i).getString("id"));
		return ids.toString();
	}

	@Test
	void entriesAreKeyedAddedUpdatedFoundQueriedAndDeleted() throws Exception {
		rows("AddOrUpdateDataTableEntry", String.format(VALUES, "{\"id\":\"a\",\"label\":\"first\",\"n\":1}"));
		// Same key a, so this row replaces the first one. The table ends with 3 rows, not 4, and a
		// holds label updated and n 5.
		rows("AddOrUpdateDataTableEntry", String.format(VALUES, "{\"id\":\"a\",\"label\":\"updated\",\"n\":5}"));
		rows("AddOrUpdateDataTableEntry", String.format(VALUES, "{\"id\":\"b\",\"label\":\"second\",\"n\":2}"));
		rows("AddOrUpdateDataTableEntry", String.format(VALUES, "{\"id\":\"c\",\"label\":\"third\",\"n\":3}"));

		JSONArray all = rows("GetDataTableEntries", "{}");
		assertEquals(3, all.length());
		JSONObject a = rows("GetDataTableEntryByKey", "{\"key\":\"a\"}").getJSONObject(0);
		assertEquals("updated", a.getString("label"));
		assertEquals(5.0, a.getDouble("n"));
		// Find matches on the given row's values; label "second" selects only b.
		assertEquals("b", ids(rows("FindDataTableEntries", String.format(VALUES, "{\"label\":\"second\"}"))));
		// GT 2.5 keeps a (n=5) and c (n=3) and drops b (n=2). Sorting by n descending puts a
		// first, giving "ac".
		assertEquals("ac", ids(rows("QueryDataTableEntries", "{\"query\":{\"filters\":{\"type\":\"range\",\"filterType\":\"GT\",\"fieldName\":\"n\",\"value\":2.5},"
				+ "\"sorts\":[{\"fieldName\":\"n\",\"isAscending\":false}]}}")));
		// maxItems holds when a filter is given without sorts
		assertEquals(1, rows("QueryDataTableEntries", "{\"maxItems\":1,\"query\":{\"filters\":{\"type\":\"range\",\"filterType\":\"GT\",\"fieldName\":\"n\",\"value\":2.5}}}").length());

		// a row without its primary key is refused, and an unknown key is not found
		HttpResponse<String> noKey = call("AddOrUpdateDataTableEntry", String.format(VALUES, "{\"label\":\"nokey\",\"n\":9}"));
		// A row without an id is refused with 406. An unknown key on lookup gives 404.
		assertEquals(406, noKey.statusCode());
		assertEquals(404, call("GetDataTableEntryByKey", "{\"key\":\"zz\"}").statusCode());

		// Deletes a by key, then deletes by matching label "second", which removes b and leaves
		// only c.
		assertEquals(200, call("DeleteDataTableEntry", String.format(VALUES, "{\"id\":\"a\"}")).statusCode());
		assertEquals(200, call("DeleteDataTableEntries", String.format(VALUES, "{\"label\":\"second\"}")).statusCode());
		assertEquals("c", ids(rows("GetDataTableEntries", "{}")));
		assertEquals(200, call("PurgeDataTableEntries", "{}").statusCode());
		assertEquals(0, rows("GetDataTableEntries", "{}").length());
	}

	@Test
	void rowsWhoseKeyValuesRunTogetherTheSameStayApart() throws Exception {
		// Both id and label are key fields. Joined as plain text, (1, 11) and (11, 1) both read
		// "111", yet the table must keep them as two rows.
		assertEquals(200, WebAppServer.admin("PUT", "/DataShapes", "{\"name\":\"DataTableThingTest_TwoKeys\",\"fieldDefinitions\":{"
				+ "\"id\":{\"name\":\"id\",\"baseType\":\"STRING\",\"aspects\":{\"isPrimaryKey\":true},\"ordinal\":0},"
				+ "\"label\":{\"name\":\"label\",\"baseType\":\"STRING\",\"aspects\":{\"isPrimaryKey\":true},\"ordinal\":1}}}").statusCode());
		assertEquals(200, createThing("DataTableThingTest_TwoKeysTable", "DataTableThingTest_TwoKeys").statusCode());
		String services = "/Things/DataTableThingTest_TwoKeysTable/Services/";
		assertEquals(200, WebAppServer.admin("POST", services + "AddOrUpdateDataTableEntry", String.format(VALUES, "{\"id\":\"1\",\"label\":\"11\"}")).statusCode());
		assertEquals(200, WebAppServer.admin("POST", services + "AddOrUpdateDataTableEntry", String.format(VALUES, "{\"id\":\"11\",\"label\":\"1\"}")).statusCode());
		HttpResponse<String> entries = WebAppServer.admin("POST", services + "QueryDataTableEntries", "{\"query\":{\"sorts\":[{\"fieldName\":\"id\",\"isAscending\":true}]}}");
		// Sorted by id, the rows are "1" then "11", which join to "111". If one row had
		// overwritten the other, the result would be "1" or "11".
		assertEquals("111", ids(new JSONObject(entries.body()).getJSONArray("rows")));
	}

	@Test
	void aDataShapeWithoutPrimaryKeyIsRefused() throws Exception {
		HttpResponse<String> response = createThing("DataTableThingTest_NoKeyTable", "DataTableThingTest_NoKey");
		// Any status of 400 or above counts as refusal, as long as the body names the missing
		// primary key.
		assertTrue(response.statusCode() >= 400 && response.body().contains("does not have a primary key"), response.body());
	}

	@Test
	void assignReplacesTheEntriesWithTheGivenRows() throws Exception {
		assertEquals(200, createThing("DataTableThingTest_Assigned", "DataTableThingTest_Keyed").statusCode());
		String services = "/Things/DataTableThingTest_Assigned/Services/";
		assertEquals(200, WebAppServer.admin("POST", services + "AddOrUpdateDataTableEntry", String.format(VALUES, "{\"id\":\"old\",\"n\":1}")).statusCode());
		// Assign replaces the whole table, so "old" is gone and only a and b remain, read back in
		// id order as "ab".
		assertEquals(200, WebAppServer.admin("POST", services + "AssignDataTableEntries", String.format(VALUES, "{\"id\":\"a\",\"n\":2},{\"id\":\"b\",\"n\":3}")).statusCode());
		HttpResponse<String> entries = WebAppServer.admin("POST", services + "QueryDataTableEntries", "{\"query\":{\"sorts\":[{\"fieldName\":\"id\",\"isAscending\":true}]}}");
		assertEquals("ab", ids(new JSONObject(entries.body()).getJSONArray("rows")));
	}
}
