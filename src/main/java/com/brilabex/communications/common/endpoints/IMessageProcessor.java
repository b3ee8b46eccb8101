package com.brilabex.communications.common.endpoints;

import com.brilabex.communications.common.messaging.BrilabexMessage;

/**
 * Handles the messages an endpoint receives.
 */
public interface IMessageProcessor {
	/**
	 * The endpoint passed in is the one the message arrived on.
	 */
	public void process(BrilabexMessage message, CommunicationEndpoint endpoint) throws Exception;
}
