/*
 * Names the four authentication schemes and offers static checks that classify a string or an enum
 * value by case-insensitive prefix against those names. The String checks do the matching, and the
 * enum overloads pass name() to them.
 */
package com.brilabex.security.authentication;

public enum AuthenticationTypes {
	AUTH_HTTP_BASIC,
	AUTH_BRILABEX_APPKEY,
	AUTH_BRILABEX_BASIC,
	AUTH_BRILABEX_FORM;
	
	
	/**
	 * Accepts only the HTTP basic, app key and BrilaBex basic names; AUTH_BRILABEX_FORM is not
	 * valid here.
	 */
	public static boolean isValidType(String authType) {
		boolean isValid = false;
		if (isHttpAuthentication(authType) || isCustomAuthentication(authType)) isValid = true;
		
		return isValid;
	}

	/**
	 * Uppercases the header and tests the HTTP basic name before the app key name. Any other
	 * prefix, including the BrilaBex basic name, yields null.
	 */
	public static AuthenticationTypes AuthorizationHeader2AuthType(String authorizationHeader) {
		AuthenticationTypes authType = null;
		String authorization = authorizationHeader.toUpperCase();
		
		if (authorization.startsWith(AUTH_HTTP_BASIC.name())) {
			authType = AuthenticationTypes.AUTH_HTTP_BASIC;
		} else if (authorization.startsWith(AUTH_BRILABEX_APPKEY.name())) {
			authType = AuthenticationTypes.AUTH_BRILABEX_APPKEY;
		}
		
		return authType;
	}
	
	public static boolean isHttpAuthentication(AuthenticationTypes authType) {
		return isHttpAuthentication(authType.name());
	}
	
	public static boolean isHttpAuthentication(String authType) {
		boolean isValid = false;
		// This is a prefix test, not equality, so "auth_http_basic2" also matches, and null gives
		// false.
		if (authType != null && authType.toUpperCase().startsWith(AUTH_HTTP_BASIC.name())) isValid = true;
		
		return isValid;
	}
	
	public static boolean isCustomAuthentication(AuthenticationTypes authType) {
		return isCustomAuthentication(authType.name());
	}
	
	public static boolean isCustomAuthentication(String authType) {
		boolean isValid = false;
		// Either custom name counts; the form name does not.
		if (authType != null && (authType.toUpperCase().startsWith(AUTH_BRILABEX_APPKEY.name()) 
				|| authType.toUpperCase().startsWith(AUTH_BRILABEX_BASIC.name()))) isValid = true;
		return isValid;
	}

}
