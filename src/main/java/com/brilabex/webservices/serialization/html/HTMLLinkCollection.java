/*
 * List of HTMLLink entries that HTMLWriter.createHead walks in order. The factory returns a
 * one-element list holding a text/css stylesheet link for the given URL.
 */
package com.brilabex.webservices.serialization.html;

import java.util.ArrayList;

public class HTMLLinkCollection extends ArrayList<HTMLLink> {

	public HTMLLinkCollection() {
		super();
	}

	public static HTMLLinkCollection createStylesheetLinkCollection(String stylesheetURL) {
		HTMLLinkCollection coll = new HTMLLinkCollection();
		coll.add(HTMLLink.createStylesheetLink(stylesheetURL));
		return coll;
	}
}
