package com.brilabex.communications.common.messaging;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.contexts.BaseContext;
import com.brilabex.communications.common.contexts.ResponseContext;
import com.brilabex.types.InfoTable;

/**
 * Generic response message, contains common operations for any type of response message
*/
public class ResponseMessage extends BrilabexMessage {
	/**
	 * Our context, containing response data
	 */
    ResponseContext _responseContext = new ResponseContext();
    
    /**
     * Constructor
     */
    public ResponseMessage() { }
    
    /**
     * Create a message for an existing context
     * @param context response context
     */
    public ResponseMessage(ResponseContext context) {
    	// The given context is stored, not copied, so later changes to it show in this message.
    	_responseContext = context;
    }

    /**
     * Construct a message from a byte content received from another party
     * @param content content to create message from
     * @param requestId request ID
     * @param endpointId endpoint ID
     * @param sessionId session ID
     */
    public ResponseMessage(byte[] content, int requestId, int endpointId, int sessionId) {
    	// Only the header IDs are set here. The result code and message stay unset until
    	// populateFromMessage parses the content.
    	_messageData = content;
    	_responseContext.setRequestId(requestId);
    	_responseContext.setEndpointId(endpointId);
    	_responseContext.setSessionId(sessionId);
    }

    /**
     * Constructs a response message from provided values
     * @param requestId request ID
     * @param endpointId endpoint ID
     * @param sessionId session ID
     * @param code response code
     * @param message status message
     * @param result returned infotable, may be null
     */
    public ResponseMessage(int requestId, int endpointId, int sessionId, RESTAPIConstants.StatusCode code, String message, InfoTable result) {
    	_responseContext.setRequestId(requestId);
    	_responseContext.setEndpointId(endpointId);
    	_responseContext.setSessionId(sessionId);
    	_responseContext.setResultCode(code);
    	_responseContext.setResultMessage(message);
    	_responseContext.setResult(result);
    }
    
    /**
     * Constructs a response message from provided values
     * @param requestId request ID
     * @param endpointId endpoint ID
     * @param sessionId session ID
     * @param code response code
     */
    public ResponseMessage(int requestId, int endpointId, int sessionId, RESTAPIConstants.StatusCode code) {
    	// This uses an empty status message and a null result.
    	this(requestId, endpointId, sessionId, code, "", null);
    }
        
    /**
     * Get our response context
     * @return response context
     */
    public ResponseContext getResponseContext() {
    	return _responseContext;
    }
    
    /**
     * Validate a byte content by parsing it into our message
     * @throws Exception if parse errors occur
     */
    public void populateFromMessage() throws Exception { 
    	// getContent returns the raw bytes when present. Otherwise it returns the context's own
    	// bytes, which are then read back into that same context.
    	getResponseContext().initializeFromBinary(getContent());
    }
    
	/**
	 * Get our context
	 * @return context
	 */
	@Override
	public BaseContext getContext() {
		return _responseContext;
	}

    /**
     * Nice string representation of the contents of this object
     * @return string representation of the object
     */
	@Override
	public String toString() {
		ObjectToString buf = new ObjectToString(this);
		buf.append("requestId", getResponseContext().getRequestId());
		buf.append("endpointId", getResponseContext().getEndpointId());
		buf.append("sessionId", getResponseContext().getSessionId());
		// Unlike APIRequestMessage, the packet fields are always shown, even when the count is
		// zero.
		buf.append("code", getResponseContext().getResultCode());
		buf.append("multipart", isMultipart());
		buf.append("packet #", getPacketIndex());
		buf.append("total packets", getPacketCount());
		return buf.toString();
	}
}
