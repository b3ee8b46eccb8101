/*
 * Processes one message on a processor thread. A request becomes a response that carries the
 * request's request, endpoint and session ids; it is filled in by the request handler or given an
 * error status, and is then sent back through the same endpoint. A response message is passed to
 * the response handler, and messages of any other type are ignored.
 */
package com.brilabex.communications.client.processor;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.communications.client.IRequestHandler;
import com.brilabex.communications.client.IResponseHandler;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientProcessorTask implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(ClientProcessorTask.class);
	
	private BrilabexMessage _message = null;
	private CommunicationEndpoint _endpoint = null;
	private IRequestHandler _requestHandler = null;
	private IResponseHandler _responseHandler = null;
	
	/**
	 * Constructor
	 * @param message
	 * @param endpoint
	 */
	public ClientProcessorTask(BrilabexMessage message,CommunicationEndpoint endpoint,IRequestHandler requestHandler,IResponseHandler responseHandler) {
		_message = message;
		_endpoint = endpoint;
		_requestHandler = requestHandler;
		_responseHandler = responseHandler;
	}

	@Override
	public void run() {
		LOG.trace("{} processing message. {}",_endpoint.getName(),_message);
		if(_message instanceof APIRequestMessage) {
			ResponseMessage response = new ResponseMessage();
			// The three ids are copied so that the response refers to the same request, endpoint
			// and session.
			response.getContext().setRequestId(_message.getContext().getRequestId());
			response.getContext().setEndpointId(_message.getContext().getEndpointId());
			response.getContext().setSessionId(_message.getContext().getSessionId());
			
			if(_requestHandler != null) {
				APIRequestMessage request = (APIRequestMessage)_message;
			
				try {
					// The request context is decoded from the binary content before the handler
					// sees it, so a decoding failure reaches the same catch blocks as a handler
					// failure.
					request.getRequestContext().initializeFromBinary(request.getContent());
					_requestHandler.handleRequest(request,response);
				}
				catch(GenericHTTPException e) {
					response.getResponseContext().setResultCode(e.getStatusCode());
					response.getResponseContext().setResultMessage(e.getWebStatusMessage());
				}
				catch(Exception e) {
					response.getResponseContext().setResultCode(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
					response.getResponseContext().setResultMessage(e.getMessage());
				}
			}
			else {
				// Without a request handler the peer still gets an answer, a forbidden status,
				// instead of no response at all.
				response.getResponseContext().setResultCode(RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
				response.getResponseContext().setResultMessage("This Client Does Not Accept Requests");
			}
	
			try {
				// A send failure is only logged, and the response is not retried.
				_endpoint.sendResponse(response);
			}
			catch(Exception e) {
				LOG.error("Could not send response message. " + _message,e);
			}
		}
		else if(_message instanceof ResponseMessage) {
			try {
				// With no response handler, the response is dropped silently. Handler exceptions
				// are logged here instead of reaching the pool thread.
				if(_responseHandler != null) {
					_responseHandler.handleResponse((ResponseMessage)_message);
				}
			}
			catch(Exception e) {
				LOG.error("Exception while processing response. " + _message,e);
			}
		}
	}
}
