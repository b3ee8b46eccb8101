/*
 * Declares visibility permissions of an owned securable: get or replace the collection, add or
 * delete one permission by type, and persist, with add, delete and persist declared to throw.
 */
package com.brilabex.security.permissions;

public interface IVisibilitySecurable extends ISecurable {
	public VisibilityPermissionCollection getVisibilityPermissions();

	public void setVisibilityPermissions(VisibilityPermissionCollection value);

	public void addVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception;

	public void deleteVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception;

	public void persistVisibilityPermissions() throws Exception;
}
