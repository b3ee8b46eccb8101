package com.brilabex.communications.common.messaging;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.contexts.AuthRequestContext;
import com.brilabex.communications.common.contexts.RequestContext;

/**
 * Class to build a clear authentication request message
*/
public class ClearAuthRequestMessage extends RequestMessage  {
	/**
	 * Our request context, containing all variables from a request
	 */
	protected AuthRequestContext _requestContext = new AuthRequestContext();
	
    /**
     * Constructor - meant to be a bare-bones message so we can populate later
     */
    public ClearAuthRequestMessage() { }    

    /**
     * Sets header fields
     * @param content message content
     * @param method request method
     * @param requestId request ID
     * @param endpointId endpoint ID
     * @param sessionId session ID
     */
    public ClearAuthRequestMessage(byte[] content, RESTAPIConstants.Method method, int requestId, int endpointId, int sessionId) {
    	// This uses the same AuthRequestContext type as AuthRequestMessage. Only the message class
    	// tells a clear request apart from an auth request.
    	_messageData = content;
    	_requestContext.setRequestId(requestId);
    	_requestContext.setEndpointId(endpointId);
    	_requestContext.setSessionId(sessionId);
    	_requestContext.setMethod(method);
    }

    /**
     * Get our request context, containing any parsed data
     * @return request context
     */
    public AuthRequestContext getRequestContext() {
    	return _requestContext;
    }

    /**
     * Get our request context, containing any parsed data 
     * @return request context
     */
    @Override
    public RequestContext getContext() {
    	// This returns the same AuthRequestContext as getRequestContext.
    	return _requestContext;
    }

    /**
     * Nice string representation of the contents of this object
     * @return string representation of the object
     */
    @Override
    public String toString() {
    	// Only the header IDs and the method are shown, with no packet fields.
    	ObjectToString buf = new ObjectToString(this);
    	buf.append("requestId", getRequestContext().getRequestId());
    	buf.append("endpointId", getRequestContext().getEndpointId());
    	buf.append("sessionId", getRequestContext().getSessionId());
    	buf.append("method", getRequestContext().getMethod());
    	return buf.toString();
    }
}
