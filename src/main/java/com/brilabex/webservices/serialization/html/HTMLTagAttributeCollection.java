/*
 * Attribute-name-to-value map passed to HTMLWriter's tag methods, which skip null values.
 * hasValidAttribute tests the same non-null condition, so an absent key and a null value both
 * count as invalid.
 */
package com.brilabex.webservices.serialization.html;

import java.util.HashMap;

public class HTMLTagAttributeCollection extends HashMap<String, Object> {
	
	public HTMLTagAttributeCollection() {
		super();
	}

	public boolean hasValidAttribute(String attribute) {
		return (this.get(attribute) != null);
	}
}
