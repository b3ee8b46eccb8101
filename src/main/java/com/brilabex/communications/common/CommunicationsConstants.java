/*
 * Holds the protocol version bounds and the zero values that mark session and endpoint ids as
 * uninitialized.
 */
package com.brilabex.communications.common;

public class CommunicationsConstants {
	public static final byte CURRENT_PROTOCOL_VERSION = 1;
	public static final byte MINIMUM_PROTOCOL_VERSION = 1;
	public static final int UNINITIALIZED_SESSION_ID = 0;
	public static final int UNINITIALIZED_ENDPOINT_ID = 0;
}
