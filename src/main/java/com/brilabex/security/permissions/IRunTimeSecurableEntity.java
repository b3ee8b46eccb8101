/*
 * Adds a run-time check of one permission type on a named resource against a security context;
 * failure surfaces as an exception.
 */
package com.brilabex.security.permissions;

import com.brilabex.security.context.SecurityContext;

public interface IRunTimeSecurableEntity extends IRunTimeSecurable {
	public void checkRunTimeAuthorization(PermissionTypes permission, String name, SecurityContext context, boolean allowSystemUser) throws Exception;
}
