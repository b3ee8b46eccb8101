package com.brilabex.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes bytes, or the UTF-8 bytes of a string, as Base64 text.
 */
public class Base64Encoder {
	private byte[] _content;

	public Base64Encoder(byte[] content) {
		_content = content;
	}

	public Base64Encoder(String content) {
		_content = content.getBytes(StandardCharsets.UTF_8);
	}

	public String processString() {
		// The basic encoder writes one unbroken line, padded with '='.
		return Base64.getEncoder().encodeToString(_content);
	}
}
