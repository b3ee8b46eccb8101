/*
 * Converts a data shape's field definitions to and from a compact binary form. Writing goes
 * through toBinaryAsFields with fields ordered by ordinal; reading goes through
 * fromBinaryAsFields, and the DataShapeDefinition variants only wrap the field list. Each field
 * record holds name, description, base type code and aspects, and the list ends with a 0 byte, so
 * the reader needs no field count.
 */
package com.brilabex.types.data.util;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;

public class DataShapeSerializer {
	
	public static byte[] toBytes(DataShapeDefinition shape) throws Exception {
		byte[] bytes = null;
		
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		toBinary(dos, shape);
		bytes = bos.toByteArray();
		
		return bytes;
	}
	
	public static void toBinary(EnhancedDataOutputStream dos, DataShapeDefinition shape) throws Exception {
		toBinaryAsFields(dos, shape.getFields().getOrderedFieldsByOrdinal());
	}
	
	/**
	 * Yields the same bytes as toBytes, since toBinary also writes the ordinal-ordered field list.
	 */
	public static byte[] toBytesAsField(DataShapeDefinition shape) throws Exception {
		byte[] bytes = null;
		
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		toBinaryAsFields(dos, shape.getFields().getOrderedFieldsByOrdinal());
		bytes = bos.toByteArray();
		
		return bytes;
	}
	
	// each field is preceded by a marker byte 1; a 0 byte ends the list
	public static void toBinaryAsFields(EnhancedDataOutputStream dos, ArrayList<FieldDefinition> orderedFields) throws Exception {
		for(int fieldNo = 0; fieldNo < orderedFields.size(); fieldNo++) {
			FieldDefinition field = orderedFields.get(fieldNo);
			dos.writeByte(1);
			dos.writeUTF8(field.getName());
			dos.writeUTF8(field.getDescription());
			dos.writeByte(field.getBaseType().code());
			
			AspectCollection aspects = field.getAspects();
			int aspectCount = aspects.size();
			// The count is written as a 16-bit short and read back signed, so it must stay within
			// 0 to 32767 to read back unchanged.
			dos.writeShort(aspectCount);
			for(String aspectName : aspects.keySet()) {
				// Each aspect is its name followed by its typed value as written by
				// WritePrimitiveToStream, which the reader reads back with
				// ReadPrimitiveFromStream.
				dos.writeUTF8(aspectName);
				BaseTypes.WritePrimitiveToStream(dos, aspects.get(aspectName));
			}
		}
		dos.writeByte(0);
		// Flushes so any buffered output reaches the byte buffer before toBytes calls toByteArray.
		dos.flush();
	}
	
	public static DataShapeDefinition fromFields(ArrayList<FieldDefinition> fields) throws Exception {
		DataShapeDefinition dataShape = new DataShapeDefinition();
		
		for(FieldDefinition fieldDefinition : fields) {
			dataShape.addFieldDefinition(fieldDefinition);
		}
		
		return dataShape;
	}
	
	public static DataShapeDefinition fromBytes(byte[] bytes) throws Exception {
		FastByteArrayInputStream bis = new FastByteArrayInputStream(bytes);
		EnhancedDataInputStream dis = new EnhancedDataInputStream(bis);
		return fromBinary(dis);
	}
	
	public static ArrayList<FieldDefinition> fromBytesAsFields(byte[] bytes) throws Exception {
		FastByteArrayInputStream bis = new FastByteArrayInputStream(bytes);
		EnhancedDataInputStream dis = new EnhancedDataInputStream(bis);
		return fromBinaryAsFields(dis);
	}
	
	public static DataShapeDefinition fromBinary(EnhancedDataInputStream dataStream) throws Exception {
		return fromFields(fromBinaryAsFields(dataStream));
	}
	
	public static ArrayList<FieldDefinition> fromBinaryAsFields(EnhancedDataInputStream dis) throws Exception {
		ArrayList<FieldDefinition> fields = new ArrayList<FieldDefinition>();
		
		// Any nonzero marker starts a field record, and reading stops at the first 0 byte.
		for(byte fieldMarker = dis.readByte(); fieldMarker != 0; fieldMarker = dis.readByte()) {
			String fieldName = dis.readUTF8();
			String fieldDescription = dis.readUTF8();
			BaseTypes fieldType = BaseTypes.fromCode(dis.readByte());
			FieldDefinition fieldDefinition = new FieldDefinition(fieldName, fieldDescription, fieldType);
			
			short aspectCount = dis.readShort();
			// A field with no aspects never gets setAspects called, and aspects whose value reads
			// back as null are dropped.
			if(aspectCount > 0) {
				AspectCollection aspects = new AspectCollection();
				for(int i = 0; i < aspectCount; i++) {
					String aspectName = dis.readUTF8();
					IPrimitiveType aspectValue = BaseTypes.ReadPrimitiveFromStream(dis);
					if(aspectValue != null)
						aspects.put(aspectName, aspectValue);
				}
				fieldDefinition.setAspects(aspects);
			}
			
			fields.add(fieldDefinition);
		}
		
		return fields;
	}
}
