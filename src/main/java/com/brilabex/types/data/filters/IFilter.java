package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

/**
 * A test on the rows of an InfoTable. resolveFields must run against the table's data shape
 * before evaluateFilter is used.
 */
public interface IFilter {
	/**
	 * Filters that name a field reject every row until this has run against a shape that has that
	 * field.
	 */
	public void resolveFields(DataShapeDefinition metadata);
	public String getFieldName();
	public void setFieldName(String value);
	public void setFilterExpression(String expression);
	public String getFilterExpression();
	/**
	 * Tests a value already taken from a row, with no field check.
	 */
	public boolean evaluateValue(IPrimitiveType value);
	public boolean evaluateFilter(ValueCollection row);
}
