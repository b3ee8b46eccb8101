package com.brilabex.security.directoryservices;

import com.brilabex.security.users.User;

/**
 * Validates against the password stored with the user.
 */
public class BrilabexDirectoryService extends DirectoryService {

	@Override
	public void ValidateCredentials(User user, String password) throws Exception {
		// Returning normally accepts the credentials; the error message names the user, never the
		// password.
		if (!user.comparePassword(password)) {
			throw new Exception("Invalid password for user [" + user.getName() + "]");
		}
	}
}
