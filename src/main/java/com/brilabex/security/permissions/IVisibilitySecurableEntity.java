/*
 * Adds a visible flag and a visibility check of one permission type against a security context.
 */
package com.brilabex.security.permissions;

import com.brilabex.security.context.SecurityContext;

public interface IVisibilitySecurableEntity extends IVisibilitySecurable {
	public boolean isVisible();

	public void checkVisibilityAuthorization(PermissionTypes permission, SecurityContext context) throws Exception;
}
