/*
 * Decides whether a row's location field lies within a distance of a center point. resolveFields
 * must run first against the rows' data shape: until then, or when the field is absent,
 * evaluateFilter rejects every row. Otherwise evaluateFilter hands the field's value to
 * evaluateValue, which runs LocationUtilities.within and inverts the answer when the filter is not
 * inclusive.
 */
package com.brilabex.types.data.filters;

import com.brilabex.common.utils.LocationUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.Location;

/**
 * A filter that keeps the locations within a distance of a center point (units as in
 * LocationUtilities: K, M or N), or when not inclusive, the ones farther away.
 */
public class NearFilter implements IFilter {
	public static final String FILTER_NAME = "near";

	private String _fieldName = "";
	private Location _location = null;
	private double _distance = 0;
	private String _units = LocationUtilities.UNITS_MILES;
	private boolean _inclusive = true;
	/**
	 * Stays false until resolveFields finds the field, so a filter that was never resolved matches
	 * nothing.
	 */
	private boolean _isValidField = false;
	private String _expression = "";

	public NearFilter(String fieldName, Location location, double distance, String units, boolean inclusive) {
		_fieldName = fieldName;
		_location = location;
		_distance = distance;
		_units = units;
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
		// A null value, or one not holding a Location, never matches, even when the filter is not
		// inclusive.
		if (value == null || !(value.getValue() instanceof Location))
			return false;

		boolean isNear = LocationUtilities.within((Location) value.getValue(), _location, _distance, _units);
		// With inclusive false, the filter keeps the locations outside the distance.
		return _inclusive ? isNear : !isNear;
	}

	@Override
	public boolean evaluateFilter(ValueCollection row) {
		if (_isValidField == false)
			return false;
		return evaluateValue(row.getPrimitive(_fieldName));
	}
}
