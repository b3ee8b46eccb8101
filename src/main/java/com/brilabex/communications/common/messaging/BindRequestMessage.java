package com.brilabex.communications.common.messaging;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.contexts.BindRequestContext;
import com.brilabex.communications.common.contexts.RequestContext;

import java.io.IOException;

/**
 * Class to build a binding request message
*/
public class BindRequestMessage extends RequestMessage  {
	/**
	 * Our request context, containing all variables from a request
	 */
	protected BindRequestContext _requestContext = new BindRequestContext();
	
    /**
     * Constructor - meant to be a bare-bones message so we can populate later
     */
    public BindRequestMessage() { }
    
    /**
     * Sets header fields
     * @param content message content
     * @param method request method
     * @param requestId request ID
     * @param endpointId endpoint ID
     * @param sessionId session ID
     * @throws IOException declared for callers
     */
    public BindRequestMessage(byte[] content, RESTAPIConstants.Method method, int requestId, int endpointId, int sessionId) throws IOException {
    	// Nothing in this body throws IOException. The clause only forces callers to handle it.
    	_messageData = content;
    	_requestContext.setRequestId(requestId);
    	_requestContext.setEndpointId(endpointId);
    	_requestContext.setSessionId(sessionId);
    	_requestContext.setMethod(method);
    }

    /**
     * Get our request context
     * @return request context
     */
    public BindRequestContext getRequestContext() {
    	return _requestContext;
    }

    /**
     * Get our request context, containing any parsed data 
     * @return request context
     */
    @Override
    public RequestContext getContext() {
    	// This returns the same BindRequestContext as getRequestContext.
    	return _requestContext;
    }

    /**
     * Nice string representation of the contents of this object
     * @return string representation of the object
     */
    @Override
    public String toString() {
    	// Unlike the auth messages, this leaves out the endpoint and session IDs and shows the
    	// bound names instead.
    	ObjectToString buf = new ObjectToString(this);
    	buf.append("requestId", getRequestContext().getRequestId());
    	buf.append("method", getRequestContext().getMethod());
    	buf.append("names", getRequestContext().getNames());    	
    	return buf.toString();
    }
}
