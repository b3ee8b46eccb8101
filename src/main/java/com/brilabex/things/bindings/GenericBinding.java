/*
 * Holds a binding's name and source name, both empty strings by default. toValueCollection exports
 * them under the keys "name" and "sourceName", and subclasses call it and add keys of their own.
 */
package com.brilabex.things.bindings;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

public class GenericBinding
{

    protected String _sourceName = "";
    protected String _name = "";

    public GenericBinding() {}

    public void setSourceName(String property)
    {
        _sourceName = property;
    }

    public String getSourceName()
    {
        return (_sourceName);
    }

    public void setName(String property)
    {
        _name = property;
    }

    public String getName()
    {
        return (_name);
    }

    public com.brilabex.types.collections.ValueCollection toValueCollection()
    {
        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(getName()));
        values.put("sourceName", new StringPrimitive(getSourceName()));
        return values;
    }
}
