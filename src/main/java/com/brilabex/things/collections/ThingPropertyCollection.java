package com.brilabex.things.collections;

import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.NamedObjectCollection;

/**
 * Implementation of a collection of ThingProperties
 *
 */
public class ThingPropertyCollection extends NamedObjectCollection<ThingProperty> {
    
    /**
     * Convert this collection to an InfoTable
     * 
     * @return an empty InfoTable; the properties are not copied into it
     */
    public InfoTable toInfoTable() {
    	// The table is created with no fields or rows, so callers get an empty InfoTable whatever
    	// the collection holds.
    	return new InfoTable();
    }
}
