package com.brilabex.common;

import java.util.HashMap;

/**
 * NamedValueCollection. Collection of key-value pairs.
 *
 */

public class NamedValueCollection extends HashMap<String, Object>
{

    //--------------------------------------------------------------------------------------------------
    // PUBLIC METHODS
    //--------------------------------------------------------------------------------------------------

    /**
     * Constructor.
     */
    public NamedValueCollection() { }

    /**
     * Gets the value for a field.
     * 
     * @param name the field to get the value for 
     * @return the value for the input field
     */
    public Object getValue(String name)
    {
        // Returns null both for a missing key and for a key stored with null.
        return(this.get(name));
    }

    public Object getValueWithDefault(String name, Object defaultValue)
    {
        // A key mapped to null counts as absent, so the default is returned in both cases.
        Object value = this.get(name);
        if (value == null)
            return (defaultValue);
        else
            return (value);
    }
}
