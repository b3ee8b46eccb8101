/*
 * Remote binding with a queue flag, off by default.
 */
package com.brilabex.things.bindings;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;

public class RemoteServiceBinding extends RemoteBinding
{
    /**
     * Its value is exported under "enableQueue".
     */
    private boolean _enableQueue = false;

    public void setEnableQueue(boolean value)
    {
        _enableQueue = value;
    }

    public boolean getEnableQueue()
    {
        return _enableQueue;
    }

    @Override
    public ValueCollection toValueCollection()
    {
        ValueCollection values = super.toValueCollection();
        // The timeout is added here because RemoteBinding has no export of its own.
        values.put("timeout", new IntegerPrimitive(this.getTimeout()));
        values.put("enableQueue", new BooleanPrimitive(this.getEnableQueue()));
        return values;
    }
}
