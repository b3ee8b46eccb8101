package com.brilabex.communications.client.connection;

import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.messaging.BrilabexMessage;

/**
 * A client connection is also told by its transport when a message or a close frame arrives.
 */
public interface IClientConnection extends IConnection {
	public void messageReceived(BrilabexMessage message) throws Exception;
	/**
	 * No code or reason is passed; this only reports that the other side sent a close frame.
	 */
	public void closeReceived();
}
