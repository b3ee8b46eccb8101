/*
 * Tests one field against a stored range using the value's compareTo; rows are judged only after
 * resolveFields confirms the field exists in the shape.
 */
package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

/**
 * A filter that checks whether a value lies between two values, both ends included. When not
 * inclusive it keeps the values outside that range instead.
 */
public class BetweenFilter implements IFilter {
	public static final String FILTER_NAME = "between";

	private String _fieldName = "";
	private Object _minValue = null;
	private Object _maxValue = null;
	private boolean _inclusive = true;
	/**
	 * Stays false until resolveFields finds the field, so an unresolved filter rejects every row.
	 */
	private boolean _isValidField = false;
	private String _expression = "";

	public BetweenFilter(String fieldName, Object minValue, Object maxValue, boolean inclusive) {
		_fieldName = fieldName;
		_minValue = minValue;
		_maxValue = maxValue;
		_inclusive = inclusive;
	}

	@Override
	public void resolveFields(DataShapeDefinition metadata) {
		_isValidField = metadata.getFields().containsEntity(_fieldName);
	}

	@Override
	public String getFieldName() {
		return _fieldName;
	}

	@Override
	public void setFieldName(String value) {
		_fieldName = value;
	}

	@Override
	public void setFilterExpression(String expression) {
		_expression = expression;
	}

	@Override
	public String getFilterExpression() {
		return _expression;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean evaluateValue(IPrimitiveType value) {
		// A null primitive is rejected in both modes, so a non-inclusive filter does not keep rows
		// lacking a value.
		if (value == null)
			return false;

		// With min 5 and max 10, the value 10 is between and passes; 11 passes only when not
		// inclusive. If min exceeds max nothing is between.
		boolean isBetween = value.compareTo(_minValue) >= 0 && value.compareTo(_maxValue) <= 0;
		return _inclusive ? isBetween : !isBetween;
	}

	@Override
	public boolean evaluateFilter(ValueCollection row) {
		if (_isValidField == false)
			return false;
		return evaluateValue(row.getPrimitive(_fieldName));
	}
}
