/*
 * Checked exception raised when the message store has no room for another message; the no-argument
 * form supplies a fixed default message, while the other constructors pass message, cause and
 * suppression settings to Exception unchanged.
 */
package com.brilabex.system.subsystems.messagestore.store;

public class MessageStoreFullException extends Exception {
    public MessageStoreFullException() {
        super("Message Store is Full");
    }
    public MessageStoreFullException(String message) {
        super(message);
    }
    public MessageStoreFullException(Throwable cause) {
        super(cause);
    }
    public MessageStoreFullException(String message, Throwable cause) {
        super(message, cause);
    }
    public MessageStoreFullException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
