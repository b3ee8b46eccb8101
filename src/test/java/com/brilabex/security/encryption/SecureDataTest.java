/*
 * Checks the SecureData helpers. The internal key, the shared key and an explicitly given hex key
 * each decrypt what they encrypted, and a value encrypted under one key is refused under another.
 * A second test stores an internally encrypted password on a user and checks that the built-in
 * directory service accepts only that password.
 */
package com.brilabex.security.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brilabex.security.directoryservices.BrilabexDirectoryService;
import com.brilabex.security.users.User;
import com.brilabex.testing.WebAppServer;
import com.brilabex.types.primitives.PasswordPrimitive;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecureDataTest {

	// The internal key is kept under the platform storage, which the shared test server sets up.
	@BeforeAll
	static void platform() throws Exception {
		WebAppServer.start();
	}

	@Test
	void eachKeyRoundTripsAndOnlyItsOwnKeyDecrypts() throws Exception {
		// A non-ASCII character checks that the text survives the round trip intact.
		String internal = SecureData.encryptBase64Internal("pässword");
		assertNotEquals("pässword", internal);
		// Encrypting the same text twice gives different ciphertexts.
		assertNotEquals(internal, SecureData.encryptBase64Internal("pässword"));
		assertEquals("pässword", SecureData.decryptBase64Internal(internal));

		String shared = SecureData.encryptBase64Shared("value");
		assertEquals("value", SecureData.decryptBase64Shared(shared));
		// Decrypting with the wrong key must throw rather than return some other text.
		assertThrows(Exception.class, () -> SecureData.decryptBase64Internal(shared));

		String key = "00112233445566778899aabbccddeeff";
		String withKey = SecureData.encryptBase64(key, "value");
		assertEquals("value", SecureData.decryptBase64(key, withKey));
		assertThrows(Exception.class, () -> SecureData.decryptBase64("ffeeddccbbaa99887766554433221100", withKey));

		// PasswordPrimitive reaches the shared pair by reflection.
		String serialized = new PasswordPrimitive("secret").getEncryptedValue();
		assertNotEquals("secret", serialized);
		assertEquals("secret", PasswordPrimitive.getDecryptedValue(serialized));
	}

	@Test
	void storedPasswordValidatesOnlyTheRightPassword() throws Exception {
		User user = new User();
		user.setName("Alice");
		// The password is stored in its internally encrypted form.
		user.setPassword(SecureData.encryptBase64Internal("right"));
		BrilabexDirectoryService directoryService = new BrilabexDirectoryService();

		directoryService.ValidateCredentials(user, "right");
		assertThrows(Exception.class, () -> directoryService.ValidateCredentials(user, "wrong"));
		// An empty password is refused as well.
		assertThrows(Exception.class, () -> directoryService.ValidateCredentials(user, ""));
	}
}
