/*
 * Runtime permission map for one resource, created with an empty collection for every runtime
 * permission type.
 */
package com.brilabex.security.permissions;

public class RunTimeResourcePermissions extends AssignedPermissionMap
{
	public RunTimeResourcePermissions()
	{
		for(final PermissionTypes permission : PermissionTypes.RUNTIME_PERMISSIONS) {
			_permissions.put(permission, new AssignedPermissionCollection());
		}		
	}
}
