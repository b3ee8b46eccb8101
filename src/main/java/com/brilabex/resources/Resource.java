/*
 * A resource entity that adds one class-name string to the root entity fields and converts itself
 * to a value collection, a one-row InfoTable, XML and JSON. Each conversion lets the base class
 * handle the shared root fields first and then adds the "className" key or attribute, so readers
 * and writers must use that same name for round trips. Reading from XML also loads file resource
 * collections, which toXML does not write.
 */
package com.brilabex.resources;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Resource extends ExtensibleRootEntity 
{
	/**
	 * Starts as an empty string, so a Resource that is never given a class name serializes ""
	 * rather than null.
	 */
	protected String _className = "";
	
	public String getClassName()
	{
		return _className;
	}
	public void setClassName(String value)
	{
		_className = value;
	}
	
	public ValueCollection toValueCollection()
	{
		// The base collection carries the root entity fields, and className is added alongside
		// them; toInfoTable uses the result as its single row.
		ValueCollection values = super.toValueCollection();
		
		values.put("className", new StringPrimitive(getClassName()));
		
		return values;
	}
	
	public InfoTable toInfoTable()
	{
		try {
			// The table's shape comes from the Resource entity type, not from the runtime
			// subclass. Any failure while creating or filling it is swallowed and null is
			// returned, so callers must check for null.
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.Resource);
			it.addRow(this.toValueCollection());
			
			return it;
		}
		catch(Exception ex) {
			return null;
		}
	}
	
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType()
	{
		return RelationshipTypes.BrilabexRelationshipTypes.Resource;
	}

	public static Resource fromXML(Element element) throws Exception
	{
		Resource entity = new Resource();

		entity.readRootEntityFromXML(element);
		// DOM getAttribute returns an empty string for a missing attribute, so XML without
		// className reads as "" rather than failing.
		entity.setClassName(element.getAttribute("className"));

		entity.readFileResourceCollectionsFromXML(element);
		
		return entity;
	}

	@Override
	public Element toXML(Document doc, String name) throws Exception 
	{
		Element element = doc.createElement(name);
		
		writeRootEntityToXML(element);
		element.setAttribute("className", getClassName());
		
		return element;
	}

	public static Resource fromJSON(JSONObject jsonObject) throws Exception
	{
		Resource entity = new Resource();

		entity.readRootEntityFromJSON(jsonObject);
		// org.json getString throws when the key is absent, so JSON input, unlike XML, must carry
		// className.
		entity.setClassName(jsonObject.getString("className"));
		
		return entity;
	}
	
	@Override
	public JSONObject toJSON() throws Exception 
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		
		writeRootEntityToJSON(jsonObject);
		jsonObject.put("className", getClassName());
		
		return jsonObject;
	}
}
