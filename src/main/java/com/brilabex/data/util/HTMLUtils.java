package com.brilabex.data.util;

import java.io.StringReader;

import org.apache.solr.analysis.HTMLStripReader;

public class HTMLUtils {

	// characters that indicate end of a phrase

	public static final String PUNCTUATION_CHARACTERS = ",.!?";

	// characters to treat as spaces to break up words.

	public static final String SPECIAL_CHARACTERS = "[]{}<>()";

	//------------------------------------------------------------------------------------------------------------------

	public static String stripHTML(String input) throws Exception {

		// Markup is removed first, so the character filtering below only sees the text that
		// HTMLStripReader passes through.
		HTMLStripReader reader = new HTMLStripReader(new StringReader(input));
		int no			= 1;
		int length		= 8192;
		StringBuilder	sb			= new StringBuilder();
		char[]			chars		= new char[length];
		
		while ((no = reader.read(chars, 0, length)) != -1) 
			sb.append(chars,0,no);
		
		char		ch;
		// drop punctuation chars and change special chars to spaces.
		StringBuilder stripped	= new StringBuilder();
		int			charNo		= 0;
        int stringLength = sb.length();
		
		for (charNo=0;charNo<stringLength;charNo++) {
			ch = sb.charAt(charNo);
			// Punctuation is dropped outright, while bracket characters become spaces, so "a(b).c"
			// turns into "a b c".
			if (PUNCTUATION_CHARACTERS.indexOf(ch)>=0) continue;
			if (SPECIAL_CHARACTERS.indexOf(ch)>=0) stripped.append(' ');
			else stripped.append(ch);
		}
		
		reader.close();
		
		return stripped.toString(); 
	}
}
