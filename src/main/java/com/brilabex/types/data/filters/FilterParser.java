package com.brilabex.types.data.filters;

import com.brilabex.common.utils.LocationUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.Location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds filters from the "filters" object of a JSON query. Each filter is an object whose "type"
 * is a filter name (case ignored):
 * <pre>
 * {"type":"and", "filters":[...]}
 * {"type":"range", "fieldName":f, "filterType":"EQ|NE|GT|GE|LT|LE", "value":v}
 * {"type":"set", "fieldName":f, "values":[v, ...]}
 * {"type":"like", "fieldName":f, "value":mask, "caseSensitive":true}
 * {"type":"matches", "fieldName":f, "value":regex, "caseSensitive":true}
 * {"type":"between", "fieldName":f, "from":v, "to":v}
 * {"type":"missingValue", "fieldName":f}
 * {"type":"near", "fieldName":f, "location":{"latitude":..,"longitude":..}, "distance":d, "units":"M|K|N"}
 * {"type":"taggedWith", "fieldName":f, "tags":"vocabulary:term;..."}
 * </pre>
 * Every filter but "and" and "range" (which has "NE") takes "inclusive" (default true): false keeps
 * the rows that do not match.
 * Values are converted to the base type of their field in the data shape.
 */
public class FilterParser {
	protected static final String TYPE = "type";
	protected static final String FILTERS = "filters";
	protected static final String FIELD_NAME = "fieldName";
	protected static final String FILTER_TYPE = "filterType";
	protected static final String VALUE = "value";
	protected static final String VALUES = "values";
	protected static final String FROM = "from";
	protected static final String TO = "to";
	protected static final String INCLUSIVE = "inclusive";
	protected static final String CASE_SENSITIVE = "caseSensitive";
	protected static final String LOCATION = "location";
	protected static final String DISTANCE = "distance";
	protected static final String UNITS = "units";
	protected static final String TAGS = "tags";

	/**
	 * A null object gives null, meaning no filtering. An unknown type or a missing key throws.
	 */
	public static IFilter ParseFilters(JSONObject jsonFilter, DataShapeDefinition dataShape) throws Exception {
		// A JSON null child inside "and" is not accepted here: getJSONObject throws first.
		if (jsonFilter == null)
			return null;

		String type = jsonFilter.getString(TYPE);

		if (type.equalsIgnoreCase(AndFilterCollection.FILTER_NAME)) {
			AndFilterCollection filters = new AndFilterCollection();
			// An empty "filters" array gives an "and" that passes every row. Nested "and" objects
			// are parsed by recursion.
			JSONArray jsonFilters = jsonFilter.getJSONArray(FILTERS);
			for (int filterNo = 0; filterNo < jsonFilters.length(); filterNo++)
				filters.addFilter(ParseFilters(jsonFilters.getJSONObject(filterNo), dataShape));
			return filters;
		}

		// Read before the type is checked, so an unknown type without "fieldName" fails here
		// rather than with "Invalid Filter Type".
		String fieldName = jsonFilter.getString(FIELD_NAME);
		// Read for every type but ignored by range.
		boolean inclusive = jsonFilter.optBoolean(INCLUSIVE, true);

		if (type.equalsIgnoreCase(RangeFilter.FILTER_NAME)) {
			// filterType defaults to equal.
			int mode = RangeFilter.getMode(jsonFilter.optString(FILTER_TYPE, RangeFilter.FILTER_EQUAL));
			// "value" is required even for equality; a JSON null becomes a null value.
			return new RangeFilter(fieldName, mode, convertValue(jsonFilter.get(VALUE), fieldName, dataShape));
		}
		if (type.equalsIgnoreCase(SetFilter.FILTER_NAME)) {
			ArrayList<Object> items = new ArrayList<Object>();
			JSONArray jsonValues = jsonFilter.getJSONArray(VALUES);
			for (int valueNo = 0; valueNo < jsonValues.length(); valueNo++)
				items.add(convertValue(jsonValues.get(valueNo), fieldName, dataShape));
			return new SetFilter(fieldName, items, inclusive);
		}
		if (type.equalsIgnoreCase(LikeFilter.FILTER_NAME) || type.equalsIgnoreCase(LikeFilter.FILTER_REGEX)) {
			boolean isLike = type.equalsIgnoreCase(LikeFilter.FILTER_NAME);
			// Patterns are not converted to the field's type. The pattern is compiled in the
			// constructor, so an invalid regex throws while parsing.
			return new LikeFilter(fieldName, jsonFilter.getString(VALUE), isLike, inclusive, jsonFilter.optBoolean(CASE_SENSITIVE, true));
		}
		if (type.equalsIgnoreCase(BetweenFilter.FILTER_NAME)) {
			// from and to are not reordered. With from above to, the inclusive filter matches
			// nothing.
			return new BetweenFilter(fieldName, convertValue(jsonFilter.get(FROM), fieldName, dataShape), convertValue(jsonFilter.get(TO), fieldName, dataShape), inclusive);
		}
		if (type.equalsIgnoreCase(MissingValueFilter.FILTER_NAME)) {
			return new MissingValueFilter(fieldName, inclusive);
		}
		if (type.equalsIgnoreCase(NearFilter.FILTER_NAME)) {
			Location location = Location.fromJSON(jsonFilter.getJSONObject(LOCATION));
			// distance is required; units default to miles.
			return new NearFilter(fieldName, location, jsonFilter.getDouble(DISTANCE), jsonFilter.optString(UNITS, LocationUtilities.UNITS_MILES), inclusive);
		}
		if (type.equalsIgnoreCase(TagFilter.FILTER_NAME)) {
			return new TagFilter(fieldName, TagCollection.fromString(jsonFilter.getString(TAGS)), inclusive);
		}

		throw new Exception("Invalid Filter Type: " + type);
	}

	/**
	 * Converts a JSON value to the raw value of the field's base type. A value for a field the
	 * shape does not have is kept as it is.
	 */
	@SuppressWarnings("rawtypes")
	protected static Object convertValue(Object value, String fieldName, DataShapeDefinition dataShape) throws Exception {
		// org.json represents JSON null as JSONObject.NULL, not Java null, so both are checked.
		if (value == null || value == JSONObject.NULL)
			return null;
		// A null data shape leaves every value unconverted.
		FieldDefinition field = dataShape != null ? dataShape.getFields().getFieldDefinition(fieldName) : null;
		if (field == null)
			return value;
		IPrimitiveType primitive = BaseTypes.ConvertToPrimitive(value, field.getBaseType());
		return primitive == null ? null : primitive.getValue();
	}
}
