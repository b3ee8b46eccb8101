/*
 * A HashSet of String values that adds no behaviour.
 */
package com.brilabex.squeal.setprocessing.types;

import java.util.HashSet;

public class StringSet extends HashSet<String> {
}
