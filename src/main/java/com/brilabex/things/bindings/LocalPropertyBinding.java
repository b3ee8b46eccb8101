/*
 * Adds the name of the source thing, empty by default, to the generic binding and exports it under
 * "sourceThingName".
 */
package com.brilabex.things.bindings;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

public class LocalPropertyBinding extends GenericBinding
{

    /**
     * The outgoing processor compares this name with thing names to find a binding's source.
     */
    protected String _sourceThingName = "";

    public void setSourceThingName(String thingName)
    {
        _sourceThingName = thingName;
    }

    public String getSourceThingName()
    {
        return (_sourceThingName);
    }

    @Override
    public com.brilabex.types.collections.ValueCollection toValueCollection()
    {
        ValueCollection values = super.toValueCollection();
        values.put("sourceThingName", new StringPrimitive(getSourceThingName()));
        return values;
    }
}
