/*
 * Tests whether a row's tag-typed field matches a stored tag collection, returning the match
 * result when inclusive and its negation otherwise. The tags come from the constructor or are
 * parsed from text in setFilterExpression. resolveFields must run first to confirm that the field
 * exists and has the TAGS base type.
 */
package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.TagCollectionPrimitive;

/**
 * A filter that can be used to check if a value matches a set of tags
 *
 */
public class TagFilter implements IFilter {
    public static final String FILTER_NAME = "taggedWith";

    private TagCollection _tags = new TagCollection();
    private String _fieldName = "";
    private boolean _isValidfield = false;
    private boolean _inclusive = true;

    public TagFilter(String fieldName, TagCollection tags, boolean inclusive) {
        _fieldName = fieldName;
        _tags = tags;
        _inclusive = inclusive;
    }

    @Override
    public void resolveFields(DataShapeDefinition metadata) {
        // The existence check comes first, so the type lookup only runs on a field known to the
        // data shape.
        _isValidfield = metadata.getFields().containsEntity(_fieldName);
        if (_isValidfield) {
            _isValidfield = (metadata.getFields().getFieldDefinition(_fieldName).getBaseType() == BaseTypes.TAGS);
        }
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
    public void setFilterExpression(String value) {
        // Any parse failure leaves an empty tag collection rather than the previous tags.
        try {
            _tags = TagCollection.fromString(value);
        } catch (Exception e) {
            _tags = new TagCollection();
        }
    }

    @Override
    public String getFilterExpression() {
        return _tags.toString();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean evaluateValue(IPrimitiveType value) {
        if (value == null)
            return false;

        // resolveFields ties the field to the TAGS base type; a value of another class throws a
        // ClassCastException at this cast.
        TagCollection values = ((TagCollectionPrimitive) value).getValue();

        boolean bIsMatch = values.matches(_tags);

        if (_inclusive) {
            return bIsMatch;
        }

        return !bIsMatch;
    }

    @Override
    public boolean evaluateFilter(ValueCollection row) {
        if (_isValidfield == false)
            return false;
        return evaluateValue(row.getPrimitive(_fieldName));
    }

}
