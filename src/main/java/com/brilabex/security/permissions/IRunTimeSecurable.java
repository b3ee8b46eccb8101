/*
 * Declares run-time permissions of a securable that also has an owner through ISecurable; add and
 * delete take a resource name besides the permission type and permission.
 */
package com.brilabex.security.permissions;

public interface IRunTimeSecurable extends ISecurable {
	public RunTimePermissionCollection getRunTimePermissions();

	public void setRunTimePermissions(RunTimePermissionCollection value);

	public void addRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission) throws Exception;

	public void deleteRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission) throws Exception;

	public void persistRunTimePermissions() throws Exception;
}
