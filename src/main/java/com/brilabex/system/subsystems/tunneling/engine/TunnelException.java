/*
 * Checked exception carrying a REST status code with its message; getCode returns that code, and
 * TunnelSession.setProto throws one with a not-implemented code.
 */
package com.brilabex.system.subsystems.tunneling.engine;

import com.brilabex.common.RESTAPIConstants;

@SuppressWarnings("serial")
public class TunnelException extends Exception
{
	private RESTAPIConstants.StatusCode code;
	
	public TunnelException(RESTAPIConstants.StatusCode code, String message)
	{
		super(message);
		
		this.code = code;
	}

	public TunnelException(RESTAPIConstants.StatusCode code, String message, Throwable cause)
	{
		super(message, cause);
		
		this.code = code;
	}

	public RESTAPIConstants.StatusCode getCode()
	{
		return code;
	}
}
