/*
 * Wraps one service call on a remote thing as a Callable, so it can be scheduled on a thread pool
 * and its InfoTable result collected through a Future. The constructor only stores the target,
 * service name, parameters and result type. call() makes the request when the executor runs it.
 */
package com.brilabex.system.subsystems.websockets;

import com.brilabex.communications.common.ObjectToString;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncServiceTask implements Callable<InfoTable>
{
    private static final Logger LOG = LoggerFactory.getLogger(WSCommunicationsSubsystem.class);
    
    private RemoteThing thing;
    private String service;
    private ValueCollection params;
    private BaseTypes resultType;

    public AsyncServiceTask(RemoteThing t, String serviceName, ValueCollection params, BaseTypes resultType) throws Exception
    {
        this.thing = t;
        this.service = serviceName;
        this.params = params;
        this.resultType = resultType;
    }

    @Override
    public InfoTable call() throws Exception
    {
        InfoTable it = null;
        
        // Any failure is logged and its stack trace is printed to standard output, so the Future
        // completes with null instead of failing with an ExecutionException.
        try
        {
            it = thing.callService(service, params, resultType);
        }
        catch(Exception e)
        {
            LOG.warn("Could not dispatch async service request [" + service + "] : " + e.getMessage());
            e.printStackTrace(System.out);
        }
        
        return it;
    }
    
    @Override
    public String toString()
    {
        // thing must be non-null here, because both its name and its identifier are read directly.
        ObjectToString buf = new ObjectToString(this);
        buf.append("thing", this.thing.getName());
        buf.append("identifier", this.thing.getEffectiveIdentifier());
        buf.append("service", this.service);
        return buf.toString();
    }

}
