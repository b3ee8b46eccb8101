package com.brilabex.common.utils;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

public class InfoTableUtilities {

    /**
     * Creates an InfoTable from a primitive. If the input is already an InfoTable, then it is simply returned.
     * 
     * @param defaultName name of the single field to create
     * @param primitive value to place in the single row
     * @return the resulting InfoTable
     */
    public static InfoTable createInfoTableFromPrimitive(String defaultName, IPrimitiveType primitive) throws Exception {

	// If the input is an InfoTable, then simply return it as-is.
	if (primitive.getBaseType() == BaseTypes.INFOTABLE) {
	    return (InfoTable) primitive.getValue();
	}

	// The result always has exactly one field named defaultName, typed with the primitive's base
	// type, and one row.
	DataShapeDefinition dsd = new DataShapeDefinition();
	// Create the field using the parameter name and parameter field base type.
	dsd.addFieldDefinition(new FieldDefinition(defaultName, primitive.getBaseType()));

	InfoTable it = new InfoTable();
	it.setDataShape(dsd);

	ValueCollection vc = new ValueCollection();
	// The row key must equal the field name in the data shape so the value lines up with that
	// field.
	vc.put(defaultName, primitive);
	it.addRow(vc);
	return it;
    }

}
