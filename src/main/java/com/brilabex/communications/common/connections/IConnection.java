package com.brilabex.communications.common.connections;

import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;

/**
 * A single websocket connection of a communication endpoint, on the client or the server side.
 */
public interface IConnection {
	public String getId();
	public void setId(String value);
	public void setCommunicationEndpoint(CommunicationEndpoint value);
	public boolean isConnected();
	public void close() throws Exception;
	public void sendTextMessage(String message) throws Exception;
	public void sendBinaryMessage(byte[] message) throws Exception;
	/**
	 * The stream's buffer can be larger than its data, so only its first getSize bytes are the
	 * message.
	 */
	public void sendBinaryMessage(FastByteArrayOutputStream stream) throws Exception;
	public void ping() throws Exception;
}
