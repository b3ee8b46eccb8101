package com.brilabex.dsl;

import static com.brilabex.things.RuntimeThings.number;
import static com.brilabex.things.RuntimeThings.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;
import com.brilabex.things.RuntimeThings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** JavaScript services reach other things, resources, the logger and data shapes; CheckScript reports syntax errors. */
class ScriptTest {
	static final String CALLER = "ScriptTestCaller", CALLEE = "ScriptTestCallee";

	@Test
	void aScriptUsesOtherThingsResourcesAndDataShapes() throws Exception {
		WebAppServer.start();
		new RuntimeThings().numbers("total").service("Twice", "NUMBER", "var result = x * 2;", "x", "NUMBER").create(CALLEE, "GenericThing");
		new RuntimeThings().service("Run", "INFOTABLE", "var twice = Things['" + CALLEE + "'].Twice({x: 21});"
				+ "Things['" + CALLEE + "'].total = twice + 1;"
				+ "var table = Resources['InfoTableFunctions'].CreateInfoTableFromDataShape({infoTableName: 't', dataShapeName: 'GenericResult'});"
				+ "table.AddRow({status: true, message: 'total ' + Things['" + CALLEE + "'].total});"
				+ "table.AddRow({status: false, message: 'other'});"
				+ "logger.info('ScriptTest rows ' + table.rows.length);"
				+ "var result = Resources['InfoTableFunctions'].EQFilter({t: table, fieldName: 'status', value: true});").create(CALLER, "GenericThing");

		JSONArray result = rows("/Things/" + CALLER + "/Services/Run", null);
		assertEquals(1, result.length());
		assertEquals("total 43", result.getJSONObject(0).getString("message"));
		assertEquals(43.0, number(CALLEE, "total"));

		JSONObject broken = rows("/Resources/ScriptServices/Services/CheckScript", new JSONObject().put("script", "var x = ;")).getJSONObject(0);
		assertEquals(false, broken.getBoolean("status"));
		assertTrue(broken.getString("message").contains("syntax error"));
		assertEquals(true, rows("/Resources/ScriptServices/Services/CheckScript", new JSONObject().put("script", "var x = 1;")).getJSONObject(0).getBoolean("status"));
	}
}
