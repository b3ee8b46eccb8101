/*
 * Holds fixed names and initial passwords for the built-in superuser, administrator and system
 * accounts, plus the template and package names used for user things.
 */
package com.brilabex.security.users;

public class DefaultUsers {

	public static final String USER_THING_TEMPLATE = "User";

	public static final String USER_THING_PACKAGE  = "UserThing";

	
	public static final String SUPERUSER_USER_NAME = "SuperUser";
	public static final String ADMINISTRATOR_USER_NAME = "Administrator";	
	
	public static final String INITIAL_ADMINISTRATOR_PASSWORD = "admin";
	public static final String SYSTEM_USER_NAME = "System";

	public static final String INITIAL_SYSTEM_USER_PASSWORD = "";
	public static final String INITIAL_SUPERUSER_USER_PASSWORD = "";

	
}
