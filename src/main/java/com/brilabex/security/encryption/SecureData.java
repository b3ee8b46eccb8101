package com.brilabex.security.encryption;

import com.brilabex.system.configuration.PlatformSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;

/**
 * Reversible encryption of stored secrets: AES in CBC mode with a random IV, written as Base64 of
 * IV followed by ciphertext. The internal key belongs to this installation and is kept in the
 * certificates folder, created on first use; stored user passwords use it. The shared key is the
 * same on every server, so values encrypted with it (password properties in exports, federation
 * and edge traffic) can be read on another server.
 */
public class SecureData {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final String INTERNAL_KEY_FILE = "brilabex.key";
	private static final String SHARED_KEY = "1ef02b8e34aa30429ecdd159152131fc5d95116124350ca8688ba24fc5f73c52";

	private static final SecureRandom _random = new SecureRandom();
	private static byte[] _internalKey = null;

	/**
	 * Values encrypted with the internal key can be read only where this installation's key file
	 * is present.
	 */
	public static String encryptBase64Internal(String value) throws Exception {
		return encrypt(getInternalKey(), value);
	}

	public static String decryptBase64Internal(String value) throws Exception {
		return decrypt(getInternalKey(), value);
	}

	/**
	 * Values from encryptBase64Shared can be read by decryptBase64Shared on another server.
	 */
	public static String encryptBase64Shared(String value) throws Exception {
		return encrypt(Hex.decodeHex(SHARED_KEY.toCharArray()), value);
	}

	public static String decryptBase64Shared(String value) throws Exception {
		return decrypt(Hex.decodeHex(SHARED_KEY.toCharArray()), value);
	}

	/**
	 * Encrypts with a key given as a hex string.
	 */
	public static String encryptBase64(String hexKey, String value) throws Exception {
		return encrypt(Hex.decodeHex(hexKey.toCharArray()), value);
	}

	public static String decryptBase64(String hexKey, String value) throws Exception {
		return decrypt(Hex.decodeHex(hexKey.toCharArray()), value);
	}

	private static String encrypt(byte[] key, String value) throws Exception {
		// A fresh random IV per call makes the same value encrypt differently each time; decrypt
		// reads it back from the first 16 bytes.
		byte[] iv = new byte[IV_LENGTH];
		_random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, toAESKey(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
		// Layout is IV then ciphertext. For example, a 5-byte UTF-8 value pads to one 16-byte
		// block, so 32 bytes, or 44 Base64 characters.
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.encodeBase64String(result);
	}

	private static String decrypt(byte[] key, String value) throws Exception {
		byte[] data = Base64.decodeBase64(value);
		// A valid value holds the IV plus at least one padded block, so 16 bytes or fewer are
		// rejected before the cipher runs.
		if (data.length <= IV_LENGTH)
			throw new Exception("Invalid encrypted value");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, toAESKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
		byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	/**
	 * Any key length is turned into a 256-bit AES key by hashing it.
	 */
	private static SecretKeySpec toAESKey(byte[] key) throws Exception {
		// Changing this derivation changes every key, and values already stored could no longer be
		// decrypted.
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
	}

	/**
	 * Synchronized so that two first callers cannot each generate and write a different key.
	 */
	private static synchronized byte[] getInternalKey() throws Exception {
		if (_internalKey == null) {
			File keyFile = new File(PlatformSettings.getInstance().getCertificateLocation(), INTERNAL_KEY_FILE);
			if (keyFile.exists()) {
				// Trimmed so that whitespace or a trailing newline in the file does not become
				// part of the key.
				_internalKey = Base64.decodeBase64(FileUtils.readFileToString(keyFile, StandardCharsets.US_ASCII).trim());
			} else {
				// Replacing or losing this file makes every value encrypted with the internal key
				// unreadable.
				byte[] key = new byte[32];
				_random.nextBytes(key);
				FileUtils.writeStringToFile(keyFile, Base64.encodeBase64String(key), StandardCharsets.US_ASCII);
				_internalKey = key;
			}
		}
		return _internalKey;
	}
}
