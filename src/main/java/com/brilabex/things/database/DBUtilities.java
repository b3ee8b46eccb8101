/*
 * Rewrites every <<name>> token in a query string into [[name]] form and leaves the rest of the
 * text as it is.
 */
package com.brilabex.things.database;

import com.brilabex.types.collections.ValueCollection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBUtilities {
	
	protected static String prefixPattern = "\\<\\<"; 
	protected static String suffixPattern = "\\>\\>";
	protected static String nullPattern = "";

	/**
	 * Only word characters may sit between the delimiters, so "<<user_id>>" matches but "<<a b>>"
	 * does not.
	 */
	protected static Pattern _paramPattern = Pattern.compile(prefixPattern + "\\w+" + suffixPattern);

	public static String replaceQueryTokens(String query, ValueCollection params) {
		// Scans the original query, so the edits made to parsedQuery never shift the match
		// positions.
		Matcher matches = _paramPattern.matcher(query);
		String parsedQuery = query;
		while (matches.find()) {
			String match = matches.group();
			String scrubbed = match.replaceAll(prefixPattern, nullPattern).replaceAll(suffixPattern, nullPattern);
			QueryParam qp = new QueryParam();
			qp.name = scrubbed;
			// Replaces every copy of the token at once, so a repeated token is already rewritten
			// when it is found again.
			parsedQuery = parsedQuery.replace(match, "[[" + scrubbed + "]]");
		}
		return parsedQuery;
	}
}
