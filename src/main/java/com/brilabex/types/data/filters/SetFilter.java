/*
 * Checks whether a row's field value equals any item of a list and, depending on the inclusive
 * flag, keeps either the matches or the non-matches. resolveFields must run before evaluateFilter,
 * otherwise every row is rejected.
 */
package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;

/**
 * A filter that can be used to check if a values is in a set of given items
 *
 */
public class SetFilter implements IFilter {
    public static final String FILTER_NAME = "set";

    private ArrayList<Object> _matchItems = new ArrayList<Object>();
    private String _fieldName = "";
    private boolean _isValidField = false;
    private boolean _inclusive = true;
    private String _expression;

    /**
     * The list is stored by reference, so later changes by the caller alter matching; a null
     * inclusive throws when it is unboxed.
     */
    public SetFilter(String fieldName, ArrayList<Object> items, Boolean inclusive) {
        _fieldName = fieldName;
        _matchItems = items;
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
        if (value == null)
            return false;

        Comparable _comparer = (Comparable) value;
        // Equality means compareTo returns zero, tried item by item until the first hit. Example:
        // with items 1, 2, 3 and inclusive set, 2 gives true and 5 gives false; exclusive gives
        // the reverse. With an empty list, inclusive rejects every value and exclusive accepts
        // every non-null value.
        for (Object item : _matchItems) {

            int result = _comparer.compareTo(item);
            // if we have a match exit and return whether the filter is inclusive
            if (result == 0) {
                if (_inclusive == true)
                    return true;
                return false;
            }
        }

        // we made it here with no match
        if (_inclusive)
            return false;

        return true;
    }

    @Override
    public boolean evaluateFilter(ValueCollection row) {
        if (_isValidField == false)
            return false;
        return evaluateValue(row.getPrimitive(_fieldName));
    }

}
