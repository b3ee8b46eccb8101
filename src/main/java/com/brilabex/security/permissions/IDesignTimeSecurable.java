/*
 * Declares how a securable object exposes its design-time permissions: a replaceable collection,
 * add and delete by permission type and permission, and a persist call that can throw.
 */
package com.brilabex.security.permissions;

public interface IDesignTimeSecurable extends ISecurable {
	public DesignTimePermissionCollection getDesignTimePermissions();

	public void setDesignTimePermissions(DesignTimePermissionCollection value);

	public void addDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception;

	public void deleteDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception;

	public void persistDesignTimePermissions() throws Exception;
}
