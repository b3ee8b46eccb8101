/*
 * Keeps per-thread request state in static ThreadLocals: queued events, a transaction-success
 * flag, trace and import flags, the HTTP session, the client IP and a stack of security contexts.
 * Pushing or popping a security context also rebuilds the logging context from the new top of the
 * stack, or clears it when none remains. Getters fall back to false, "???" or null when nothing
 * was set. cleanupContext removes these values, leaving at most an empty security stack, so the
 * thread does not carry them into later work.
 */
package com.brilabex.webservices.context;

import com.brilabex.common.utils.ThreadPoolUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.logging.LoggingContext;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.subsystems.eventprocessing.QueuedEvents;

import java.util.Stack;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;

public class ThreadLocalContext {

    /**
     * Pushing past this depth only logs a warning; the test is size greater than 20, so the first
     * warning comes when the 22nd entry is pushed.
     */
    private static int STACK_WARNING_LIMIT = 20;

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThreadLocalContext.class);

    protected static ThreadLocal<QueuedEvents> _queuedEvents = new ThreadLocal<QueuedEvents>();

    protected static ThreadLocal<Boolean> _transactionSuccessStatus = new ThreadLocal<Boolean>();

    protected static ThreadLocal<Boolean> _traceActive = new ThreadLocal<Boolean>();

    protected static ThreadLocal<Boolean> _importActive = new ThreadLocal<Boolean>();

    protected static ThreadLocal<HttpSession> _session = new ThreadLocal<HttpSession>();

    protected static ThreadLocal<String> _clientIP = new ThreadLocal<String>();

    /**
     * Stack of security contexts for the current thread; the topmost entry is the active one.
     */

    private static ThreadLocal<Stack<SecurityContext>> _securityContextStack = new ThreadLocal<Stack<SecurityContext>>();

    /**
     * Peeks without removing and returns null on an empty stack; the call also creates the
     * thread's stack if none exists yet.
     */
    public static SecurityContext getSecurityContext() {

        SecurityContext currentContext = null;

        if (!securityContextStackIsEmpty()) {

            currentContext = getSecurityContextStack().peek();

            if (_logger.isTraceEnabled())
                _logger.trace("----> CURRENT security context [user: {}, depth: {}]", currentContext.getName(), getSecurityContextStack().size());

        }
        return currentContext;

    }

    /**
     * Pushes the given security context onto the current thread's stack.
     * 
     * @param value The security context to set
     */

    public static void setSecurityContext(SecurityContext value) {

        // Goes through pushSecurityContextEntry, so the logging context also switches to this
        // security context.
        pushSecurityContextEntry(value);

    }

    /**
     * This will only remove the topmost security context from the stack.
     * 
     * @return The removed security context, or null if the stack was empty
     */
    public static SecurityContext clearSecurityContext() {

        return popSecurityContextEntry();

    }

    public static QueuedEvents getQueuedEvents() {

        return _queuedEvents.get();

    }

    public static Boolean isTraceActive() {
        // An unset flag reads as false, so callers never see null.
        if (_traceActive.get() == null) {
            return false;
        }
        return _traceActive.get();
    }

    public static void setTraceActive(Boolean value) {
        _traceActive.set(value);
    }

    public static void clearTraceActive() {
        if (_traceActive.get() != null) {
            _traceActive.remove();
        }
    }

    public static Boolean isImportActive() {
        if (_importActive.get() == null) {
            return false;
        }
        return _importActive.get();
    }

    public static void setImportActive(Boolean value) {
        _importActive.set(value);
    }

    public static void clearImportActive() {
        if (_importActive.get() != null) {
            _importActive.remove();
        }
    }

    public static void setSession(HttpSession value) {
        _session.set(value);
    }

    public static HttpSession getSession() {
        return _session.get();
    }

    public static void clearSession() {
        if (_session.get() != null) {
            _session.remove();
        }
    }

    /**
     * An instance method, although it only reads the static session holder; it returns "???" when
     * no session is bound to the thread.
     */
    public String getSessionId() {
        HttpSession session = getSession();
        if (session == null) {
            return "???";
        }
        return session.getId();
    }

    public static void setClientIP(String value) {
        _clientIP.set(value);
    }

    public static String getClientIP() {
        if (_clientIP.get() != null) {
            return _clientIP.get();
        }
        return "???";
    }

    public static void clearClientIP() {
        if (_clientIP.get() != null) {
            _clientIP.remove();
        }
    }

    /**
     * Any existing queue is cleared and removed before the new one is set, so its events are
     * discarded rather than dispatched.
     */
    public static void setQueuedEvents(QueuedEvents value) {
        if (getQueuedEvents() != null) {
            clearQueuedEvents();
        }
        _queuedEvents.set(value);
    }

    public static void dispatchQueuedEvents() throws Exception {
        QueuedEvents queuedEvents = getQueuedEvents();
        if (queuedEvents != null) {
            // The clone is needed because clearQueuedEvents calls clear on the original object.
            // Clearing before dispatching means the thread holds no queue while the copies are
            // sent, and a failing dispatch cannot leave them queued.
            QueuedEvents currentEvents = queuedEvents.clone();
            clearQueuedEvents();
            currentEvents.dispatchEvents();
        }
    }

    public static void clearQueuedEvents() {
        if (getQueuedEvents() != null) {
            _queuedEvents.get().clear();
            _queuedEvents.remove();
        }
    }

    public static void setTransactionSuccess(boolean status) {
        if (_transactionSuccessStatus.get() == null) {
            _transactionSuccessStatus.set(new Boolean(status));
        } else {
            _transactionSuccessStatus.set(new Boolean(status));
        }
    }

    public static Boolean getTransactionSuccessStatus() {
        if (_transactionSuccessStatus.get() == null) {
            return false;
        } else {
            return _transactionSuccessStatus.get();
        }
    }

    public static void clearTransactionSuccessStatus() {
        if (_transactionSuccessStatus.get() != null) {
            _transactionSuccessStatus.remove();
        }
    }

    private static void clearSecurityContextStack() {

        // Pops the top entry through the normal path so the logging context is updated, then
        // empties and removes the stack holder.
        clearSecurityContext();
        getSecurityContextStack().clear();
        _securityContextStack.remove();

    }

    public static void cleanupContext() {
        clearQueuedEvents();
        clearTransactionSuccessStatus();
        clearTraceActive();
        clearImportActive();
        clearSession();
        clearClientIP();
        // Checking first keeps an empty stack away from popSecurityContextEntry's error log;
        // getSecurityContextStack creates an empty stack here if needed, and that stack stays set.
        if (!getSecurityContextStack().isEmpty()) {
            clearSecurityContextStack();
        }
    }

    /**
     * @return The security context stack for the current thread.
     */
    protected static Stack<SecurityContext> getSecurityContextStack() {

        // Created lazily, so every reader and writer of the stack gets a non-null Stack.
        if (_securityContextStack.get() == null) {

            _securityContextStack.set(new Stack<SecurityContext>());

        }

        return _securityContextStack.get();

    }

    protected static boolean securityContextStackIsEmpty() {

        return getSecurityContextStack().empty();

    }

    protected static void pushSecurityContextEntry(SecurityContext context) {

        if (getSecurityContextStack().size() > STACK_WARNING_LIMIT) {

            _logger.warn("----> Security context stack is growing large : current size = [depth: {}]", getSecurityContextStack().size());

        }

        getSecurityContextStack().push(context);

        // Set LoggingContext based on SecurityContext
        LoggingContext loggingContext = LoggingContext.fromSecurityContext(context);
        // Log output now follows the newly pushed entry until it is popped.
        LogUtilities.setLoggingContext(loggingContext);

        if (_logger.isTraceEnabled())
            _logger.trace("----> ADD security context [user: {}, depth: {}]", context.getName(), getSecurityContextStack().size());

    }

    protected static SecurityContext popSecurityContextEntry() {

        SecurityContext currentContext = null;

        if (!securityContextStackIsEmpty()) {

            currentContext = getSecurityContextStack().pop();

            if (_logger.isTraceEnabled())
                _logger.trace("<---- REMOVE security context [user: {}, depth: {}]", currentContext.getName(), getSecurityContextStack().size());

            // Determine & set LoggingContext for previous SecurityContext
            SecurityContext previousContext = getSecurityContext();

            if (previousContext != null) {

                LoggingContext loggingContext = LoggingContext.fromSecurityContext(previousContext);
                LogUtilities.setLoggingContext(loggingContext);

                if (_logger.isTraceEnabled())
                    _logger.trace("<---- RESTORE security context [user: {}, depth: {}]", previousContext.getName(), getSecurityContextStack().size());

            } else {

                LogUtilities.clearLoggingContext();

                if (_logger.isTraceEnabled())
                    _logger.trace("<---- No security context - stack was empty");

            }

        } else {

            // Popping an empty stack is logged as an error together with the current call stack,
            // and null is returned instead of throwing.
            _logger.error("<---- Unable to restore security context : security context stack was empty");

            _logger.error(ThreadPoolUtilities.getCurrentThreadCallStack());
        }

        return currentContext;

    }

}
