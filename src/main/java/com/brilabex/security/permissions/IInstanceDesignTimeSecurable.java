/*
 * Mirrors the design-time permission contract for permissions held per instance, with
 * instance-prefixed names; it stands alone and does not extend ISecurable, so it carries no owner
 * methods.
 */
package com.brilabex.security.permissions;

public interface IInstanceDesignTimeSecurable {
	public DesignTimePermissionCollection getInstanceDesignTimePermissions();

	public void setInstanceDesignTimePermissions(DesignTimePermissionCollection value);

	public void addInstanceDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception;

	public void deleteInstanceDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception;

	public void persistInstanceDesignTimePermissions() throws Exception;
}
