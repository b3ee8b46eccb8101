/*
 * Checked exception whose only constructor always sets the message to NOT_IMPLEMENTED_MESSAGE.
 */
package com.brilabex.exceptions;

public class NotImplementedException extends Exception {
    public static final String NOT_IMPLEMENTED_MESSAGE = "Not Implemented";

    public NotImplementedException() {
        super(NOT_IMPLEMENTED_MESSAGE);
    }
}
