package com.brilabex.webservices.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.UserManager;

import org.json.JSONObject;

/**
 * Turns the credentials carried in a subscribe message into a SecurityContext, or throws
 * InvalidRequestException with a forbidden status.
 */
public class Validator {
	
	/**
	 * A non-empty application key takes precedence, and user and password are then not read at
	 * all.
	 */
	public static SecurityContext validateCredentials(JSONObject jsonMessage) throws Exception {
		// Check for an application key in the request.
		String appKey = jsonMessage.optString("applicationKey");

		if(StringUtilities.isNonEmpty(appKey)) {
			// See if application key is valid
			ApplicationKey applicationKey = ApplicationKeyManager.getInstance().getApplicationKeyByID(appKey);

			// Validate the application key is a real application key
			if(applicationKey != null) {
				try {
					return SecurityContext.createUserContext(applicationKey.getAssociatedUser());
				} catch(Exception e) {
					// Any failure to build a context for the key's associated user is reported as
					// forbidden, and the original cause is dropped.
					throw new InvalidRequestException("Invalid Application Key User", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
				}
			} else {
				throw new InvalidRequestException("Invalid Application Key", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
		} else {
			// Check for a user and password.
			String userName = jsonMessage.optString("user");
			// optString returns "" for a missing key, so absent fields fail the emptiness check
			// below rather than producing null.
			String password = jsonMessage.optString("password");

			// Check if required fields are included.
			if ((!StringUtilities.isNullOrEmpty(userName)) && (!StringUtilities.isNullOrEmpty(password))) {

				// Look up the user and verify the password
				User user = UserManager.getInstance().getEntityDirect(userName);

				// An unknown user, a wrong password and missing fields all produce the same
				// message and status, so callers cannot tell them apart.
				if (user != null) {
					if (user.comparePassword(password)) {
						return SecurityContext.createUserContext(user);
					} else {
						throw new InvalidRequestException("Invalid User Credentials", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
					}
				} else {
					throw new InvalidRequestException("Invalid User Credentials", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
				}
			} else {
				throw new InvalidRequestException("Invalid User Credentials", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
		}
	}
	
	/**
	 * Follows the same rules as the JSON overload, reading from the claims map. A non-String value
	 * stored under one of these keys causes a ClassCastException instead of a forbidden error.
	 */
	public static SecurityContext validateCredentials(SecurityClaims claims) throws Exception {
		// Check for an application key in the request.
		String appKey = claims.getClaims().get("applicationKey");

		if(StringUtilities.isNonEmpty(appKey)) {
			// See if application key is valid
			ApplicationKey applicationKey = ApplicationKeyManager.getInstance().getApplicationKeyByID(appKey);

			// Validate the application key is a real application key
			if(applicationKey != null) {
				try {
					return SecurityContext.createUserContext(applicationKey.getAssociatedUser());
				} catch(Exception e) {
					throw new InvalidRequestException("Invalid Application Key User", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
				}
			} else {
				throw new InvalidRequestException("Invalid Application Key", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
		} else {
			// Check for a user and password.
			String userName = claims.getClaims().get("user");
			String password = claims.getClaims().get("password");

			// Check if required fields are included.
			if ((!StringUtilities.isNullOrEmpty(userName)) && (!StringUtilities.isNullOrEmpty(password))) {

				// Look up the user and verify the password
				User user = UserManager.getInstance().getEntityDirect(userName);

				if (user != null) {
					if (user.comparePassword(password)) {
						return SecurityContext.createUserContext(user);
					} else {
						throw new InvalidRequestException("Invalid User Credentials", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
					}
				} else {
					throw new InvalidRequestException("Invalid User Credentials", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
				}
			} else {
				throw new InvalidRequestException("Invalid User Credentials", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
		}
	}
	
}
