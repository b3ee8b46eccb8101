package com.brilabex.communications.client;

import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

/**
 * Answers an API request received by a client, filling in the response.
 */
public interface IRequestHandler {
	/**
	 * The handler writes into the response given by the caller rather than returning a new one.
	 */
	public void handleRequest(APIRequestMessage request, ResponseMessage response) throws Exception;
}
