/*
 * Holds one execution's request and response contexts. Both start as fresh empty objects and can
 * be swapped through the setters. Subclasses override commitResponse to deliver the response.
 */
package com.brilabex.webservices.context;

import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.communications.common.contexts.ResponseContext;

import java.io.IOException;

public class GenericExecutionContext {
	protected APIRequestContext _requestContext = new APIRequestContext();

    protected ResponseContext _responseContext = new ResponseContext();

    public ResponseContext getResponseContext() {
		return _responseContext;
	}

	public void setResponseContext(ResponseContext a_responseContext) {
		_responseContext = a_responseContext;
	}

    public APIRequestContext getRequestContext() {
		return _requestContext;
	}

	public void setRequestContext(APIRequestContext a_requestContext) {
		_requestContext = a_requestContext;
	}

    /**
     * Does nothing here, so a plain generic context never delivers its response context; each
     * transport subclass supplies its own delivery.
     */
    public void commitResponse() throws IOException{
    	// nothing to do here
    }
}
