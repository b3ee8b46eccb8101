package com.brilabex.webservices.serialization.html;

import java.util.ArrayList;

public class HTMLMetaTagCollection extends ArrayList<HTMLMetaTag> {

	public HTMLMetaTagCollection() {
		super();
	}

	public static HTMLMetaTagCollection createNoCacheMetaTags(String contentType) {

		HTMLMetaTagCollection tags = new HTMLMetaTagCollection();
	
		tags.add(HTMLEquivalentMetaTag.createContentType(contentType));
		tags.add(HTMLEquivalentMetaTag.createCacheControlNoCache());
		tags.add(HTMLEquivalentMetaTag.createExpiresNoCache());
		tags.add(HTMLEquivalentMetaTag.createPragmaNoCache());
		
		return tags;
	}
}
