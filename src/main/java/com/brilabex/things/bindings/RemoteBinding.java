/*
 * Adds an integer timeout to the generic binding, starting at DEFAULT_TIMEOUT, which is zero.
 */
package com.brilabex.things.bindings;

public class RemoteBinding extends GenericBinding
{

    public static final int DEFAULT_TIMEOUT = 0;
    protected int _timeout = DEFAULT_TIMEOUT;

    public RemoteBinding() {}

    public int getTimeout()
    {
        return _timeout;
    }

    public void setTimeout(int value)
    {
        _timeout = value;
    }
}
