package com.brilabex.communications.client;

import com.brilabex.communications.common.messaging.ResponseMessage;

/**
 * Handles a response that reaches a client's message processor.
 */
public interface IResponseHandler {
	/**
	 * Any exception may be thrown, so callers must handle failures.
	 */
	public void handleResponse(ResponseMessage message) throws Exception;
}
