/*
 * Moves one row's values to and from JSON, through JSONUtilities, and a binary form. The binary
 * form is a field count followed by one typed value per field in the order of the given list, so
 * writer and reader need the same ordered field list. Values whose type differs from the field's
 * base type are converted on both sides, and the reader fills missing fields with their defaults.
 */
package com.brilabex.types.data.util;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueCollectionSerializer {
	private static final Logger LOG = LoggerFactory.getLogger(ValueCollectionSerializer.class);
	
	public static String toJSONString(ValueCollection values, DataShapeDefinition shape) throws Exception {
		return JSONUtilities.writeValueCollectionToString(values, shape);
	}
	
	public static ValueCollection fromJSONString(String jsonString, DataShapeDefinition shape) throws Exception {
		return JSONUtilities.readValueCollectionFromString(jsonString, shape);
	}
	
	public static void toBinary(EnhancedDataOutputStream dos, ValueCollection values, ArrayList<FieldDefinition> orderedFields) throws Exception {
		dos.writeShort(orderedFields.size());
		for(int fieldNo = 0; fieldNo < orderedFields.size(); fieldNo++) {
			FieldDefinition field = orderedFields.get(fieldNo);
			IPrimitiveType value = values.getPrimitive(field.getName());
			// A value that cannot be converted to the field's type is written as NOTHING, like a
			// missing one, instead of failing the row.
			if(value != null && value.getBaseType() != field.getBaseType()) {
				try {
					value = BaseTypes.ConvertToPrimitive(value.getValue(), field.getBaseType());
				}
				catch(Exception eConvert) {
					value = null;
				}
			}
			if(value != null) {
				// The field's base type code is written, not the value's own.
				dos.writeByte(field.getBaseType().code());
				value.writeToStream(dos);
			}
			else {
				dos.writeByte(BaseTypes.NOTHING.code());
			}
		}
		dos.flush();
	}
	
	public static ValueCollection fromBinary(EnhancedDataInputStream dataStream, ArrayList<FieldDefinition> orderedFields) throws Exception {
		ValueCollection values = new ValueCollection();

		int nFields = dataStream.readShort();
		int fieldNo = 0;
		try {
			for(FieldDefinition fieldDefinition : orderedFields) {
				// Reads at most as many values as both the stored count and the field list allow;
				// a count of 3 with 5 fields leaves the last 2 to the default pass below.
				if(fieldNo++ >= nFields)
					break;
				
				IPrimitiveType value = BaseTypes.ReadPrimitiveFromStream(dataStream);
				if(value == null)
					continue;
				if(value.getBaseType() == fieldDefinition.getBaseType()) {
					values.put(fieldDefinition.getName(), value);
				}
				else {
					IPrimitiveType newValue = null;
					try {
						newValue = BaseTypes.ConvertToPrimitive(value.getValue(), fieldDefinition.getBaseType());
						if(newValue != null) {
							values.put(fieldDefinition.getName(), newValue);
						}
					}
					catch(Exception eConvert) {
						// A failed conversion falls back to the field's default, while a null
						// conversion result leaves the field empty until the default pass.
						if(fieldDefinition.getDefaultValue() != null)
							values.put(fieldDefinition.getName(), fieldDefinition.getDefaultValue());
					}
				}
			}
		}
		catch(Exception eReadBinary) {
			// A read error is logged and rethrown, so a partial record is never returned.
			LOG.error("Error reading value collection data: {}", eReadBinary.getMessage());
			throw eReadBinary;
		}
		
		// FILL IN WITH ANY NEEDED DEFAULT VALUES
		for(FieldDefinition fieldDefinition : orderedFields) {
			if(!values.containsKey(fieldDefinition.getName()) && fieldDefinition.getDefaultValue() != null)
				values.put(fieldDefinition.getName(), fieldDefinition.getDefaultValue());
		}
		
		return values;
	}
	
}
