package com.brilabex.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped. Invalid
 * input throws IllegalArgumentException.
 */
public class Base64Decoder {
	private String _content;

	public Base64Decoder(String content) {
		_content = content;
	}

	public byte[] processBytes() {
		// The MIME decoder is what skips line breaks and characters outside the alphabet; the
		// basic decoder would reject them.
		return Base64.getMimeDecoder().decode(_content);
	}

	/**
	 * @return the decoded bytes read as UTF-8 text
	 */
	public String processString() {
		return new String(processBytes(), StandardCharsets.UTF_8);
	}
}
