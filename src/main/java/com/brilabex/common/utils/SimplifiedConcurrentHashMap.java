/*
 * A ConcurrentHashMap subclass that adds no members or behaviour.
 */
package com.brilabex.common.utils;

import java.util.concurrent.ConcurrentHashMap;

public class SimplifiedConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
	private static final long serialVersionUID = 1L;
}
