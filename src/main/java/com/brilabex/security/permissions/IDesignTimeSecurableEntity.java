/*
 * Adds a check of one design-time permission type against a security context; it returns nothing,
 * so any failure surfaces as an exception.
 */
package com.brilabex.security.permissions;

import com.brilabex.security.context.SecurityContext;

public interface IDesignTimeSecurableEntity extends IDesignTimeSecurable {
	public void checkDesignTimeAuthorization(PermissionTypes permission, SecurityContext context) throws Exception;
}
