/*
 * Wraps an Integer and converts it from numbers, booleans, strings and XML. Output is a JSON
 * number, decimal text and an int in binary streams. Long, Float and Double inputs are narrowed
 * with intValue: fractions are truncated toward zero and longs keep their low 32 bits. For
 * example, 3.9 gives 3, -3.9 gives -3, and the Long 4294967297 gives 1.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

public class IntegerPrimitive implements IPrimitiveType<IntegerPrimitive, Integer>, Cloneable {

	/**
	 * Defaults to zero, so a new instance has a usable value.
	 */
	private Integer _value = new Integer(0);
    
	public IntegerPrimitive() {
	}
    
	public IntegerPrimitive(Integer value) {
		setValue(value);
	}  // end of constructor
    
	public IntegerPrimitive(Long value) {
		// Narrowing keeps only the low 32 bits of the long.
		setValue(new Integer(value.intValue()));
	}  // end of constructor
    
	public IntegerPrimitive(Double value) {
		// Truncates toward zero; for example, 2.7 gives 2.
		setValue(new Integer(value.intValue()));
	}  // end of constructor
    
	public BaseTypes getBaseType() {
		return (BaseTypes.INTEGER);
	}  // end of method
    
	public Integer getValue() {
		return (_value);
	}  // end of method
    
	public void setValue(Integer value) {
		// Accepts null, but getStringValue, clone and writeToStream then throw
		// NullPointerException.
		_value = value;
	}  // end of method

	public Object getSerializedValue() {
		return _value;
	}

	public Object getJSONSerializedValue() {
		return getSerializedValue();
	}

	public void writeToGenerator(JsonGenerator generator) throws Exception {
		generator.writeNumber(getValue().intValue());
	}

	public int compareTo(Object value) {
		// The argument must be a raw Integer.
		return getValue().compareTo((Integer)value);
	}
    
    public int compare(IntegerPrimitive v1, IntegerPrimitive v2) {
    	return v1.getValue().compareTo(v2.getValue());    	
    }

    public static IntegerPrimitive convertFromObject(Object data) throws Exception {
    	if(data instanceof Integer) {
    		return new IntegerPrimitive((Integer) data);
    	}
    	else if(data instanceof Boolean) {
			// true maps to 1 and false maps to 0.
			return new IntegerPrimitive(((Boolean)data).booleanValue() ? 1 : 0);
    	}
    	else if(data instanceof Long) {
        	return new IntegerPrimitive(new Integer(((Long)data).intValue()));    		    		
    	}
    	else if(data instanceof Float) {
        	return new IntegerPrimitive(new Integer(((Float)data).intValue()));    		    		
    	}
    	else if(data instanceof Double) {
        	return new IntegerPrimitive(new Integer(((Double)data).intValue()));    		    		
    	}
    	else if(data instanceof String) {
        	// parseInt throws NumberFormatException for text such as "3.5", "" or values outside
        	// the int range.
        	return new IntegerPrimitive(new Integer(Integer.parseInt((String)data)));    		    		
    	}
       	else if(data instanceof org.w3c.dom.Document) {
        	return convertFromXML(((org.w3c.dom.Document) data).getDocumentElement());    		    		
    	}
    	else {
    		BaseTypes.generateConversionException(data, BaseTypes.INTEGER);
    	}
    	return null;
	}  // end of method
    
	public IntegerPrimitive clone() {
		IntegerPrimitive object = new IntegerPrimitive();
		object.setValue(new Integer(_value.intValue()));
		return (object);
	}  // end of method

	public String getStringValue() {
		return Integer.toString(_value.intValue());
	}
    
    public static IntegerPrimitive convertFromXML(org.w3c.dom.Element content) throws Exception {
    	// The element text must be a plain integer; the same parse rules apply.
    	return new IntegerPrimitive(Integer.parseInt(XMLUtilities.getNodeValue(content)));
    }
    
	public org.w3c.dom.Node convertToXML(org.w3c.dom.Element parent) {
		return parent.getOwnerDocument().createTextNode(getStringValue());
	}
    
	public static IntegerPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		// Pairs with writeInt in writeToStream.
		return new IntegerPrimitive(new Integer(dis.readInt()));
    }

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		dos.writeInt(getValue());
	}

}  // end of class
