/*
 * Checked exception that carries a message and, optionally, the underlying cause it wraps.
 */
package com.brilabex.communications.common.endpoints;

public class EndpointConnectException extends Exception {

    public EndpointConnectException(String message) {
        super(message);
    }

    /**
     * Passing the cause keeps its stack trace chained under this exception.
     */
    public EndpointConnectException(String message, Throwable cause) {
        super(message,cause);
    }
}
