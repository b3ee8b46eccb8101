/*
 * Holds the permissions granted or denied to principals for one permission type, keyed by
 * principal name, and decides whether a security context passes them. checkPermissions scans the
 * entries twice, first for denials and then for grants, so a denial always wins over a grant.
 * toInfoTable turns the same entries into one table row each.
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

import java.util.HashMap;

/**
 * Keyed by principal name only, so putting a second permission under the same name replaces the
 * first even when the principal types differ.
 */
public class AssignedPermissionCollection extends HashMap<String, Permission>
{	
	public boolean checkPermissions(SecurityContext context) throws Exception
	{
		// two pass algorithm:
		// 1. if any set of groups or user‐specific permissions denies access, then reject the request.
		// 2. if any set of groups or user‐specific permissions grants access, then allow the request.
		//    if no group or user specific permissions grant access, then reject the request.
		
		for (Permission permission : values()) 
		{
			// A matching denial throws rather than returning false, so callers see an exception
			// instead of a plain refusal. Principals that are neither User nor Group are skipped
			// in both passes.
			if (!permission.isPermitted()) {
				if (permission.getPrincipal().getType() == RelationshipTypes.BrilabexRelationshipTypes.User) {
					if (permission.getPrincipal().matches(context)) {
						throw new InvalidRequestException("Access Denied ", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
					}
				}
				else if (permission.getPrincipal().getType() == RelationshipTypes.BrilabexRelationshipTypes.Group) {
					if (context.groups.containsMember(permission.getPrincipal())) {
						throw new InvalidRequestException("Access Denied ", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
					}
				}
			}
		}
		for (Permission permission : values()) 
		{
			if (permission.isPermitted()) {
				if (permission.getPrincipal().getType() == RelationshipTypes.BrilabexRelationshipTypes.User) {
					if (permission.getPrincipal().matches(context)) {
						return true;
					}
				}
				else if (permission.getPrincipal().getType() == RelationshipTypes.BrilabexRelationshipTypes.Group) {
					if (context.groups.containsMember(permission.getPrincipal())) {
						return true;
					}
				}
			}
		}
		// Reached when nothing matched, including when the collection is empty.
		return false;
	}
	
	
	
	public InfoTable toInfoTable()
	{	
		InfoTable it;
		
		try
		{
			it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.Permissions);
			
			for(Permission assignedPermission : this.values()) 
			{
				ValueCollection values = new ValueCollection();
				values.put("name", new StringPrimitive(assignedPermission.getPrincipal().getName()));
				values.put("type", new StringPrimitive(assignedPermission.getPrincipal().getType().name()));				
				values.put("isPermitted", new BooleanPrimitive(assignedPermission.isPermitted()));
				it.addRow(values);				
			}			
			
		}
		catch(Exception ex)
		{
			// Any failure while building the table yields null instead of a partial table.
			it = null;
		}
		
		return it;
	}	
}
