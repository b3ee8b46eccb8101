/*
 * Declares instance-level run-time permissions; unlike the design-time and visibility forms, add
 * and delete also take a resource name, so each grant is keyed by a resource name as well.
 */
package com.brilabex.security.permissions;

public interface IInstanceRunTimeSecurable {
	public RunTimePermissionCollection getInstanceRunTimePermissions();

	public void setInstanceRunTimePermissions(RunTimePermissionCollection value);

	public void addInstanceRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission) throws Exception;

	public void deleteInstanceRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission) throws Exception;

	public void persistInstanceRunTimePermissions() throws Exception;
}
