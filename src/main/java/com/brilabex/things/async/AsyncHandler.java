/*
 * Runs a service handler on a new daemon thread, under a given security context and inside its own
 * transaction. run sets the thread-local security context, starts the transaction, runs the
 * handler and marks success. The commit is attempted whether or not the handler failed. Queued
 * events are dispatched only when the success flag is set, and the thread-local context is cleared
 * at the end. executeNow builds a handler and starts it in one call.
 */
package com.brilabex.things.async;

import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.slf4j.Logger;

public class AsyncHandler implements Runnable
{

    IServiceProvider provider;
    IServiceHandler handler;
    SecurityContext securityContext;
    ValueCollection params;
    Logger logger;

    public AsyncHandler(IServiceProvider provider, IServiceHandler handler, SecurityContext securityContext,ValueCollection params, Logger logger)
    {
        this.provider = provider;
        this.handler = handler;
        this.securityContext = securityContext;
        this.params = params;
        this.logger = logger;
    }

    public void execute()
    {
        // The thread is named provider_service; for example, provider "Plant" and service
        // "Restart" give "Plant_Restart". As a daemon thread it does not keep the JVM running.
        Thread thread = new Thread(this);
        thread.setName(this.provider.getName() + "_" + this.handler.getServiceDefinition().getName());
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run()
    {
        // Set first so that the transaction and the handler run under the caller's security
        // context on this thread.
        ThreadLocalContext.setSecurityContext(this.securityContext);

        ITransactionState transaction = TransactionFactory.createTransactionState();
        try
        {
            transaction.start();
            this.handler.processService(provider,this.params);
            transaction.success();
            // An exception from the handler or from success() skips this line, so the events below
            // are not dispatched.
            ThreadLocalContext.setTransactionSuccess(true);
        }
        catch (Exception eExecute)
        {
            logger.error("Async Execution Failed in " + Thread.currentThread().getName() + " [" + eExecute.getMessage() + "]");
        }
        finally
        {
            try
            {
                // Commit is called whether or not the handler threw. If the commit fails, the
                // error is logged and the steps below still run.
                transaction.commit();
            }
            catch (Exception eCommit)
            {
                logger.error("Unable to commit transaction : " + eCommit.getMessage());
            }

            // Queued events are dispatched only after the commit, and only when the success flag
            // is set.
            if (ThreadLocalContext.getTransactionSuccessStatus())
            {
                try
                {
                    ThreadLocalContext.dispatchQueuedEvents();
                }
                catch (Exception ePostProcessEvents)
                {
                    logger.error("Unable to post-process events after database commit",ePostProcessEvents);
                }
            }
            // Runs last and runs even when dispatching the events failed, so the thread-local
            // state is cleared on every path.
            ThreadLocalContext.cleanupContext();
        }
    }

    public static void executeNow(IServiceProvider provider, IServiceHandler handler, SecurityContext securityContext,ValueCollection params, Logger logger)
    {
        new AsyncHandler(provider,handler,securityContext,params,logger).execute();
    }
}
