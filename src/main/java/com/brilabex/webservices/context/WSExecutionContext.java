/*
 * Serves requests that arrive over a communication endpoint. The request context comes from an
 * incoming message or from binary bytes. commitResponse wraps the response context in a
 * ResponseMessage and sends it back to the stored endpoint.
 */
package com.brilabex.webservices.context;

import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

import java.io.IOException;

/**
 * Execution context for requests arriving over a communication endpoint; the response is sent back to that endpoint.
 */
public class WSExecutionContext extends GenericExecutionContext{
	private CommunicationEndpoint _remoteEndpoint = null;

    public CommunicationEndpoint getRemoteEndpoint() {return _remoteEndpoint;}    

	public WSExecutionContext(APIRequestMessage request, CommunicationEndpoint remoteEndpoint) {
		this.setRequestContext(request.getRequestContext());
		_remoteEndpoint = remoteEndpoint;
	}
	
	/**
	 * Leaves the default empty request context in place until initializeFromBinaryRequest fills
	 * it.
	 */
	public WSExecutionContext(CommunicationEndpoint remoteEndpoint) {
		_remoteEndpoint = remoteEndpoint;
	}
	
	public void initializeFromBinaryRequest(byte[] message) throws Exception{
		
		this.getRequestContext().initializeFromBinary(message);
		
	}

	@Override
	public void commitResponse() throws IOException {
		try {
			getRemoteEndpoint().sendResponse(new ResponseMessage(this.getResponseContext()));
		} catch (Exception e) {
			// Any send failure, checked or unchecked, is rethrown as an IOException with the
			// original as cause, to fit the inherited signature.
			throw new IOException(e);
		}
	}

}
