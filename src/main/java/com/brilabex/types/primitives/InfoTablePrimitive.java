/*
 * Wraps an InfoTable and converts it to JSON, XML under an "infoTable" element, string text and
 * the table's own binary stream format. Output conversions do not throw. A failed JSON conversion
 * falls back to an empty table's JSON and then to an empty JSON object, failed XML to an empty
 * element, and a failed string to "". Input is accepted as JSON text, an InfoTable, a JSONObject,
 * binary bytes or an XML element. Tables are compared by data shape first, then by row count.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InfoTablePrimitive implements IPrimitiveType<InfoTablePrimitive, InfoTable>, Cloneable{
	
    /**
     * Defaults to an empty table, so getValue is non-null unless a null is set.
     */
    private InfoTable _infoTable 	= new InfoTable();

    public InfoTablePrimitive() {
    }

    public InfoTablePrimitive(InfoTable infoTable) {
        // Stores the reference; changes made through the caller's table are visible here.
        _infoTable = infoTable;
    }
	
    public BaseTypes getBaseType() {
        return (BaseTypes.INFOTABLE);
    }  // end of method

    public Object getJSONSerializedValue() {
		try {
			return _infoTable.toJSON();
		} catch (Exception eJSONConversion) {
			try {
				// First fallback: the JSON of a new empty table.
				return (new InfoTable()).toJSON();
			} catch (Exception e) {
				return JSONUtilities.createJSON();
			}
		}
	}

	public InfoTable getValue() {
		return _infoTable;
	}  // end of method

	public void writeToGenerator(JsonGenerator generator) throws Exception {
		JSONUtilities.writeInfoTableToGenerator(generator, getValue());
	}

	public void setValue(InfoTable value) {
        _infoTable = value;
	}  // end of method

	public int compareTo(Object value) {
		// The argument must be a raw InfoTable, not an InfoTablePrimitive.
		return compare(getValue(), (InfoTable)value);
	}

    public int compare(InfoTablePrimitive v1, InfoTablePrimitive v2) {
    	return compare(v1.getValue(), v2.getValue());
    }
    
    public int compare(InfoTable v1, InfoTable v2) {
        int result = 0;

        // Differing data shapes give 1 whatever the argument order, and row counts are compared
        // only when the shapes match. For example, the same shape with 3 rows against 5 rows gives
        // a negative result.
        if(!(v1.getDataShape().matches(v2.getDataShape()))) {
            	result = 1;
        }
        
        if(result == 0) {
        	result = v1.getRowCount().compareTo(v2.getRowCount());
        }
        
        return result;
    }

    public static InfoTablePrimitive convertFromObject(Object data) throws Exception {
    	if(data instanceof String) {
    		// A null or empty string gives an empty table instead of a parse error.
    		if(StringUtilities.isNullOrEmpty((String)data)) return new InfoTablePrimitive(new InfoTable());
    		InfoTable table = InfoTable.fromJSON(JSONUtilities.readJSON((String)data));
			return new InfoTablePrimitive(table);
    	}
    	else if(data instanceof InfoTable) {
			return new InfoTablePrimitive((InfoTable) data);    		    		
    	}
    	else if(data instanceof JSONObject) {
    		return new InfoTablePrimitive(InfoTable.fromJSON((JSONObject)data));
    	}
    	else if(data instanceof byte[]) {
    		return new InfoTablePrimitive(InfoTable.fromBinary((byte[])data));    		
    	}
       	else if(data instanceof org.w3c.dom.Element) {
        	// Accepts an Element directly; the element's child named infoTable is parsed.
        	return convertFromXML((org.w3c.dom.Element) data);    		    		
    	}
    	else {
    		BaseTypes.generateConversionException(data, BaseTypes.INFOTABLE);
    	}
    	return null;
    }
    
	public InfoTablePrimitive clone() {
		// The copy depth depends on InfoTable.clone.
		return new InfoTablePrimitive(_infoTable.clone());
	}  // end of method

    public static InfoTablePrimitive convertFromXML(org.w3c.dom.Element content) throws Exception {
    	// Looks up the child by the same "infoTable" name that convertToXML writes.
    	Element eTable = XMLUtilities.getChildElementByTagName(content, "infoTable");
    	InfoTable infoTable = InfoTable.fromXML(eTable);
    	return new InfoTablePrimitive(infoTable);
    }

	public Node convertToXML(Element parent) {
		try {
			return _infoTable.toXML(parent.getOwnerDocument(), "infoTable");
		} catch (Exception ex) {
			return parent.getOwnerDocument().createElement("infoTable");
		}
	}
	
	public String getStringValue() {
		try {
			return JSONUtilities.writeJSON(_infoTable.toJSON());
		} catch (Exception e) {
			return "";
		}
	}

	public Object getSerializedValue() {
		try {
			return getStringValue();
		} catch (Exception e) {
			return "";
		}
	}

	public static InfoTablePrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		// Reads the format that writeToStream produces through InfoTable's own stream methods.
		return new InfoTablePrimitive(InfoTable.readFromStream(dis));
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		getValue().writeToStream(dos);
	}
}  // end of class
