/*
 * Meta tags keyed by http-equiv rather than name. The getAttributeName override makes the
 * inherited getAttributes emit the stored attribute under http-equiv. Each static factory pairs
 * one header constant with its fixed content value.
 */
package com.brilabex.webservices.serialization.html;

public class HTMLEquivalentMetaTag extends HTMLMetaTag {
	
	public static final String METATAG_HTTPEQUIV_CONTENT_TYPE = "Content-Type";
	public static final String METATAG_HTTPEQUIV_PRAGMA = "pragma";
	public static final String METATAG_HTTPEQUIV_REFRESH = "refresh";
	public static final String METATAG_HTTPEQUIV_CACHE_CONTROL = "cache-control";
	public static final String METATAG_HTTPEQUIV_EXPIRES = "expires";

	public static final String METATAG_CONTENT_NOCACHE = "no-cache, no-store";

	public HTMLEquivalentMetaTag(String attribute, String content) {
		super(attribute, content);
	}

	
	@Override
	public String getAttributeName() {
		return HTMLWriter.ATTRIBUTE_HTTP_EQUIV;
	}

	public static HTMLEquivalentMetaTag createPragmaNoCache() {
		return new HTMLEquivalentMetaTag(METATAG_HTTPEQUIV_PRAGMA, METATAG_CONTENT_NOCACHE);
	}

	public static HTMLEquivalentMetaTag createCacheControlNoCache() {
		return new HTMLEquivalentMetaTag(METATAG_HTTPEQUIV_CACHE_CONTROL, METATAG_CONTENT_NOCACHE);
	}

	public static HTMLEquivalentMetaTag createExpiresNoCache() {
		return new HTMLEquivalentMetaTag(METATAG_HTTPEQUIV_EXPIRES, "-1");
	}

	public static HTMLEquivalentMetaTag createRefresh(Integer refreshRate) {
		// Integer.toString unboxes the argument, so a null refreshRate throws
		// NullPointerException; a rate of 30 gives content 30.
		return new HTMLEquivalentMetaTag(METATAG_HTTPEQUIV_REFRESH, Integer.toString(refreshRate));
	}

	public static HTMLEquivalentMetaTag createContentType(String contentType) {
		return new HTMLEquivalentMetaTag(METATAG_HTTPEQUIV_CONTENT_TYPE, contentType);
	}
}
