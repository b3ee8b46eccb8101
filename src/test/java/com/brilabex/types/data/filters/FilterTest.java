/*
 * Checks each IFilter kind on a three-row table, each kind's inverted form, AND collections, and
 * FilterParser and Query building the same filters from JSON. table() builds a fresh table on
 * every call, so filter() and parse() never see rows changed elsewhere. names() reduces a result
 * to comma-joined names in row order.
 */
package com.brilabex.types.data.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class FilterTest {

	private static InfoTable table() throws Exception {
		InfoTable t = new InfoTable();
		t.addField(new FieldDefinition("name", BaseTypes.STRING));
		t.addField(new FieldDefinition("age", BaseTypes.NUMBER));
		t.addField(new FieldDefinition("tags", BaseTypes.TAGS));
		t.addField(new FieldDefinition("location", BaseTypes.LOCATION));
		t.addField(new FieldDefinition("note", BaseTypes.STRING));
		// Alpha (30, Red, at the origin) and Gamma (40, Red and Large, 0.01 degrees off) sit near
		// the origin. beta (20, Blue, ten degrees away) has no note.
		addRow(t, "Alpha", 30, "Colors:Red", new Location(0d, 0d), "first");
		addRow(t, "beta", 20, "Colors:Blue", new Location(10d, 10d), null);
		addRow(t, "Gamma", 40, "Colors:Red;Sizes:Large", new Location(0.01d, 0.01d), "third");
		return t;
	}

	private static void addRow(InfoTable t, String name, double age, String tags, Location location, String note) throws Exception {
		ValueCollection row = new ValueCollection();
		row.put("name", new StringPrimitive(name));
		row.put("age", new NumberPrimitive(age));
		row.put("tags", new TagCollectionPrimitive(TagCollection.fromString(tags)));
		row.put("location", new LocationPrimitive(location));
		// A null note skips the put, so beta's note field is absent rather than set.
		// MissingValueFilter relies on that absence.
		if (note != null)
			row.put("note", new StringPrimitive(note));
		t.addRow(row);
	}

	private static String names(InfoTable t) {
		StringBuilder names = new StringBuilder();
		for (ValueCollection row : t.getRows())
			names.append(names.length() > 0 ? "," : "").append(row.getValue("name"));
		return names.toString();
	}

	/**
	 * Filters a newly built table, so one assertion's filter cannot affect the next.
	 */
	private static String filter(IFilter filter) throws Exception {
		return names(table().filterRowsToNewTable(filter));
	}

	@Test
	public void eachFilterKindSelectsItsRowsAndInvertsWhenExclusive() throws Exception {
		assertEquals("Alpha,Gamma", filter(new RangeFilter("age", RangeFilter.getMode("GE"), 30d)));
		assertEquals("beta", filter(new RangeFilter("age", RangeFilter.LESSTHAN, 30d)));
		// With the flag true, SetFilter keeps rows whose age is in {20, 30}. With false it keeps
		// the rest, only Gamma.
		assertEquals("Alpha,beta", filter(new SetFilter("age", new ArrayList<Object>(Arrays.asList(20d, 30d)), true)));
		assertEquals("Gamma", filter(new SetFilter("age", new ArrayList<Object>(Arrays.asList(20d, 30d)), false)));
		assertEquals("Alpha,Gamma", filter(new TagFilter("tags", TagCollection.fromString("Colors:Red"), true)));
		assertEquals("beta", filter(new TagFilter("tags", TagCollection.fromString("Colors:Red"), false)));
		// wildcard mask over the whole value, case kept unless told otherwise
		assertEquals("Alpha", filter(new LikeFilter("name", "A*a", true, true)));
		assertEquals("Gamma", filter(new LikeFilter("name", "g?mm*", true, true, false)));
		assertEquals("", filter(new LikeFilter("name", "g?mm*", true, true)));
		// The fourth argument false inverts the match, keeping the rows that the mask rejects.
		assertEquals("beta,Gamma", filter(new LikeFilter("name", "A*a", true, false)));
		// not "like": a regular expression, where "." and "*" are not wildcards
		assertEquals("beta", filter(new LikeFilter("name", "b.t[a-z]", false, true)));
		// Both bounds are inclusive, so ages 20 and 30 are kept and 40 is dropped.
		assertEquals("Alpha,beta", filter(new BetweenFilter("age", 20d, 30d, true)));
		assertEquals("Gamma", filter(new BetweenFilter("age", 20d, 30d, false)));
		assertEquals("beta", filter(new MissingValueFilter("note", true)));
		assertEquals("Alpha,Gamma", filter(new MissingValueFilter("note", false)));
		// Alpha at the center and Gamma 0.01 degrees away fall within distance 5 in unit "K",
		// while beta ten degrees away does not.
		assertEquals("Alpha,Gamma", filter(new NearFilter("location", new Location(0d, 0d), 5d, "K", true)));
		assertEquals("beta", filter(new NearFilter("location", new Location(0d, 0d), 5d, "K", false)));
		// a field the table does not have rejects every row
		assertEquals("", filter(new LikeFilter("missing", "*", true, true)));
	}

	@Test
	public void andPassesOnlyWhatAllPassAndEmptyAndPassesAll() throws Exception {
		// Age above 25 keeps Alpha and Gamma and the "A*" mask keeps only Alpha, so the AND leaves
		// Alpha.
		AndFilterCollection and = new AndFilterCollection();
		and.addFilter(new RangeFilter("age", RangeFilter.GREATERTHAN, 25d));
		and.addFilter(new LikeFilter("name", "A*", true, true));
		assertEquals("Alpha", filter(and));
		// An AND with no filters passes every row.
		assertEquals("Alpha,beta,Gamma", filter(new AndFilterCollection()));
	}

	@Test
	public void queryParsesJSONFiltersAndSorts() throws Exception {
		// The range filter with age GT "25" (text) keeps Alpha and Gamma. The set holds all three
		// names, and the case-insensitive "*A" matches every name ending in a. Sorting by age
		// descending then gives Gamma (40) before Alpha (30).
		JSONObject json = new JSONObject("{filters:{type:'and', filters:["
				+ "{type:'range', fieldName:'age', filterType:'GT', value:'25'},"
				+ "{type:'set', fieldName:'name', values:['Gamma','Alpha','beta'], inclusive:true},"
				+ "{type:'like', fieldName:'name', value:'*A', caseSensitive:false}]},"
				+ "sorts:[{fieldName:'age', isAscending:false}]}");
		Query query = new Query(json);
		InfoTable t = table();
		// parseQuery is given the table before processQuery applies the parsed filters and sorts
		// to it.
		query.parseQuery(t);
		assertEquals("Gamma,Alpha", names(query.processQuery(t)));

		// The range 10 to 25 holds only beta's age of 20.
		assertEquals("beta", names(parse("{type:'between', fieldName:'age', from:10, to:25}")));
		assertEquals("Alpha,Gamma", names(parse("{type:'taggedWith', fieldName:'tags', tags:'Colors:Red'}")));
		assertEquals("beta", names(parse("{type:'missingValue', fieldName:'note'}")));
		// inclusive false in JSON inverts the near filter, leaving only the far row beta.
		assertEquals("beta", names(parse("{type:'near', fieldName:'location', location:{latitude:0, longitude:0}, distance:5, units:'K', inclusive:false}")));
		assertEquals("Gamma", names(parse("{type:'matches', fieldName:'name', value:'G.*'}")));
		// An unknown filter type such as "nearby" makes parsing throw.
		assertThrows(Exception.class, () -> parse("{type:'nearby', fieldName:'location'}"));
	}

	private static InfoTable parse(String filter) throws Exception {
		InfoTable t = table();
		// Parses against the data shape of the same table it then filters.
		return t.filterRowsToNewTable(FilterParser.ParseFilters(new JSONObject(filter), t.getDataShape()));
	}

	@Test
	public void nearFilterKeepsTheRowAtItsCenter() throws Exception {
		InfoTable t = table();
		addRow(t, "Delta", 50, "Colors:Blue", new Location(5d, 12d), null);
		// Delta lies exactly at the center, so zero distance counts as within range.
		assertEquals("Delta", names(t.filterRowsToNewTable(new NearFilter("location", new Location(5d, 12d), 1d, "K", true))));
	}
}
