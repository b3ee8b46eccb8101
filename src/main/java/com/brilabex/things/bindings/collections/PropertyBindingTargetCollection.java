/*
 * Map from string keys to property binding targets, with no added behavior.
 */
package com.brilabex.things.bindings.collections;

import com.brilabex.things.bindings.PropertyBindingTarget;

import java.util.HashMap;

public class PropertyBindingTargetCollection extends HashMap<String, PropertyBindingTarget> {
}
