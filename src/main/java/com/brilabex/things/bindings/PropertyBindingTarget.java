/*
 * Plain holder for the destination of a property binding: the destination thing, its name and the
 * property name. The outgoing processor fills it when it activates a binding and later removes it
 * by the thing name.
 */
package com.brilabex.things.bindings;

import com.brilabex.things.Thing;

public class PropertyBindingTarget
{
    protected String _thingName;
    protected String _propertyName;
    protected Thing _thing;

    public Thing getThing()
    {
        return _thing;
    }

    public void setThing(Thing thing)
    {
        _thing = thing;
    }

    public void setThingName(String thing)
    {
        _thingName = thing;
    }

    public String getThingName()
    {
        return (_thingName);
    }

    public void setPropertyName(String property)
    {
        _propertyName = property;
    }

    public String getPropertyName()
    {
        return (_propertyName);
    }

}
