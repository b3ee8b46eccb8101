/*
 * Checked exception whose four constructors each pass their message and cause straight to
 * Exception, adding no fields or behavior of its own.
 */
package com.brilabex.exceptions;

@SuppressWarnings("serial")
public class CouldNotConnectException extends Exception {
    public CouldNotConnectException() {
        super();
    }

    public CouldNotConnectException(String message) {
        super(message);
    }

    public CouldNotConnectException(Throwable cause) {
        super(cause);
    }

    public CouldNotConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
