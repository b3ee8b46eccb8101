/*
 * Maps each permission type to the collection of principal permissions assigned for it, and
 * answers whether a context may perform one type of action on a securable entity. The check grants
 * super-user, owner and administrative contexts first, then consults the per-type collection, and
 * can retry with a system-user context. addPermission creates a type's collection on first use,
 * while the factory methods pre-create empty collections for either runtime or design-time types.
 */
package com.brilabex.security.permissions;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.EnumMap;

public class AssignedPermissionMap 
{
	/**
	 * A type missing from the map means no assignments exist; lookups then return null and the
	 * check falls through to false.
	 */
	protected EnumMap<PermissionTypes, AssignedPermissionCollection> _permissions = new EnumMap<PermissionTypes, AssignedPermissionCollection>(PermissionTypes.class);
	
	public void mergePermissions(AssignedPermissionMap permissions)
	{
		// Each incoming entry goes through addPermission, so it replaces any entry with the same
		// principal name here, and the Permission objects themselves are shared rather than
		// copied.
		for(final PermissionTypes permissionType : permissions.getPermissions().keySet())
		{
			AssignedPermissionCollection permissionList = permissions.getAssignedPermissionCollection(permissionType);
			if (permissionList != null) {
				for (final Permission permission : permissionList.values()) {
					addPermission(permissionType, permission);
				}				
			}
		}		
	}
	
	public EnumMap<PermissionTypes, AssignedPermissionCollection> getPermissions() 
	{
		return _permissions;
	}
	
	
	public static AssignedPermissionMap createRunTimePermissionMap() {
		AssignedPermissionMap permissionMap = new AssignedPermissionMap();
		for(PermissionTypes permissionType : PermissionTypes.RUNTIME_PERMISSIONS) {
			permissionMap.getPermissions().put(permissionType, new AssignedPermissionCollection());
		}
		return permissionMap;
	}
	
	public static AssignedPermissionMap createDesignTimePermissionMap() {
		AssignedPermissionMap permissionMap = new AssignedPermissionMap();
		for(PermissionTypes permissionType : PermissionTypes.DESIGNTIME_PERMISSIONS) {
			permissionMap.getPermissions().put(permissionType, new AssignedPermissionCollection());
		}
		return permissionMap;
	}
	
	public boolean checkPermissions(ISecurable entity, PermissionTypes permission, SecurityContext context, boolean allowSystemUser) throws Exception 
	{
		if (context == null) {
			throw new InvalidRequestException("No Security Context Was Available", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		
		// Super-user, owner and administrative checks each grant outright, so no assigned denial
		// can block these contexts.
		if(context.isSuperUserContext()) {
			return true;
		}
		
		
		if (entity.isOwner(context)) {
			return true;
		}
		
		if(context.isAdministrativeAccount()) {
			return true;
		}
		
		AssignedPermissionCollection permissions = _permissions.get(permission);
		if (permissions != null) {
			
			// check to see if the requested user is allowed based on the given security context
			if (permissions.checkPermissions(context)) {
				return true;
			}
			
			// if not, check to see if the system user would be allowed
			if (allowSystemUser) {
				// When these permissions grant a principal that the system-user context matches,
				// an otherwise unmatched caller is allowed.
				if (permissions.checkPermissions(SecurityContext.createSystemUserContext())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void generateSecurityException(PermissionTypes permission) throws Exception
	{
			// Always throws and never returns normally, so callers can use it to end a failed
			// check.
			throw new InvalidRequestException("Not authorized for " + permission.name(), RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);	
	}
	
	public AssignedPermissionCollection getAssignedPermissionCollection(PermissionTypes permission) 
	{
		return _permissions.get(permission);
	}
	
	public void addPermission(PermissionTypes permissionType, Permission permission)
	{
		AssignedPermissionCollection permissions = getAssignedPermissionCollection(permissionType);
		if (permissions == null) {
			permissions = new AssignedPermissionCollection();
			_permissions.put(permissionType, permissions);					
		}
		
		// Keyed by principal name, so re-adding a principal overwrites its earlier grant or
		// denial.
		permissions.put(permission.getPrincipal().getName(), permission);		
	}
	
	public void deletePermission(PermissionTypes permissionType, Permission permission)
	{
		AssignedPermissionCollection permissions = getAssignedPermissionCollection(permissionType);
		if (permissions != null) {
			// Removal goes by principal name only; the given permission's isPermitted flag is not
			// compared.
			permissions.remove(permission.getPrincipal().getName());
		}
	}
	
	public void deleteAllPermissions(PermissionTypes permissionType)
	{
		AssignedPermissionCollection permissions = getAssignedPermissionCollection(permissionType);
		if (permissions != null) {
			permissions.clear();
		}
	}	
	
	public InfoTable toInfoTable()
	{
		InfoTable it;
		
		try
		{
			it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.Permissions);
			
			for(PermissionTypes permission : _permissions.keySet()) {
				String permissionName = permission.name();
				AssignedPermissionCollection principals = this.getAssignedPermissionCollection(permission);
				// Each row adds the permission type name to the principal's name, type and grant
				// flag.
				for(Permission assignedPermission : principals.values()) {
					ValueCollection values = new ValueCollection();
					values.put("permissionName", new StringPrimitive(permissionName));
					values.put("name", new StringPrimitive(assignedPermission.getPrincipal().getName()));
					values.put("type", new StringPrimitive(assignedPermission.getPrincipal().getType().name()));				
					values.put("isPermitted", new BooleanPrimitive(assignedPermission.isPermitted()));
					it.addRow(values);				
				}
			}
			
		}
		catch(Exception ex)
		{
			it = null;
		}
		
		return it;
	}	
}
