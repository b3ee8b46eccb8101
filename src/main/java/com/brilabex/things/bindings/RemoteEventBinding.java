/*
 * Generic binding with no added state or behaviour; only its type tells it apart.
 */
package com.brilabex.things.bindings;

public class RemoteEventBinding extends GenericBinding
{

    public RemoteEventBinding()
    {
        super();
    }
}
