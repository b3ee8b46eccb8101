/*
 * Compares two rows on one named field as an ISort, in ascending or descending order.
 * resolveFields looks the field up in a data shape and records its base type; until the field is
 * found, compare returns 0 for every pair. Null values come before non-null ones when ascending
 * and after them when descending, and fields of a string base type can be compared ignoring case.
 */
package com.brilabex.types.data.sorters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

public class GenericSorter implements ISort {
	
	public static final String ASCENDING_TOKEN = "ASC";
	public static final String DESCENDING_TOKEN = "DESC";
	
	public static final boolean ASCENDING = true;
	public static final boolean DESCENDING = false;
	
	protected String _fieldName = "";
	protected boolean _isAscending = ASCENDING;
	protected boolean _isValidField = false;
	protected boolean _isCaseSensitive = true;
	protected BaseTypes _baseType = BaseTypes.NOTHING;
	
	public GenericSorter(String fieldName, boolean isAscending) {
		this._fieldName = fieldName;
		this._isAscending = isAscending;
	}
	
	public GenericSorter(String fieldName, boolean isAscending, boolean isCaseSensitive) {
		this._fieldName = fieldName;
		this._isAscending = isAscending;
		this._isCaseSensitive = isCaseSensitive;
	}

	public GenericSorter() {
		
	}

	public String getFieldName() {
		return _fieldName;
	}

	public void setFieldName(String value) {
		_fieldName = value;
	}

	public boolean isAscending() {
		return _isAscending;
	}
	
	public void setAscending(boolean value) {
		_isAscending = value;
	}
	
	/**
	 * Calling this again with another shape re-sets the flag; a field missing there keeps the
	 * previous base type but turns compare off.
	 */
	public void resolveFields(DataShapeDefinition metadata) {
		FieldDefinition field = metadata.getFieldDefinition(_fieldName);
		_isValidField = (field != null);
		if(field != null)
			_baseType = field.getBaseType();
	}
	
	public int compare(ValueCollection r1, ValueCollection r2) {
		if(!_isValidField)	// unknown field: do not throw, return 0 (no effect on ordering)
			return 0;
		else {
			IPrimitiveType v1 = r1.getPrimitive(_fieldName);
			IPrimitiveType v2 = r2.getPrimitive(_fieldName);

			if(v1 == null && v2 == null) {
				return 0;
			} else if(v1 == null) {
				return _isAscending ? -1 : 1;			// null sorts first when ascending
			} else if(v2 == null) {
				return _isAscending ? 1 : -1;
			} else if(BaseTypes.isStringBaseType(_baseType)) {
				if(_isCaseSensitive)
					return (_isAscending ? 1 : -1) * v1.compareTo(v2.getValue());
				else
					return (_isAscending ? 1 : -1) * v1.getStringValue().toLowerCase().compareTo(v2.getStringValue().toLowerCase());
			} else {
				return (_isAscending ? 1 : -1) * v1.compareTo(v2.getValue());
			}
		}
	}

}
