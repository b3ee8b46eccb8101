package com.brilabex.webservices.serialization.html;

/**
 * A labelled link written under an HTML table.
 */
public class HTMLHyperlink {
	/**
	 * The constructor stores both values as given, null included.
	 */
	private String _label = null;
	private String _url = null;

	public HTMLHyperlink(String label, String url) {
		_label = label;
		_url = url;
	}

	public String getLabel() {
		return _label;
	}

	public String getURL() {
		return _url;
	}
}
