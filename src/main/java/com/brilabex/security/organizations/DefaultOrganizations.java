/*
 * Declares two fixed organization name constants as public static strings.
 */
package com.brilabex.security.organizations;

public class DefaultOrganizations {

	public static final String EVERYONE      = "Everyone";
	public static final String DEVELOPMENT   = "Development";
}
