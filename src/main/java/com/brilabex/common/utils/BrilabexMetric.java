/*
 * Builds a metric row with three fields: name and description as strings, and the value as a
 * number.
 */
package com.brilabex.common.utils;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * Builds the rows of a metrics table (BrilabexMetric data shape: name, description, value).
 */
public class BrilabexMetric {
	/**
	 * Any Number is widened to double, so Integer 7 is stored as 7.0, and longs above 2^53 lose
	 * precision.
	 */
	public static ValueCollection create(String name, String description, Number value) {
		return create(name, description, new NumberPrimitive(value.doubleValue()));
	}

	public static ValueCollection create(String name, String description, NumberPrimitive value) {
		ValueCollection row = new ValueCollection();
		row.put("name", new StringPrimitive(name));
		row.put("description", new StringPrimitive(description));
		row.put("value", value);
		return row;
	}
}
