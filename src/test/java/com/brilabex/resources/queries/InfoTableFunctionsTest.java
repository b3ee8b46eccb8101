/*
 * Calls InfoTableFunctions services directly on in-memory InfoTables, without a server. table
 * builds a three-row name/age fixture: Alpha 9, beta 20 and Gamma 40. names joins the name column
 * with commas, so results compare as one string.
 */
package com.brilabex.resources.queries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.junit.jupiter.api.Test;

public class InfoTableFunctionsTest {

	/**
	 * Builds a new table on every call, so each test starts from the same unchanged rows.
	 */
	private static InfoTable table() throws Exception {
		InfoTable t = new InfoTable();
		t.addField(new FieldDefinition("name", BaseTypes.STRING));
		t.addField(new FieldDefinition("age", BaseTypes.NUMBER));
		String[] names = { "Alpha", "beta", "Gamma" };
		double[] ages = { 9, 20, 40 };
		for (int i = 0; i < names.length; i++) {
			ValueCollection row = new ValueCollection();
			row.put("name", new StringPrimitive(names[i]));
			row.put("age", new NumberPrimitive(ages[i]));
			t.addRow(row);
		}
		return t;
	}

	private static String names(InfoTable t) {
		StringBuilder names = new StringBuilder();
		for (ValueCollection row : t.getRows())
			names.append(names.length() > 0 ? "," : "").append(row.getValue("name"));
		return names.toString();
	}

	@Test
	public void filterServicesParseTheirStringArgumentsAndCheckTheField() throws Exception {
		InfoTableFunctions functions = new InfoTableFunctions();
		// semicolon separated set of values
		assertEquals("Alpha,Gamma", names(functions.SetFilter(table(), "name", "Alpha;Gamma;", true)));
		// bounds arrive as strings and compare as numbers on a NUMBER field (as text "9" and "20" would fall outside "5".."25")
		assertEquals("Alpha,beta", names(functions.BetweenFilter(table(), "age", "5", "25", true)));
		// An unknown field name is rejected with this exact message rather than giving an empty
		// result.
		Exception ex = assertThrows(Exception.class, () -> functions.SetFilter(table(), "nope", "a", true));
		assertEquals("Invalid Field Name In Filter: nope", ex.getMessage());
	}

	@Test
	public void deriveFieldsLeavesTheSourceRowsAsTheyWere() throws Exception {
		InfoTable t = table();
		// twice is computed as age*2. Row 1 is beta, age 20, so it gets 40.0.
		InfoTable derived = new InfoTableFunctions().DeriveFields(t, "twice", "NUMBER", "age*2");
		assertEquals(40.0, derived.getRow(1).getValue("twice"));
		// The source table's row gains no twice column, so DeriveFields works on other rows than
		// t's.
		assertFalse(t.getRow(1).containsKey("twice"));
	}

	@Test
	public void interpolateGivesAnEmptyTableWhenNoSourceRowIsInRange() throws Exception {
		InfoTable t = new InfoTable();
		t.addField(new FieldDefinition("time", BaseTypes.DATETIME));
		t.addField(new FieldDefinition("v", BaseTypes.NUMBER));
		// The range runs from 10000 to 20000 milliseconds.
		org.joda.time.DateTime start = new org.joda.time.DateTime(10000L);
		org.joda.time.DateTime end = new org.joda.time.DateTime(20000L);
		InfoTableFunctions functions = new InfoTableFunctions();
		// An empty source gives an empty result, not an exception.
		assertEquals(0, functions.Interpolate(t, "time", "v", "ROWCOUNT", 2d, "LAST", start, end, true).getRowCount());
		// every source row stamped before the range start
		ValueCollection row = new ValueCollection();
		row.put("time", new com.brilabex.types.primitives.DatetimePrimitive(new org.joda.time.DateTime(5000L)));
		row.put("v", new NumberPrimitive(1d));
		t.addRow(row);
		// The single row at 5000 lies before the range start of 10000, so nothing is interpolated.
		assertEquals(0, functions.Interpolate(t, "time", "v", "ROWCOUNT", 2d, "LAST", start, end, true).getRowCount());
	}
}
