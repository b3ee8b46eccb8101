/*
 * Holds one directed link between two names, a from and a to, and converts it to and from a
 * ValueCollection, an XML element and a JSON object. Each from* factory reads the two fields and
 * hands them to the two-argument constructor. That constructor turns a null from into an empty
 * string but stores to exactly as given.
 */
package com.brilabex.security.organizations;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OUConnection {	
	public String _from = "";
	public String _to = "";
	
	public OUConnection(){}
	
	/**
	 * A null from becomes empty, so getFrom never yields null after this constructor; to is stored
	 * unchanged, even when null.
	 */
	public OUConnection(String from, String to){
		if(from != null) _from = from;
		else _from = "";
		_to = to;
	}
	
	public void setFrom(String value){
		_from = value;
	}
	public String getFrom(){
		return _from;
	}		
	public void setTo(String value){
		_to = value;
	}
	public String getTo(){
		return _to;
	}
	
	public static OUConnection fromValueCollection(ValueCollection values) throws Exception {
		String from = values.getStringValue("from");
		String to = values.getStringValue("to");
		// Only to is required here; a missing from is passed on as null and turned into an empty
		// string by the constructor.
		if(to == null)
			throw new Exception("Missing To Field in Connection");
		return new OUConnection(from, to);
	}
	
	public ValueCollection toValueCollection(){
		ValueCollection values = new ValueCollection();
		
		values.put("from", new StringPrimitive(getFrom()));
		values.put("to", new StringPrimitive(getTo()));
		
		return values;
	}
	
	public static OUConnection fromXML(Element element) throws Exception {
		String  sFrom;
		String  sTo;
		
		// DOM getAttribute returns an empty string, not null, for an absent attribute, so neither
		// missing field fails here.
		sFrom = element.getAttribute("from");
		sTo = element.getAttribute("to");
		
		return new OUConnection(sFrom, sTo);
	}
	
	public Element toXML(Document doc, String name){
		Element element = doc.createElement(name);
		
		element.setAttribute("from", getFrom());
		element.setAttribute("to", getTo());

		return element;
	}
	
	public static OUConnection fromJSON(JSONObject jsonObject) throws Exception {
		String  sFrom;
		String  sTo;
		
		// optString gives an empty string for a missing from, while getString throws a
		// JSONException when to is missing.
		sFrom = jsonObject.optString("from");
		sTo = jsonObject.getString("to");
		
		return new OUConnection(sFrom, sTo);
	}
	
	public JSONObject toJSON() throws Exception {	
		JSONObject jsonObject = JSONUtilities.createJSON();
		
		jsonObject.put("from", getFrom());
		jsonObject.put("to", getTo());

		return jsonObject;
	}
}
