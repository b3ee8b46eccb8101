package com.brilabex.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class StringUtilities {
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isEmpty(String value) {
		return isNullOrEmpty(value);
	}

	public static boolean isNonEmpty(String value) {
		return !isNullOrEmpty(value);
	}

	public static boolean isNullOrEmptyOrWildcard(String value) {
		// Only the wildcard test trims. " * " counts as a wildcard, but "   " does not, since it
		// is not empty and trims to "".
		return isNullOrEmpty(value) || "*".equals(value.trim());
	}

	/**
	 * Null-safe equality: two nulls are equivalent, a null and a value are not.
	 */
	public static boolean areEquivalent(String s1, String s2) {
		if (s1 == null)
			return s2 == null;
		return s1.equals(s2);
	}

	/**
	 * "true" in any case gives true; anything else, null included, gives false.
	 */
	public static boolean parseBoolean(String value) {
		// Surrounding whitespace is ignored, so " TRUE " gives true.
		return value != null && Boolean.parseBoolean(value.trim());
	}

	/**
	 * A null or empty value gives 0; anything else must be an integer.
	 */
	public static int parseInt(String value) {
		// Whitespace-only text also gives 0. Surrounding spaces are trimmed, and any other
		// non-integer text throws NumberFormatException.
		if (isNullOrEmpty(value) || value.trim().length() == 0)
			return 0;
		return Integer.parseInt(value.trim());
	}

	/**
	 * Splits a comma separated list, trimming each entry. Null or empty gives an empty array.
	 */
	public static String[] stringToList(String value) {
		if (isNullOrEmpty(value) || value.trim().length() == 0)
			return new String[0];
		ArrayList<String> items = new ArrayList<String>();
		// Empty entries are dropped: "a,,b, " gives ["a", "b"].
		for (String item : value.split(",")) {
			item = item.trim();
			if (item.length() > 0)
				items.add(item);
		}
		return items.toArray(new String[items.size()]);
	}

	/**
	 * "enabled" becomes "Enabled": only the first character changes.
	 */
	public static String capitalize(String value) {
		if (isNullOrEmpty(value))
			return value;
		return value.substring(0, 1).toUpperCase() + value.substring(1);
	}

	/**
	 * "STRING" becomes "String": first character upper case, the rest lower case.
	 */
	public static String toCapitalized(String value) {
		if (isNullOrEmpty(value))
			return value;
		return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
	}

	/**
	 * "CommonResults" becomes "commonResults": only the first character changes.
	 */
	public static String toCamelCase(String value) {
		if (isNullOrEmpty(value))
			return value;
		return value.substring(0, 1).toLowerCase() + value.substring(1);
	}

	/**
	 * Makes HTML text safe inside XHTML: the HTML-only entity &amp;nbsp; becomes its numeric
	 * reference, and an ampersand that starts no entity is escaped.
	 */
	public static String fixHTMLEncoding(String value) {
		if (isNullOrEmpty(value))
			return value;
		// &nbsp; must be replaced first, because the lookahead would otherwise keep it as an
		// entity. Existing references survive: in "a & b &amp; &#160;" only the first ampersand
		// changes.
		return value.replace("&nbsp;", "&#160;").replaceAll("&(?!#?[A-Za-z0-9]+;)", "&amp;");
	}

	/**
	 * Throws when the value is not made of hex digits only, or is longer than maxLength.
	 */
	public static void validateHexString(String value, int maxLength) throws Exception {
		// Either case of hex digit is accepted, and the length is only checked once the characters
		// pass.
		if (isNullOrEmpty(value) || !value.matches("[0-9a-fA-F]+"))
			throw new Exception("Invalid hex string");
		if (value.length() > maxLength)
			throw new Exception("Hex string exceeds " + maxLength + " characters");
	}

	/**
	 * Reads the stream as UTF-8 text, closing it afterwards when close is true.
	 */
	public static String readFromStream(InputStream stream, boolean close) throws Exception {
		try {
			// When close is true, the stream is closed even if reading fails.
			return IOUtils.toString(stream, "UTF-8");
		}
		finally {
			if (close)
				stream.close();
		}
	}

	public static String readFromFile(File file) throws Exception {
		// The file stream is always closed, because readFromStream is asked to close it.
		return readFromStream(new FileInputStream(file), true);
	}
}
