/*
 * Declares instance-level visibility permissions: get or replace the whole collection, add or
 * delete one permission of a given type, and persist; it carries no owner methods of its own.
 */
package com.brilabex.security.permissions;

public interface IInstanceVisibilitySecurable {
	public VisibilityPermissionCollection getInstanceVisibilityPermissions();

	public void setInstanceVisibilityPermissions(VisibilityPermissionCollection value);

	public void addInstanceVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception;

	public void deleteInstanceVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception;

	public void persistInstanceVisibilityPermissions() throws Exception;
}
