/*
 * Holds a GUID as plain text and converts it to and from strings, JSON generator output, XML CDATA
 * and a UTF-8 binary stream. The value is stored as given with no format check, so a formatted
 * date or any object's toString text can be held. Comparisons ignore case. getNewGUID creates a
 * new instance from the text form of a random UUID.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import java.util.UUID;

import org.joda.time.DateTime;
import org.w3c.dom.Element;

public class GUIDPrimitive implements IPrimitiveType<GUIDPrimitive, String>, Cloneable{
    
    /**
     * Starts as an empty string, so a default-constructed instance returns "" rather than null.
     */
    protected String                _value		= "";

    public GUIDPrimitive() {
    }

    public GUIDPrimitive(String value) {
        setValue(value);
    }  // end of constructor

    //
    //  static methods
    //
    public static GUIDPrimitive getNewGUID() {
    	return new GUIDPrimitive(UUID.randomUUID().toString());
    }
    
    //   implementation
    public BaseTypes getBaseType() {
        return (BaseTypes.GUID);
    }  // end of method

	public String getValue() {
        return (_value);
    }  // end of method

    public String getStringValue() {
        return _value;
    }  // end of method
	
	public void setValue(String value) {
        // Copying with new String throws NullPointerException for a null argument, so the value
        // constructor also rejects null.
        _value = new String(value);
    }  // end of method
	
	public Object getSerializedValue() {
		return _value;
	}
	
	public Object getJSONSerializedValue() {
		return getSerializedValue();
	}
	
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		generator.writeString(getValue());
	}

	public int compareTo(Object value) {
		// The argument must be a raw String, not a GUIDPrimitive; any other type fails the cast.
		return getValue().compareToIgnoreCase((String)value);
	}

    public int compare(GUIDPrimitive v1, GUIDPrimitive v2) {
    	return v1.getValue().compareToIgnoreCase(v2.getValue());    	
    }
    
	public org.w3c.dom.Node convertToXML(Element parent) {
		// A CDATA section keeps characters such as < unescaped; the node is created in the
		// parent's document but is not appended, so the caller must attach it.
		return parent.getOwnerDocument().createCDATASection(_value);
	}

    public GUIDPrimitive clone() {
    	GUIDPrimitive object = new GUIDPrimitive();
    	object.setValue(new String(_value));
    	
        return object;
    }  // end of method
    
    // Static conversion methods
    public static GUIDPrimitive convertFromObject(Object data) throws Exception {
    	if(data instanceof String) {
    		return new GUIDPrimitive((String)data);
    	}
    	else if(data instanceof DateTime) {
        	// A DateTime is stored as the formatted text from DateUtilities, not as a GUID.
        	return new GUIDPrimitive(DateUtilities.formatDateTime((DateTime)data));    		
    	}
       	else if(data instanceof org.w3c.dom.Document) {
        	return convertFromXML(((org.w3c.dom.Document) data).getDocumentElement());    		    		
    	}
    	else {
    		// Null input does not match any instanceof test and reaches this branch, where
    		// toString throws NullPointerException.
    		return new GUIDPrimitive(data.toString());
    	}
    }
    
    public static GUIDPrimitive convertFromXML(org.w3c.dom.Element content) {
    	return new GUIDPrimitive(XMLUtilities.getNodeValue(content));
    }
    
	public static GUIDPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		// Must read the same UTF-8 form that writeToStream writes with writeUTF8.
		return new GUIDPrimitive(dis.readUTF8());
    }

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
    	dos.writeUTF8(getValue());
	}

}  // end of class
