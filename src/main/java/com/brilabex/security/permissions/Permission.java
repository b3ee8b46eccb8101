/*
 * Pairs a principal reference with a flag that grants or denies it, and writes or reads that pair
 * as an XML element or a JSON object. The principal's own serialized form carries the data, with
 * isPermitted added as an attribute or key.
 */
package com.brilabex.security.permissions;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.relationships.RelationshipTypes;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Permission
{
	protected EntityReference _principal;
	protected boolean _permitted;
	
	public Permission(EntityReference principal, boolean permitted) 
	{
		_principal = principal;
		_permitted = permitted;
	}
	
	public EntityReference getPrincipal() 
	{
		return _principal;
	}
	
	public void setPrincipal(EntityReference value) 
	{
		_principal = value;
	}
	
	public boolean isPermitted() 
	{
		return _permitted;
	}
	
	public void setPermitted(boolean value) 
	{
		_permitted = value;
	}
	
	public static Permission fromXML(Element element) throws Exception
	{
		// User is passed as the default principal type to the reference reader.
		EntityReference principal = EntityReference.fromXMLWithDefault(element, RelationshipTypes.BrilabexRelationshipTypes.User);
		boolean isPermitted = StringUtilities.parseBoolean(element.getAttribute("isPermitted"));
		return new Permission(principal, isPermitted);
	}		
	
	public Element toXML(Document doc, String name)
	{
		Element element = getPrincipal().toXML(doc, name);
		element.setAttribute("isPermitted", Boolean.toString(isPermitted()));
		return element;
	}	

	public static Permission fromJSON(JSONObject jsonObject) throws Exception
	{
		EntityReference principal = EntityReference.fromJSONWithDefault(jsonObject, RelationshipTypes.BrilabexRelationshipTypes.User);
		// An absent flag defaults to a grant, so a JSON entry without isPermitted allows access.
		boolean isPermitted = jsonObject.optBoolean("isPermitted", true);
		return new Permission(principal, isPermitted);
	}		
	
	public JSONObject toJSON() throws Exception
	{
		// The principal's JSON object is reused and extended, so the output has its fields plus
		// isPermitted.
		JSONObject jsonObject = getPrincipal().toJSON();
		jsonObject.put("isPermitted", isPermitted());
		return jsonObject;
	}
}
