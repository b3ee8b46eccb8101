/*
 * Name/content meta tag whose getAttributes builds the two-entry map that HTMLWriter.writeMetaTag
 * renders. Subclasses change only the key, through getAttributeName, as HTMLEquivalentMetaTag does
 * for http-equiv.
 */
package com.brilabex.webservices.serialization.html;

public class HTMLMetaTag {
	
	public static final String METATAG_NAME_KEYWORDS = "Keywords";
	public static final String METATAG_NAME_DESCRIPTION = "Description";
	
	private String _attribute = null;
	private String _content = null;

	public HTMLMetaTag(String attribute, String content) {

		_attribute = attribute;
		_content = content;
	}

	public String getAttribute() {
		return _attribute;
	}

	public String getContent() {
		return _content;
	}

	public HTMLTagAttributeCollection getAttributes() {

		HTMLTagAttributeCollection hmAttributes = new HTMLTagAttributeCollection();

		// The key comes from the overridable getAttributeName, so a tag built with Keywords yields
		// name='Keywords'.
		hmAttributes.put(getAttributeName(), getAttribute());
		hmAttributes.put(HTMLWriter.ATTRIBUTE_CONTENT, getContent());

		return hmAttributes;
	}

	public String getAttributeName() {
		return HTMLWriter.ATTRIBUTE_NAME;
	}
}
