/*
 * Describes a named handler by the class name it maps to and whether users may define it, on top
 * of the name and description kept by NamedObject. These fields can be written as a
 * ValueCollection row, an XML element with attributes, or a JSON object. The static factories read
 * them back from XML or JSON by starting from the no-argument constructor and filling each field
 * through its setter.
 */
package com.brilabex.handlers;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is responsible for describing a handler definition
 */
public class HandlerDefinition extends NamedObject
{
	/**
	 * Empty until set; fromXML stores whatever getAttribute returns, which DOM gives as an empty
	 * string when the attribute is absent.
	 */
	protected String _className = "";
	protected boolean _isUserDefinable = false;

	public HandlerDefinition() {}

	public HandlerDefinition(String name, String description) 
	{
		super(name, description);
	}

	public String getClassName() 
	{
		return _className;
	}
	public void setClassName(String value) 
	{
		_className = value;
	}

	public boolean isUserDefinable() 
	{
		return _isUserDefinable;
	}
	
	public void setUserDefinable(boolean value) 
	{
		_isUserDefinable = value;
	}
	
	@Override
	public ValueCollection toValueCollection() 
	{
		ValueCollection values = super.toValueCollection();
		// Any exception from put is swallowed, so the caller may get the inherited entries without
		// one or both of these.
		try 
		{
			values.put("className", new StringPrimitive(getClassName()));
			values.put("isUserDefinable", new BooleanPrimitive(isUserDefinable()));
		} 
		catch(Exception ex){}

		return values;
	}
	
	public static HandlerDefinition fromXML(Element element) throws Exception 
	{
		HandlerDefinition handlerDefinition = new HandlerDefinition();
		SerializationUtilities.readNameFromXML(element, handlerDefinition);
		
		handlerDefinition.setClassName(element.getAttribute("className"));
		// The attribute text goes through StringUtilities.parseBoolean, and any exception it
		// throws leaves fromXML uncaught.
		handlerDefinition.setUserDefinable(StringUtilities.parseBoolean(element.getAttribute("isUserDefinable")));

		return handlerDefinition;
	}

	public Element toXML(Document doc, String name) throws Exception 
	{
		Element element = doc.createElement(name);
		SerializationUtilities.writeNameToXML(element, this);
		
		element.setAttribute("className", getClassName()); 
		element.setAttribute("isUserDefinable", Boolean.toString(isUserDefinable()));
		return element;
	}

	public static HandlerDefinition fromJSON(JSONObject jsonObject) throws Exception 
	{
		HandlerDefinition handlerDefinition = new HandlerDefinition();
		SerializationUtilities.readNameFromJSON(jsonObject, handlerDefinition);
		
		handlerDefinition.setClassName(jsonObject.getString("className"));
		// org.json's getString and getBoolean throw when the key is missing, so JSON input must
		// carry both keys.
		handlerDefinition.setUserDefinable(jsonObject.getBoolean("isUserDefinable"));
		return handlerDefinition;
	}

	public JSONObject toJSON() throws Exception 
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		SerializationUtilities.writeNameToJSON(jsonObject, this);
		
		jsonObject.put("className", getClassName());
		jsonObject.put("isUserDefinable", isUserDefinable());
		return jsonObject;
	}
}
