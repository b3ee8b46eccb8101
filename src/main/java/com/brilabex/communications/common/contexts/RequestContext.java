package com.brilabex.communications.common.contexts;

import com.brilabex.common.RESTAPIConstants.Method;

/**
 * A request: its method is the code byte of the header.
 */
public abstract class RequestContext extends BaseContext {
	protected Method _method = Method.UNKNOWN;

	public Method getMethod() {
		return _method;
	}

	public void setMethod(Method value) {
		_method = value;
	}

	@Override
	public byte getType() {
		// A context whose method was never set writes UNKNOWN's code.
		return getMethod().code();
	}
}
