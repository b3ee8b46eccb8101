package com.brilabex.communications.client;

/**
 * Exception Thrown when Remote Client Connection is Lost.
 * 
 */
public class ConnectionException extends Exception {

	/**
	 * Constructs new Connection Exception error based upon the provided parameters
	 * 
	 * @param message
	 *            - Message providing context as to the cause of the exception
	 */
	public ConnectionException(String message) {
		// Only a message is kept; no cause is chained to this exception.
		super(message);
	}
}
