/*
 * Gives Property objects their own NamedObjectCollection type without adding any members.
 */
package com.brilabex.types.properties.collections;

import com.brilabex.types.collections.NamedObjectCollection;
import com.brilabex.types.properties.Property;

public class PropertyCollection extends NamedObjectCollection<Property> {

}
