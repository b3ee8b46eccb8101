package com.brilabex.communications.common.messaging;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.communications.common.contexts.RequestContext;
import com.brilabex.relationships.RelationshipTypes;

/**
 * API request messages need additional information about the API
*/
public class APIRequestMessage extends RequestMessage  {
	/**
	 * Size of the request header
	 */
    public static final int REQUEST_HEADER_SIZE = 10;

    /**
     * Hold our request context, which is parsed from the request data
     */
    APIRequestContext _requestContext = new APIRequestContext();
    
    /**
     * Constructor - meant to be a bare-bones message so we can populate later
     */
    public APIRequestMessage() { }

    /**
     * Sets header fields
     * @param content message content
     * @param method request method
     * @param id request ID
     * @param endpointId endpoint ID
     * @param sessionId session ID
     * @param entityType entity type
     * @param entityName entity name
     */
    public APIRequestMessage(byte[] content, RESTAPIConstants.Method method, int id, int endpointId, int sessionId, RelationshipTypes.BrilabexEntityTypes entityType, String entityName) {
    	// The raw bytes are kept as received, so getContent and writeContent send them unchanged
    	// instead of rebuilding them from the context.
    	_messageData = content;
    	_requestContext.setRequestId(id);
    	_requestContext.setEndpointId(endpointId);
    	_requestContext.setSessionId(sessionId);
    	_requestContext.setMethod(method);
    	_requestContext.setEntityType(entityType);
    	_requestContext.setEntityName(entityName);
    }

    /**
     * Sets header fields
     * @param content message content
     * @param method request method
     * @param id request ID
     * @param endpointId endpoint ID
     * @param sessionId session ID
     * @param entityType entity type
     * @param entityName entity name
     */
    public APIRequestMessage(byte[] content, byte method, int id, int endpointId, int sessionId, RelationshipTypes.BrilabexEntityTypes entityType, String entityName) {
    	_messageData = content;
    	_requestContext.setRequestId(id);
    	_requestContext.setEndpointId(endpointId);
    	_requestContext.setSessionId(sessionId);
    	// The wire code is turned into a Method here. Apart from that, this matches the
    	// constructor above.
    	_requestContext.setMethod(RESTAPIConstants.Method.fromCode(method));
    	_requestContext.setEntityType(entityType);
    	_requestContext.setEntityName(entityName);
    }

    /**
     * Get our request context, containing any parsed data 
     * @return request context
     */
    public APIRequestContext getRequestContext() {
    	return _requestContext;
    }

    /**
     * Get our request context, containing any parsed data 
     * @return request context
     */
    @Override
    public RequestContext getContext() {
    	// This returns the same object as getRequestContext, so a change made through either view
    	// is seen by both.
    	return _requestContext;
    }

    /**
     * Nice string representation of the contents of this object
     * @return string representation of the object
     */
    @Override
    public String toString() {
    	ObjectToString buf = new ObjectToString(this);
    	buf.append("requestId", getRequestContext().getRequestId());
    	buf.append("endpointId", getRequestContext().getEndpointId());
    	buf.append("sessionId", getRequestContext().getSessionId());
    	buf.append("method", getRequestContext().getMethod());
    	buf.append("entityName", getRequestContext().getEntityName());
    	// The factory sets the characteristic only for a message that is not split, or for packet
    	// 1 of a split one.
    	buf.append("characteristic", getRequestContext().getCharacteristic().name());
    	buf.append("target", getRequestContext().getTarget());
    	// The packet fields are shown only when the packet count is above zero.
    	if(isMultipart()) {
    		buf.append("multipart", isMultipart());
    		buf.append("packet #", getPacketIndex());
    		buf.append("total packets", getPacketCount());
    	}
    	return buf.toString();
    }
}
