/*
 * Two-valued connection status: not connected or connected.
 */
package com.brilabex.things.connections;

public enum ConnectionStatus {
	NOT_CONNECTED,
	CONNECTED
}
