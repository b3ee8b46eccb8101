/*
 * Ordered list of HTMLHyperlink entries that allows duplicates; put builds each entry from a label
 * and a URL and appends it.
 */
package com.brilabex.webservices.serialization.html;

import java.util.ArrayList;

public class HTMLHyperlinkCollection extends ArrayList<HTMLHyperlink>{

	public HTMLHyperlinkCollection() {
		super();
	}

	public void put(String label, String url) {
		this.add(new HTMLHyperlink(label, url));
	}
}
