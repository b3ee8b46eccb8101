/*
 * Holds the rel, href and type of a LINK element and turns them into an attribute map that
 * HTMLWriter.writeLink renders. The static factories fix rel and type for stylesheet and icon
 * links.
 */
package com.brilabex.webservices.serialization.html;

public class HTMLLink {
	
	public static final String TYPE_ICON = "image/x-icon";
	public static final String TYPE_CSS = "text/css";
	
	private String _rel = null;
	private String _href = null;
	private String _type = null;

	public HTMLLink(String rel, String href, String type) {

		_rel = rel;
		_href = href;
		_type = type;
	}

	public String getRel() {
		return _rel;
	}

	public String getLink() {
		return _href;
	}

	public String getType() {
		return _type;
	}

	/**
	 * Null fields are still put into the map, and startTag skips any attribute whose value is
	 * null, so a link with a null type renders without a type attribute.
	 */
	public HTMLTagAttributeCollection getAttributes() {

		HTMLTagAttributeCollection hmAttributes = new HTMLTagAttributeCollection();

		hmAttributes.put(HTMLWriter.ATTRIBUTE_REL, getRel());
		hmAttributes.put(HTMLWriter.ATTRIBUTE_HREF, getLink());
		hmAttributes.put(HTMLWriter.ATTRIBUTE_TYPE, getType());

		return hmAttributes;
	}

	public static HTMLLink createStylesheetLink(String stylesheetURL) {
		return new HTMLLink("Stylesheet", stylesheetURL, TYPE_CSS);
	}

	public static HTMLLink createIconLink(String icon) {
		return new HTMLLink("icon", icon, TYPE_ICON);
	}
}
