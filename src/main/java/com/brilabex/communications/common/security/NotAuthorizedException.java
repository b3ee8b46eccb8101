/*
 * Signals a refused authorization and carries a ResponseMessage built from the rejected request's
 * context, with the given status code and this exception's message. Each constructor passes the
 * message to super before building the response, because initializeErrorResponse reads
 * getMessage().
 */
package com.brilabex.communications.common.security;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.common.messaging.RequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

public class NotAuthorizedException extends Exception {


    public NotAuthorizedException(RequestMessage authRequest, RESTAPIConstants.StatusCode code, String message) {
        super(message);
        initializeErrorResponse(authRequest, code);
    }

    public NotAuthorizedException(RequestMessage authRequest, RESTAPIConstants.StatusCode code, String message, Throwable cause) {
        super(message, cause);
        initializeErrorResponse(authRequest, code);
    }

    private ResponseMessage _response = null;
    public ResponseMessage getErrorResponse() {
        return _response;
    }

    public boolean hasErrorResponse() {
        return _response != null;
    }

    /**
     * Replaces any earlier response, so a later call with another code changes what
     * getErrorResponse returns.
     */
    public void initializeErrorResponse(RequestMessage authRequest, RESTAPIConstants.StatusCode code) {
        // The ids stay -1 when no request is given, for example when the message was not an auth
        // request.
        int msgId = -1;
        int endpointId = -1;
        int brilabexSessionId = -1;
        if (authRequest != null) {
            msgId = authRequest.getContext().getRequestId();
            endpointId = authRequest.getContext().getEndpointId();
            brilabexSessionId = authRequest.getContext().getSessionId();
        }
        _response =  new ResponseMessage(msgId, endpointId, brilabexSessionId, code, getMessage(), null);
    }
}
