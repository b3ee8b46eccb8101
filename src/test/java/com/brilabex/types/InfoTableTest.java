/*
 * Exercises InfoTable row operations and its serialized forms. The row operations are prioritised
 * sorting, filtering, and find and delete by matching values. The serialized forms are binary,
 * JSON and XML, and their round trips must keep fields and typed values. people() builds a fresh
 * four-row table for each caller, and names() flattens any table's name column into one
 * comma-joined string, so row order can be asserted in a single comparison.
 */
package com.brilabex.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.webservices.serialization.InfoTableXMLConverter;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

public class InfoTableTest {

	private static InfoTable people() {
		InfoTable t = new InfoTable();
		t.addField(new FieldDefinition("name", BaseTypes.STRING));
		t.addField(new FieldDefinition("age", BaseTypes.NUMBER));
		String[] names = { "carol", "Bob", "alice", "dave" };
		// Ages pair up as 30, 25, 30, 25, so sorting by age alone leaves ties that the name sorter
		// must break.
		double[] ages = { 30, 25, 30, 25 };
		for (int i = 0; i < names.length; i++) {
			ValueCollection row = new ValueCollection();
			row.put("name", new StringPrimitive(names[i]));
			row.put("age", new NumberPrimitive(ages[i]));
			t.addRow(row);
		}
		return t;
	}

	/**
	 * Appends each row's name in row order with a comma before all but the first, giving for
	 * example "carol,Bob"; an empty table gives "".
	 */
	private static String names(InfoTable t) {
		StringBuilder names = new StringBuilder();
		for (ValueCollection row : t.getRows())
			names.append(names.length() > 0 ? "," : "").append(row.getValue("name"));
		return names.toString();
	}

	@Test
	public void sortsByPrioritisedFieldsAndFiltersFindsDeletesByValues() throws Exception {
		InfoTable t = people();
		SortCollection sorts = new SortCollection();
		// Sorters apply in the order added. Age descending puts carol and alice (30) ahead of Bob
		// and dave (25), and the name sorter then orders each tie, giving alice,carol,Bob,dave.
		sorts.addSort(new GenericSorter("age", false));
		sorts.addSort(new GenericSorter("name", true, false));
		InfoTable sorted = t.sortRowsToNewTable(sorts);
		assertEquals("alice,carol,Bob,dave", names(sorted));
		// sortRowsToNewTable returns a new table and leaves the source rows in insertion order.
		assertEquals("carol,Bob,alice,dave", names(t));

		ValueCollection match = new ValueCollection();
		match.put("age", new NumberPrimitive(25d));
		assertEquals("Bob,dave", names(t.filterRowsToNewTable(new com.brilabex.types.data.filters.RangeFilter("age", 0, 25d))));
		// find returns the first matching row in table order, so Bob wins over dave.
		assertEquals("Bob", t.find(match).getValue("name"));
		// delete removes every row matching the values and returns how many it removed, here the
		// two 25-year-olds.
		assertEquals(2, t.delete(match));
		assertEquals("carol,alice", names(t));
		// filter works in place and keeps only matching rows. After the delete, carol and alice
		// are both 30 and neither matches age 25, so the table ends empty.
		t.filter(match);
		assertEquals(0, t.getRowCount());
		// find on an empty table returns null rather than throwing.
		assertNull(t.find(match));
	}

	@Test
	public void binaryJSONAndXMLRoundTripKeepFieldsAndTypedValues() throws Exception {
		// Declares one field for each of nine base types. The row values stress the formats:
		// markup characters and quotes in the string, a negative integer, and blob bytes 0 and -1.
		InfoTable t = new InfoTable();
		t.addField(new FieldDefinition("s", BaseTypes.STRING));
		t.addField(new FieldDefinition("n", BaseTypes.NUMBER));
		t.addField(new FieldDefinition("i", BaseTypes.INTEGER));
		t.addField(new FieldDefinition("b", BaseTypes.BOOLEAN));
		t.addField(new FieldDefinition("d", BaseTypes.DATETIME));
		t.addField(new FieldDefinition("l", BaseTypes.LOCATION));
		t.addField(new FieldDefinition("t", BaseTypes.TAGS));
		t.addField(new FieldDefinition("j", BaseTypes.JSON));
		t.addField(new FieldDefinition("x", BaseTypes.BLOB));
		ValueCollection row = new ValueCollection();
		DateTime when = new DateTime(1500000000000L);
		row.put("s", new StringPrimitive("<a & \"b\">"));
		row.put("n", new NumberPrimitive(12.5));
		row.put("i", new IntegerPrimitive(-7));
		row.put("b", new BooleanPrimitive(true));
		row.put("d", new DatetimePrimitive(when));
		// The Location constructor takes longitude first, as the later asserts of latitude 47.25
		// and longitude 8.5 show.
		row.put("l", new LocationPrimitive(new Location(8.5, 47.25, 400d)));
		row.put("t", new TagCollectionPrimitive(TagCollection.fromString("Colors:Red;Sizes:Large")));
		row.put("j", new JSONPrimitive(new JSONObject("{\"k\":[1,2]}")));
		row.put("x", new BlobPrimitive(new byte[] { 0, -1, 42 }));
		t.addRow(row);

		InfoTable fromBinary = InfoTable.fromBinary(t.toByteArray());
		// The JSON is printed and parsed again, so the copy is rebuilt from text alone.
		InfoTable fromJSON = InfoTable.fromJSON(new JSONObject(t.toJSON().toString()));
		Document doc = new InfoTableXMLConverter().toDocument(t, null);
		// The XML document is serialized to a string and reparsed before fromXML reads its root
		// element, so the copy depends on the text form.
		InfoTable fromXML = InfoTable.fromXML(XMLUtilities.createDocument(XMLUtilities.outputXMLDoc(doc)).getDocumentElement());

		for (InfoTable copy : new InfoTable[] { fromBinary, fromJSON, fromXML }) {
			// Every copy must keep all nine fields and the LOCATION base type, not just the
			// values.
			assertEquals(9, copy.getFieldCount());
			assertEquals(BaseTypes.LOCATION, copy.getField("l").getBaseType());
			ValueCollection r = copy.getRow(0);
			assertEquals("<a & \"b\">", r.getValue("s"));
			assertEquals(12.5, r.getValue("n"));
			assertEquals(-7, r.getValue("i"));
			assertEquals(true, r.getValue("b"));
			assertEquals(when.getMillis(), ((DateTime) r.getValue("d")).getMillis());
			Location l = (Location) r.getValue("l");
			assertEquals(47.25, l.getLatitude());
			assertEquals(8.5, l.getLongitude());
			// Spaces are stripped before comparing, so the tag text may differ in spacing between
			// formats.
			assertEquals("Colors:Red;Sizes:Large", r.getValue("t").toString().replace(" ", ""));
			assertEquals(2, ((JSONObject) r.getValue("j")).getJSONArray("k").getInt(1));
			assertArrayEquals(new byte[] { 0, -1, 42 }, (byte[]) r.getValue("x"));
		}
	}

	@Test
	public void findsByVariantValueAndSortsByTimespan() throws Exception {
		InfoTable t = new InfoTable();
		t.addField(new FieldDefinition("v", BaseTypes.VARIANT));
		t.addField(new FieldDefinition("span", BaseTypes.TIMESPAN));
		for (long start : new long[] { 1000L, 2000L }) {
			ValueCollection row = new ValueCollection();
			row.put("v", new com.brilabex.types.primitives.VariantPrimitive(new StringPrimitive("at" + start)));
			// Each span starts at its loop value in milliseconds, with no end and the default
			// period.
			row.put("span", new com.brilabex.types.primitives.TimespanPrimitive(new com.brilabex.types.primitives.structs.Timespan(new DateTime(start), null, com.brilabex.types.primitives.structs.Timespan.DEFAULT_PERIOD)));
			t.addRow(row);
		}
		ValueCollection match = new ValueCollection();
		// find matches the variant by its wrapped string value "at2000", not by primitive
		// identity.
		match.put("v", new com.brilabex.types.primitives.VariantPrimitive(new StringPrimitive("at2000")));
		assertEquals(2000L, ((com.brilabex.types.primitives.structs.Timespan) t.find(match).getValue("span")).getStart().getMillis());

		SortCollection sorts = new SortCollection();
		// An ascending sort on the timespan field puts the span starting at 1000 ms first.
		sorts.addSort(new GenericSorter("span", true));
		assertEquals(1000L, ((com.brilabex.types.primitives.structs.Timespan) t.sortRowsToNewTable(sorts).getRow(0).getValue("span")).getStart().getMillis());
	}
}
