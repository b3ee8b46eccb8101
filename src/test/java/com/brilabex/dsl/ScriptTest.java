/*
 * Runs JavaScript services on things created through RuntimeThings on the running test server and
 * checks their results over REST. One script calls a service on another thing and sets that
 * thing's property. It also builds and filters a table from the GenericResult data shape and
 * writes to the logger. Another script returns a JSON cell holding a date and a null array
 * element. A third relies on the value of the last expression, on a table with a single cell, and
 * on walking its own thing. CheckScript is tried on a broken script and on a valid one.
 */
package com.brilabex.dsl;

import static com.brilabex.things.RuntimeThings.number;
import static com.brilabex.things.RuntimeThings.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;
import com.brilabex.things.RuntimeThings;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** JavaScript services reach other things, resources, the logger and data shapes; CheckScript reports syntax errors. */
class ScriptTest {
	/**
	 * Names of the calling thing and of the thing whose Twice service and total property it uses.
	 */
	static final String CALLER = "ScriptTestCaller", CALLEE = "ScriptTestCallee";

	@Test
	void aScriptUsesOtherThingsResourcesAndDataShapes() throws Exception {
		WebAppServer.start();
		// The callee doubles x. The caller gets 42 from Twice({x: 21}), stores 43 in total and
		// writes it into the first row's message.
		new RuntimeThings().numbers("total").service("Twice", "NUMBER", "var result = x * 2;", "x", "NUMBER").create(CALLEE, "GenericThing");
		new RuntimeThings().service("Run", "INFOTABLE", "var twice = Things['" + CALLEE + "'].Twice({x: 21});"
				+ "Things['" + CALLEE + "'].total = twice + 1;"
				+ "var table = Resources['InfoTableFunctions'].CreateInfoTableFromDataShape({infoTableName: 't', dataShapeName: 'GenericResult'});"
				+ "table.AddRow({status: true, message: 'total ' + Things['" + CALLEE + "'].total});"
				+ "table.AddRow({status: false, message: 'other'});"
				+ "logger.info('ScriptTest rows ' + table.rows.length);"
				+ "var result = Resources['InfoTableFunctions'].EQFilter({t: table, fieldName: 'status', value: true});").create(CALLER, "GenericThing");

		JSONArray result = rows("/Things/" + CALLER + "/Services/Run", null);
		// Only the row with status true passes EQFilter, so one row remains and it reads "total
		// 43".
		assertEquals(1, result.length());
		assertEquals("total 43", result.getJSONObject(0).getString("message"));
		assertEquals(43.0, number(CALLEE, "total"));

		// "var x = ;" has no expression after "=", so CheckScript answers with status false and a
		// message mentioning a syntax error.
		JSONObject broken = rows("/Resources/ScriptServices/Services/CheckScript", new JSONObject().put("script", "var x = ;")).getJSONObject(0);
		assertEquals(false, broken.getBoolean("status"));
		assertTrue(broken.getString("message").contains("syntax error"));
		assertEquals(true, rows("/Resources/ScriptServices/Services/CheckScript", new JSONObject().put("script", "var x = 1;")).getJSONObject(0).getBoolean("status"));
	}

	@Test
	void aJSONValueWithADateAndANullArrayElementIsWrittenOut() throws Exception {
		WebAppServer.start();
		new RuntimeThings().service("Json", "INFOTABLE", "var t = Resources['InfoTableFunctions'].CreateInfoTable({infoTableName: 't'});"
				+ "t.AddField({name: 'doc', baseType: 'JSON'});"
				+ "t.AddRow({doc: {when: new Date(1500000000000), list: [1, null]}});"
				+ "var result = t;").create("ScriptTestJson", "GenericThing");

		JSONObject doc = rows("/Things/ScriptTestJson/Services/Json", null).getJSONObject(0).getJSONObject("doc");
		// The Date made from 1500000000000 milliseconds is written as a date string that parses
		// back to the same instant.
		assertEquals(1500000000000L, new DateTime(doc.getString("when")).getMillis());
		assertEquals(2, doc.getJSONArray("list").length());
		// The null element keeps its place: the list still has two entries and the second one is
		// JSON null.
		assertTrue(doc.getJSONArray("list").isNull(1));
	}

	@Test
	void aScriptReturnsItsLastValueOrATablesCellAndWalksItsThing() throws Exception {
		WebAppServer.start();
		assertEquals(200, WebAppServer.admin("PUT", "/DataShapes", "{\"name\":\"ScriptTestCount\",\"fieldDefinitions\":{\"count\":{\"name\":\"count\",\"baseType\":\"NUMBER\"}}}").statusCode());
		new RuntimeThings().service("Last", "NUMBER", "x * 2;", "x", "NUMBER")
				.service("Count", "NUMBER", "var table = Resources['InfoTableFunctions'].CreateInfoTableFromDataShape({infoTableName: 't', dataShapeName: 'ScriptTestCount'});"
						+ "table.AddRow({count: 5}); var result = table;")
				.service("Walk", "NUMBER", "var n = 0; for (var key in me) n++; var result = n;").create("ScriptTestValues", "GenericThing");

		// "x * 2;" never assigns result, yet for x = 21 the service returns 42.
		assertEquals(42.0, rows("/Things/ScriptTestValues/Services/Last", new JSONObject().put("x", 21)).getJSONObject(0).getDouble("result"));
		// Count is declared NUMBER but returns a table, and the 5 in that table's single cell
		// comes back as the result.
		assertEquals(5.0, rows("/Things/ScriptTestValues/Services/Count", null).getJSONObject(0).getDouble("result"));
		// Walk's count is not asserted; the test only makes the call.
		rows("/Things/ScriptTestValues/Services/Walk", null);
	}
}
