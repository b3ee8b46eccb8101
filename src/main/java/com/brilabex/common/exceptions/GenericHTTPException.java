package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.common.messaging.ResponseMessage;

/**
 * Exception that carries a REST status code and an optional separate web status message. When no
 * web status message is given, getWebStatusMessage falls back to the exception message.
 */
public class GenericHTTPException extends Exception {

	protected RESTAPIConstants.StatusCode _status;
	protected String _webStatusMessage = null;

	public GenericHTTPException(String message, String webStatusMessage, RESTAPIConstants.StatusCode code) {
		super(message);
		_webStatusMessage = webStatusMessage;
		_status = code;
	}

	public GenericHTTPException(String message, RESTAPIConstants.StatusCode code) {
		super(message);
		_status = code;
	}

	public GenericHTTPException(String message, String webStatusMessage, RESTAPIConstants.StatusCode code, Throwable e) {
		super(message, e);
		_webStatusMessage = webStatusMessage;
		_status = code;
	}

	/**
	 * Both the exception message and the web status message come from the response context's
	 * result message; the status comes from its result code.
	 */
	public GenericHTTPException(ResponseMessage responseMessage) {
		super(responseMessage.getResponseContext().getResultMessage());
		_webStatusMessage = responseMessage.getResponseContext().getResultMessage();
		_status = responseMessage.getResponseContext().getResultCode();
	}

	public GenericHTTPException(String message, RESTAPIConstants.StatusCode code, Throwable e) {
		super(message, e);
		_status = code;
	}

	/**
	 * Gets the status code
	 * 
	 * @return The status code
	 */
	public RESTAPIConstants.StatusCode getStatusCode() {
		return _status;
	}

	/**
	 * Gets a web status formatted String that explains the error in detail.
	 * 
	 * @return a web status formatted String that explains the error in detail.
	 */
	public String getWebStatusMessage() {
		// Constructors without a webStatusMessage argument leave this null, so the plain exception
		// message is returned instead.
		if (_webStatusMessage != null) {
			return _webStatusMessage;
		} else {
			return getMessage();
		}
	}
}
