/*
 * Tests whether a string is a valid XML name. The first code point must be a name-start character,
 * and every later one a name character.
 */
package com.brilabex.common.utils;

/**
 * Character classes of the XML 1.0 (fifth edition) name production.
 */
public class XMLChar {
	/**
	 * The ranges skip 0xD7 and 0xF7 inside the Latin-1 letters.
	 */
	protected static boolean isNameStartChar(int c) {
		return c == ':' || (c >= 'A' && c <= 'Z') || c == '_' || (c >= 'a' && c <= 'z')
				|| (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
				|| (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
				|| (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
				|| (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
	}

	protected static boolean isNameChar(int c) {
		return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
				|| (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
	}

	/**
	 * @return true when the name can be an XML element or attribute name
	 */
	public static boolean isValidName(String name) {
		if (name == null || name.length() == 0)
			return false;
		int first = name.codePointAt(0);
		if (!isNameStartChar(first))
			return false;
		// Walks code points, not chars, so a surrogate pair is tested as one value against the
		// 0x10000–0xEFFFF range. i then advances by 2 for it and by 1 otherwise.
		for (int i = Character.charCount(first); i < name.length(); ) {
			int c = name.codePointAt(i);
			if (!isNameChar(c))
				return false;
			i += Character.charCount(c);
		}
		return true;
	}
}
