/*
 * Design-time permission set that starts with an empty collection for every design-time permission
 * type and converts to and from XML and JSON. Both writers emit one entry per design-time type,
 * even when it is empty. Both readers rebuild through addPermission, so only design-time types are
 * read, and entries with the same principal name under one type collapse to the last one read.
 */
package com.brilabex.security.permissions;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DesignTimePermissionCollection extends AssignedPermissionMap
{
	public DesignTimePermissionCollection() 
	{
		for(final PermissionTypes permission : PermissionTypes.DESIGNTIME_PERMISSIONS) {
			_permissions.put(permission, new AssignedPermissionCollection());
		}
	}	
	
	/**
	 * Delegates to the inherited merge, so incoming entries replace same-name entries here.
	 */
	public void mergePermissions(DesignTimePermissionCollection permissions) {
		super.mergePermissions(permissions);
	}
	
	static public DesignTimePermissionCollection fromXML(Element element) throws Exception
	{
		DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
		for(final PermissionTypes permissionType : PermissionTypes.DESIGNTIME_PERMISSIONS) 
		{
			// getElementsByTagName searches all descendants, so a type element nested anywhere
			// below the given element is read, and every matching element adds its principals.
			NodeList nlPermissions = element.getElementsByTagName(permissionType.name());
			for(int i = 0; i < nlPermissions.getLength(); i++) {				
				Element ePermissions = (Element)nlPermissions.item(i);
								
				NodeList nlPrincipals = ePermissions.getElementsByTagName(RelationshipTypes.BrilabexRelationshipTypes.Principal.name());	
				for(int j = 0; j < nlPrincipals.getLength(); j++) {
					Element ePrincipal = (Element)nlPrincipals.item(j);
					
					// Each principal element yields one Permission, its principal read with User
					// given as the default type.
					Permission permission = Permission.fromXML(ePrincipal);
					permissions.addPermission(permissionType, permission);
				}
			}
		}
		
		return permissions;
	}	
	

	
	public Element toXML(Document doc, String name) throws Exception 
	{
		Element eRoot = doc.createElement(name);
		for(final PermissionTypes permissionType : PermissionTypes.DESIGNTIME_PERMISSIONS) 
		{	
			// Each type element is created and appended even when the type has no principals, so
			// the output always has one child per design-time type.
			Element ePermissions = doc.createElement(permissionType.name());
			
			AssignedPermissionCollection permissions = getAssignedPermissionCollection(permissionType);
			if (permissions != null) {				
				for(Permission permission : permissions.values()) 
				{
					Element ePermission = permission.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.Principal.name());
					ePermissions.appendChild(ePermission);
				}
			}
			eRoot.appendChild(ePermissions);
		}
		return eRoot;
	}
	
	public JSONObject toJSON() throws Exception 
	{
		JSONObject jsonObject = JSONUtilities.createJSON();		
		for(final PermissionTypes permissionType : PermissionTypes.DESIGNTIME_PERMISSIONS) 
		{
			JSONArray jsonPermissions = JSONUtilities.createJSONArray();
			AssignedPermissionCollection permissions = getAssignedPermissionCollection(permissionType);
			if (permissions != null) {				
				for(Permission permission : permissions.values()) 
				{
					JSONObject jsonPermission = permission.toJSON();
					jsonPermissions.put(jsonPermission);
				}
			}
			jsonObject.put(permissionType.name(), jsonPermissions);		
		}
		return jsonObject;
	}
	
	static public DesignTimePermissionCollection fromJSON(JSONObject jsonObject) throws Exception
	{
		DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
		for (final PermissionTypes permissionType : PermissionTypes.DESIGNTIME_PERMISSIONS) {
			// A missing or non-array key is skipped, leaving that type's collection empty.
			JSONArray jsonPermissions = jsonObject.optJSONArray(permissionType.name());
			if (jsonPermissions != null) {
				int nPermissions = jsonPermissions.length();
				for(int permissionNo = 0; permissionNo < nPermissions; permissionNo++) {
					JSONObject jsonPermission = jsonPermissions.getJSONObject(permissionNo);
					// Entries without isPermitted come back as grants, since Permission.fromJSON
					// defaults the flag to true.
					Permission permission = Permission.fromJSON(jsonPermission);
					permissions.addPermission(permissionType, permission);		
				}				
			}
		}		
		return permissions;
	}	
	
	
}
