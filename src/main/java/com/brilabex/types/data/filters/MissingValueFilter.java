/*
 * Decides per row whether a field's value is absent, with resolveFields first confirming the field
 * is in the data shape.
 */
package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

/**
 * A filter that keeps the rows with no value in a field, or when not inclusive, the rows that
 * have one.
 */
public class MissingValueFilter implements IFilter {
	public static final String FILTER_NAME = "missingValue";

	private String _fieldName = "";
	private boolean _inclusive = true;
	private boolean _isValidField = false;
	private String _expression = "";

	public MissingValueFilter(String fieldName, boolean inclusive) {
		_fieldName = fieldName;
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
		// Absent means no primitive at all or a primitive wrapping null.
		boolean isMissing = value == null || value.getValue() == null;
		return _inclusive ? isMissing : !isMissing;
	}

	@Override
	public boolean evaluateFilter(ValueCollection row) {
		// A field the shape lacks rejects every row, even in inclusive mode, so an unknown field
		// never counts as missing; the flag stays false until resolveFields runs.
		if (_isValidField == false)
			return false;
		return evaluateValue(row.getPrimitive(_fieldName));
	}
}
