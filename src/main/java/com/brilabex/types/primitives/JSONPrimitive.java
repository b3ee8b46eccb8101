/*
 * Wraps an org.json JSONObject. It converts from objects, arrays, InfoTables (first row only),
 * ValueCollections, Maps, strings and XML. Output is JSON text for strings and serialized values,
 * a CDATA section inside a "json" element for XML, and UTF-8 text for binary streams. clone makes
 * a deep copy by writing the object to text and parsing it back. Every comparison returns -1.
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
import com.brilabex.types.collections.ValueCollection;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* The Json type.<br/>
* 
* Example of the XML format produced and accepted by this class:
* <pre>{@code
* <json>{
* "foo":"bar"
* }</json>
* </pre>
* 
*/
public class JSONPrimitive implements IPrimitiveType<JSONPrimitive, JSONObject>, Cloneable{
	
	/**
	 * Defaults to an empty JSON object rather than null.
	 */
	private JSONObject _values = JSONUtilities.createJSON();
	
    public JSONPrimitive() {
    }

    public JSONPrimitive(JSONObject values) {
    	// Stores the reference without copying it, and a null value is allowed.
    	_values = values;
    }  // end of constructor

    public BaseTypes getBaseType() {
        return (BaseTypes.JSON);
    }  // end of method

    public Object getJSONSerializedValue() {
    	return _values;
    }

    public JSONObject getValue() {
        return _values;
    }  // end of method
    
    public void setValue(JSONObject value) {
		_values = value;
    }  // end of method

	public void writeToGenerator(JsonGenerator generator) throws Exception {
    	JSONUtilities.writeJSONObjectToGenerator(getValue(), generator);
	}

	public int compareTo(Object value) {
		return compare(getValue(), (JSONObject)value);
	}

    public int compare(JSONPrimitive v1, JSONPrimitive v2) {
    	return compare(v1.getValue(), v2.getValue());
    }
    
    public int compare(JSONObject v1, JSONObject v2) {
    	// You can't compare two JSON objects.
    	return -1;
    }
    
    public static JSONPrimitive convertFromObject(Object data) throws Exception {
    	if(data instanceof JSONObject) {
    		return new JSONPrimitive((JSONObject) data);
    	}
    	else if(data instanceof JSONArray) {
    		// JSONUtilities turns the array into an object, because this type holds only objects.
    		return new JSONPrimitive(JSONUtilities.wrapJSONArray((JSONArray)data));
    	}
	   	else if(data instanceof InfoTable) {
			InfoTable it = (InfoTable)data;
	   		JSONObject jsonObject = JSONUtilities.createJSON();
			// An empty table gives an empty object. Only row 0 is converted, so a 3-row table
			// keeps just its first row.
			if(it.getRowCount().intValue() > 0) {
				ValueCollection values = it.getRow(0);					
				jsonObject = values.toJSONTyped(it.getDataShape());
			}
			return new JSONPrimitive(jsonObject);
		}
    	else if(data instanceof ValueCollection) {
    		@SuppressWarnings("rawtypes")
			JSONObject jsonObject = JSONUtilities.createJSON();
    		ValueCollection valueCollection = (ValueCollection)data;
    		for(Object key : valueCollection.keySet()) {
    			// Non-String keys are skipped. Each value is taken from the collection's
    			// JSON-serialized form.
    			if(key instanceof String) {
    				jsonObject.put((String)key, valueCollection.getJSONSerializedValue((String)key));
    			}
    		}
    		return new JSONPrimitive(jsonObject);
    	}
    	else if(data instanceof Map) {
    		JSONObject jsonObject = JSONUtilities.createJSON();
    		@SuppressWarnings("rawtypes")
			Map map = (Map<?,?>)data;
    		for(Object key : map.keySet()) {
    			// Non-String keys are skipped; values are put as they are.
    			if(key instanceof String) {
    				jsonObject.put((String)key, map.get(key));
    			}
    		}
    		return new JSONPrimitive(jsonObject);
    	}
    	else if(data instanceof String) {
    		// A null or empty string gives an empty object instead of a parse error.
    		if(StringUtilities.isNullOrEmpty((String)data)) return new JSONPrimitive();
    		return new JSONPrimitive(JSONUtilities.readJSON((String)data));
    	}
       	else if(data instanceof org.w3c.dom.Document) {
        	return convertFromXML(((org.w3c.dom.Document) data).getDocumentElement());    		    		
    	}
    	else {
    		BaseTypes.generateConversionException(data, BaseTypes.JSON);
    	}
    	return null;
    }

    public static JSONPrimitive convertFromXML(org.w3c.dom.Element content) throws Exception {
    	// Reads the text of the "json" element that convertToXML writes; empty text gives an empty
    	// object.
    	String jsonContent = XMLUtilities.getElementValueByTagName(content, "json");
    	
    	if(StringUtilities.isNonEmpty(jsonContent)) {
    		return new JSONPrimitive(JSONUtilities.readJSON(jsonContent));
    	}
    	return new JSONPrimitive();
    }

	public JSONPrimitive clone() {
		// Returns a new instance holding a deep copy of the JSON object
		if(_values == null) return new JSONPrimitive(null);
		try {
			// Round-tripping through text gives a deep copy. Any failure is rethrown as an
			// unchecked RuntimeException.
			return new JSONPrimitive(JSONUtilities.readJSON(JSONUtilities.writeJSON(_values)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Node convertToXML(Element parent) {
		org.w3c.dom.Element eObject = parent.getOwnerDocument().createElement("json");
		try {
			// If writing the JSON fails, the empty "json" element is returned with no content.
			org.w3c.dom.CDATASection content = parent.getOwnerDocument().createCDATASection(JSONUtilities.writeJSON(getValue()));
			eObject.appendChild(content);
		} catch (Exception e) {
		}
		return eObject;
	}

	public String getStringValue() {
		try {
			return JSONUtilities.writeJSON(_values);
		} catch (Exception e) {
			// Falls back to the text of an empty object when writing fails.
			return "{}";
		}
	}

	public Object getSerializedValue() {
		try {
			return getStringValue();
		} catch (Exception e) {
			return "";
		}
	}

	public static JSONPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		// Parses the UTF-8 text written by writeToStream, so both sides must keep that string
		// form.
		return new JSONPrimitive(JSONUtilities.readJSON(dis.readUTF8()));
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		dos.writeUTF8(getStringValue());
	}

}  // end of class
