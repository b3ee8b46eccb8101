/*
 * Marks a rejected request as its own GenericHTTPException subtype; each constructor passes its
 * arguments straight to the matching parent constructor and adds no state.
 */
package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants;

public class InvalidRequestException extends GenericHTTPException {

	public InvalidRequestException(String message, String webStatusMessage, RESTAPIConstants.StatusCode code) {
		super(message, webStatusMessage, code);
	}

	/**
	 * With no web status message, getWebStatusMessage returns this message instead.
	 */
	public InvalidRequestException(String message, RESTAPIConstants.StatusCode code) {
		super(message, code);
	}

	public InvalidRequestException(String message, String webStatusMessage, RESTAPIConstants.StatusCode code, Throwable e) {
		super(message, webStatusMessage, code, e);
	}

	public InvalidRequestException(String message, RESTAPIConstants.StatusCode code, Throwable e) {
		super(message, code, e);
	}
}
