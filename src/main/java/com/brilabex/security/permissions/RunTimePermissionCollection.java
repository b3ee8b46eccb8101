/*
 * Holds runtime permissions per resource name, each resource owning an AssignedPermissionMap, with
 * the name "*" acting as a wildcard consulted after the specific resource. Access checks first
 * grant super-users, administrative accounts and owners, then ask the resource's map and then the
 * wildcard map. Mutators locate or create the resource's map and delegate to it. The collection
 * converts to an info table, XML and JSON, each walking resources, then runtime permission types,
 * then principals.
 */
package com.brilabex.security.permissions;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RunTimePermissionCollection 
{

	/**
	 * Resource name to permission map; maps created here by addPermission are
	 * RunTimeResourcePermissions with every runtime type pre-filled.
	 */
	protected ResourcePermissionCollection _resourcePermissionCollection;
	
	public RunTimePermissionCollection() 
	{
		_resourcePermissionCollection = new ResourcePermissionCollection();

	}
	
	public void mergePermissions(RunTimePermissionCollection permissions)
	{
		for (final String resourceName : permissions.getResourcePermissionCollection().keySet()) 
		{
			AssignedPermissionMap resourcePermissions = permissions.getResourcePermissions(resourceName);
			// Resources new to this collection take the incoming map object itself, so later
			// changes through either collection reach both; existing resources merge entry by
			// entry.
			AssignedPermissionMap existingResourcePermissions = this.getResourcePermissions(resourceName);
			if (existingResourcePermissions != null) {
				existingResourcePermissions.mergePermissions(resourcePermissions);
			}
			else {
				this.getResourcePermissionCollection().put(resourceName, resourcePermissions);
			}
		}
	}
	
	public boolean checkPermissions(IRunTimeSecurable entity, PermissionTypes permission, String resourceName, SecurityContext context, boolean allowSystemUser) throws Exception
	{		
		if (context == null) {
			throw new InvalidRequestException("No Security Context Was Available", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);			
		}
		
		if(context.isSuperUserContext()) {
			return true;
		}
						
		// These three checks repeat inside AssignedPermissionMap.checkPermissions; doing them here
		// also covers resources with no map at all.
		if(context.isAdministrativeAccount()) {
			return true;
		}
		
		if(entity.isOwner(context)){
			return true;
		}

		AssignedPermissionMap resourcePermissions = _resourcePermissionCollection.get(resourceName);
		if (resourcePermissions != null) {
			// A denial matching the context throws out of this call, so the wildcard map is never
			// consulted after a resource-level denial. Example: resource "orders" granting group G
			// and "*" denying G returns true here, since the wildcard denial is never seen.
			if (resourcePermissions.checkPermissions(entity, permission, context, allowSystemUser)) {
				return true;
			}
		}
		
		// The wildcard applies only when the specific resource neither granted nor denied.
		AssignedPermissionMap wildcardPermissions = _resourcePermissionCollection.get("*");
		if (wildcardPermissions != null) {
			if (wildcardPermissions.checkPermissions(entity, permission, context, allowSystemUser)) {
				return true;
			}
		}
		
		// Reached when neither map exists or neither grants, including when the system-user
		// retries also fail.
		return false;
	}
	
	public AssignedPermissionMap getResourcePermissions(String resourceName)
	{
		return _resourcePermissionCollection.get(resourceName);
	}
	
	public ResourcePermissionCollection getResourcePermissionCollection()
	{
		return _resourcePermissionCollection;
	}
	
	public AssignedPermissionCollection getAssignedPermissionCollection(PermissionTypes permissionType, String resourceName)
	{
		AssignedPermissionMap _resourcePermissions=_resourcePermissionCollection.get(resourceName);
		if (_resourcePermissions != null) {
			AssignedPermissionCollection permissions = _resourcePermissions.getAssignedPermissionCollection(permissionType);
			if (permissions != null) {
				return permissions;
			}
			else {
				// A fresh empty collection is returned when the resource or type is absent, so
				// callers never get null, but changes to that collection are not stored.
				return new AssignedPermissionCollection();
			}
		}
		else {
			return new AssignedPermissionCollection();
		}
		
		
	}	
	
	public void addPermission(PermissionTypes permissionType, String resourceName, Permission permission)
	{
		AssignedPermissionMap _resourcePermissions = _resourcePermissionCollection.get(resourceName);
		if (_resourcePermissions == null) {
			// RunTimeResourcePermissions pre-fills every runtime type, so the resource's other
			// runtime types read as empty collections rather than null.
			_resourcePermissions = new RunTimeResourcePermissions();
			_resourcePermissionCollection.put(resourceName, _resourcePermissions);
		}
		_resourcePermissions.addPermission(permissionType, permission);	
	}
	
	public void deletePermission(PermissionTypes permissionType, String resourceName, Permission permission)
	{
		AssignedPermissionMap _resourcePermissions = _resourcePermissionCollection.get(resourceName);
		if (_resourcePermissions != null) {
			// Unknown resources are ignored; removal within a resource goes by principal name
			// only.
			_resourcePermissions.deletePermission(permissionType, permission);
		}
	}	
	
	public void deleteAllPermissions(PermissionTypes permissionType, String resourceName)
	{
		AssignedPermissionMap _resourcePermissions = _resourcePermissionCollection.get(resourceName);
		if (_resourcePermissions != null) {
			// Clears the type's entries but keeps the resource's map, so the resource still
			// appears in exports.
			_resourcePermissions.deleteAllPermissions(permissionType);
		}
	}
	
	public InfoTable toInfoTable()
	{		
		InfoTable it;
		
		try
		{
			it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.RunTimePermissions);			
			
			for(final String resourceName : _resourcePermissionCollection.keySet()) {
				// One row per resource, permission type and principal, with columns resourceName,
				// permissionName, name, type and isPermitted; any exception yields null.
				AssignedPermissionMap resourcePermissions = _resourcePermissionCollection.get(resourceName);
				for(PermissionTypes permission : resourcePermissions.getPermissions().keySet()) {
					final String permissionName = permission.name();
					AssignedPermissionCollection principals = resourcePermissions.getAssignedPermissionCollection(permission);
					for(Permission assignedPermission : principals.values()) {
						ValueCollection values = new ValueCollection();
						values.put("resourceName", new StringPrimitive(resourceName));
						values.put("permissionName", new StringPrimitive(permissionName));
						values.put("name", new StringPrimitive(assignedPermission.getPrincipal().getName()));
						values.put("type", new StringPrimitive(assignedPermission.getPrincipal().getType().name()));				
						values.put("isPermitted", new BooleanPrimitive(assignedPermission.isPermitted()));
						it.addRow(values);				
					}
				}
			}			
		}
		catch(Exception ex)
		{
			it = null;
		}
		
		return it;
	}		
	
	
	static public RunTimePermissionCollection fromXML(Element element) throws Exception
	{
		RunTimePermissionCollection permissions = new RunTimePermissionCollection();
		
		NodeList nlPermissions = element.getElementsByTagName(RelationshipTypes.BrilabexRelationshipTypes.Permissions.name());
		for(int i = 0; i < nlPermissions.getLength(); i++) {				
			Element ePermission = (Element)nlPermissions.item(i);
			
			// The resource name comes from the attribute on each Permissions element; several
			// elements with the same name accumulate into one resource.
			String resourceName = ePermission.getAttribute("resourceName");
			for(final PermissionTypes permissionType : PermissionTypes.RUNTIME_PERMISSIONS) 
			{
				// Only the first element of each type is read; getElementsByTagName matches
				// descendants at any depth, so nested elements count too.
				NodeList nlSubPermissions = ePermission.getElementsByTagName(permissionType.name());	
				if (nlSubPermissions.getLength() > 0) {
					Element eSubPermissions = (Element)nlSubPermissions.item(0);
						
					NodeList nlPrincipals = eSubPermissions.getElementsByTagName(RelationshipTypes.BrilabexRelationshipTypes.Principal.name());	
					for(int j = 0; j < nlPrincipals.getLength(); j++) {
						Element ePrincipal = (Element)nlPrincipals.item(j);
						
						Permission permission = Permission.fromXML(ePrincipal);
						permissions.addPermission(permissionType, resourceName, permission);
					}
				}
			}			
		}
		
		return permissions;
	}
	
	public Element toXML(Document doc, String name) throws Exception
	{
		Element eRoot = doc.createElement(name);
		
		for(final String resourceName : getResourcePermissionCollection().keySet()) {
			AssignedPermissionMap resourcePermissions = getResourcePermissions(resourceName);
			
			
			Element ePermissions = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.Permissions.name());
			// Each resource becomes a Permissions element carrying resourceName, which is the
			// element and attribute fromXML reads back.
			ePermissions.setAttribute("resourceName", resourceName);
			for(final PermissionTypes permissionType : PermissionTypes.RUNTIME_PERMISSIONS) 
			{	
				// Every runtime type gets an element, empty or not, while types outside
				// RUNTIME_PERMISSIONS held by the map are not written.
				Element ePermissionType = doc.createElement(permissionType.name());
				AssignedPermissionCollection permissions = resourcePermissions.getAssignedPermissionCollection(permissionType);
				if (permissions != null) {
					for(Permission permission : permissions.values()) 
					{
						Element ePermission = permission.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.Principal.name());
						ePermissionType.appendChild(ePermission);
					}				
				}
				ePermissions.appendChild(ePermissionType);
			}
			eRoot.appendChild(ePermissions);			
		}
		return eRoot;
	}
	@SuppressWarnings("boxing")
	public JSONObject toJSON() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		JSONArray jsonPermissions = JSONUtilities.createJSONArray();
		for(final String resourceName : getResourcePermissionCollection().keySet()) {
			AssignedPermissionMap resourcePermissions = getResourcePermissions(resourceName);
			
			// Each resource becomes one object holding resourceName and an array per runtime type,
			// all collected under the top-level permissions key that fromJSON reads.
			JSONObject jsonResourcePermissions = JSONUtilities.createJSON();
			jsonResourcePermissions.put("resourceName", resourceName);
			for(final PermissionTypes permissionType : PermissionTypes.RUNTIME_PERMISSIONS) 
			{	
				JSONArray jsonDetailedPermissions = JSONUtilities.createJSONArray();				
				AssignedPermissionCollection permissions = resourcePermissions.getAssignedPermissionCollection(permissionType);
				if (permissions != null) {
					for(Permission permission : permissions.values()) 
					{
						JSONObject jsonPermission = permission.toJSON();
						jsonDetailedPermissions.put(jsonPermission);
					}				
				}
				jsonResourcePermissions.put(permissionType.name(), jsonDetailedPermissions);
			}
			jsonPermissions.put(jsonResourcePermissions);						
		}
		
		jsonObject.put("permissions", jsonPermissions);
		return jsonObject;
		
	}
	
	@SuppressWarnings("boxing")
	static public RunTimePermissionCollection fromJSON(JSONObject jsonObject) throws Exception
	{
		RunTimePermissionCollection permissions = new RunTimePermissionCollection();
		
		JSONArray jsonPermissions = jsonObject.optJSONArray("permissions");
		if (jsonPermissions != null) {
			int nRows = jsonPermissions.length();
			for (int rowNo = 0; rowNo < nRows; rowNo++) {
				JSONObject jsonPermission = jsonPermissions.getJSONObject(rowNo);
			
				// getString requires resourceName, so an entry without it throws instead of being
				// skipped, while missing type arrays are skipped.
				String resourceName = jsonPermission.getString("resourceName");
				
				for (final PermissionTypes permissionType : PermissionTypes.RUNTIME_PERMISSIONS) {
					JSONArray jsonDetailedPermissions = jsonPermission.optJSONArray(permissionType.name());
					if (jsonDetailedPermissions != null) {
						int nPermissions = jsonDetailedPermissions.length();
						for (int permissionNo = 0; permissionNo < nPermissions; permissionNo++) {
							JSONObject jsonDetailedPermission = jsonDetailedPermissions.getJSONObject(permissionNo);
							// Entries go through addPermission, so the same principal name under
							// one resource and type keeps only the last entry.
							Permission permission = Permission.fromJSON(jsonDetailedPermission);
							permissions.addPermission(permissionType, resourceName, permission);		
						}				
					}
				}
			}			
		}
		
		return permissions;
	}
}
