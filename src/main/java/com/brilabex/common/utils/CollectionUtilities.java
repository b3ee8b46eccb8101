/*
 * Null-safe emptiness checks: a null collection or map counts as empty, so isNonEmpty is false for
 * null.
 */
package com.brilabex.common.utils;

import java.util.Collection;
import java.util.Map;

public class CollectionUtilities {
	public static boolean isEmpty(Collection collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNonEmpty(Collection collection) {
		return !isEmpty(collection);
	}

	public static boolean isNonEmpty(Map map) {
		return map != null && !map.isEmpty();
	}
}
