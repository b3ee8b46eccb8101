/*
 * A HashSet of IPrimitiveType values that adds no behaviour.
 */
package com.brilabex.squeal.setprocessing.types;

import com.brilabex.types.primitives.IPrimitiveType;

import java.util.HashSet;

public class ValueSet extends HashSet<IPrimitiveType> {
}
