/*
 * Runs one event through one handler thing on a worker thread, inside its own transaction. It
 * installs the event's security context and trace flag in the thread-local context and calls
 * processEvent. It then always commits and dispatches events queued during handling, but only if
 * the handler completed. Finally it clears the context for the thread's next task.
 */
package com.brilabex.system.subsystems.eventprocessing;

import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.things.Thing;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.slf4j.Logger;

/**
 * EventRouter creates one instance per subscriber per event and hands it to its thread pool.
 */
public class EventInstance implements Runnable {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EventInstance.class);
	
	public Thing _handlerThing;
	public BrilabexEvent _event;
	
	public EventInstance(Thing thing, BrilabexEvent event) {
		this._handlerThing = thing;
		this._event = event;
	}
	
	@Override
	public void run() {
		if(_logger.isDebugEnabled()) _logger.debug("Starting event processing for event : " + _event.getEventDescriptor() + " on behalf of " + _handlerThing.getName());

		ITransactionState transaction = TransactionFactory.createTransactionState();
		// Every failure is caught and logged against the handler thing's name, so nothing
		// propagates out of run to the executor.
		try {
			transaction.start();
			
			if(_logger.isDebugEnabled()) _logger.debug("Starting execution of event : " + _event.getEventDescriptor() + " on behalf of " + _handlerThing.getName());
	        // Set before processEvent so that authorization checks and tracing inside the handler
	        // see the identity and trace setting of the event's originator.
	        ThreadLocalContext.setSecurityContext(_event.getSecurityContext());
	        ThreadLocalContext.setTraceActive(_event.isTraceActive());
			_handlerThing.processEvent(_event);
            transaction.success();
            // Reached only when processEvent returns normally; the dispatch step in finally is
            // gated on this flag.
            ThreadLocalContext.setTransactionSuccess(true);
			if(_logger.isDebugEnabled()) _logger.debug("Completed execution of event : " + _event.getEventDescriptor() + " on behalf of " + _handlerThing.getName());
		} catch (Exception eExecute) {
			Object[] params = {_event.getEventDescriptor(), eExecute.getMessage()};
			LogUtilities.logInstanceError(_handlerThing.getName(), _logger, "Error Executing Event Handler for event {} : {}", params);
			LogUtilities.logInstanceExceptionDetails(_handlerThing.getName(), EventInstance.class, eExecute);
		} catch (Throwable tExecute) {
			Object[] params = {_event.getEventDescriptor(), tExecute.getMessage()};
			LogUtilities.logInstanceError(_handlerThing.getName(), _logger, "Throwable Error Executing Event Handler for event {} : {}", params);
			LogUtilities.logInstanceExceptionDetails(_handlerThing.getName(), EventInstance.class, tExecute);
		} finally {
			try { 
				// The commit is attempted on every path, including after a handler failure, and a
				// commit exception is only logged.
				transaction.commit();
			} catch (Exception eCommit) {
				_logger.error("Unable to commit transaction : " + eCommit.getMessage());
			}

			if (ThreadLocalContext.getTransactionSuccessStatus()) {
				try {
					// Queued events are dispatched after the commit, so their handlers run once
					// the data written by this handler has been committed.
					ThreadLocalContext.dispatchQueuedEvents();
				} catch (Exception ePostProcessEvents) {
					_logger.error("Unable to post-process events after database commit", ePostProcessEvents);
				}
			}
			// Runs on every path and after dispatch. Pool threads are reused, so the thread-local
			// state set above must not remain for the next event.
			ThreadLocalContext.cleanupContext();

			if(_logger.isDebugEnabled()) _logger.debug("Completed event processing for : " + _event.getEventDescriptor() + " on behalf of " + _handlerThing.getName());
		}
	}
}
