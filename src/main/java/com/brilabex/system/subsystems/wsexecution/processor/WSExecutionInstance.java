/*
 * Runs one web-service request on a worker thread. It binds the caller's security context to the
 * thread and dispatches the request through APIProcessor, then records either the result with a
 * success code or the exception message with an internal-error code on the response context.
 * Request and endpoint ids are copied onto the response on both paths. In finally, the
 * thread-local context is cleared before the response is committed; if the commit fails with
 * IOException it is tried once more and then only logged.
 */
package com.brilabex.system.subsystems.wsexecution.processor;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.ThreadLocalContext;
import com.brilabex.webservices.context.WSExecutionContext;
import com.brilabex.webservices.processors.APIProcessor;

import java.io.IOException;

import org.slf4j.Logger;

public class WSExecutionInstance implements Runnable {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(WSExecutionInstance.class);
	
	/**
	 * Public, and read by the getters; the request data, the response being built and the commit
	 * all go through this one object.
	 */
	public WSExecutionContext _executionContext;
	public SecurityContext _securityContext;

	public WSExecutionInstance(WSExecutionContext executionContext, SecurityContext securityContext) {
		_executionContext = executionContext;
		_securityContext = securityContext;
	}

	public SecurityContext getSecurityContext() {
		return _securityContext;
	}

	public WSExecutionContext getExecutionContext() {
		return _executionContext;
	}

	public void run() {
		// The guard keeps the request id and URI string from being built when debug logging is
		// off.
		if(_logger.isDebugEnabled()) _logger.debug("Starting execution processing for request : " + _executionContext.getRequestContext().getRequestId() + " on " + _executionContext.getRequestContext().toURI());
		try {
			// This must precede the dispatch so that code running under APIProcessor can read the
			// caller's identity from the thread.
			ThreadLocalContext.setSecurityContext(getSecurityContext());
			_executionContext.getResponseContext().setRequestId(_executionContext.getRequestContext().getRequestId());
			_executionContext.getResponseContext().setEndpointId(_executionContext.getRequestContext().getEndpointId());
			// If the dispatch throws, no result is stored and the success code below is never set,
			// so the response carries only the error fields from the catch block.
			_executionContext.getResponseContext().setResult(APIProcessor.dispatchRequest(_executionContext));
			_executionContext.getResponseContext().setResultCode(RESTAPIConstants.StatusCode.STATUS_SUCCESS);
			_executionContext.getResponseContext().setResultMessage("");
		} catch (Exception ex) {
			_logger.error("error executing APIRequest Message: {}, sending ERROR ResponseMessage to caller!", ex.getMessage(), ex);
			_executionContext.getResponseContext().setResultCode(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
			// The ids are set again here because the exception may have come before the copies in
			// the try block.
			_executionContext.getResponseContext().setRequestId(_executionContext.getRequestContext().getRequestId());
			_executionContext.getResponseContext().setEndpointId(_executionContext.getRequestContext().getEndpointId());
			// An exception without a message leaves the result message null.
			_executionContext.getResponseContext().setResultMessage(ex.getMessage());
		} finally {
			/*clean up thread local context before committing the response*/
			ThreadLocalContext.cleanupContext();
			// Only IOException is caught around the commit; any other exception from it leaves
			// run() after the thread-local cleanup has already happened.
			try {
				_executionContext.commitResponse();
			} catch (IOException x){
				_logger.warn("ERROR sending initial response: {}.  Preparing to re-send response for request {} on {}", new Object[]{x.getMessage(), _executionContext.getRequestContext().getRequestId(), _executionContext.getRequestContext().toURI()});
				try{
					/*second time is the charm*/
					_executionContext.commitResponse();
				} catch(IOException e) {
					_logger.error("Could NOT send response for request {} on {} [{}]", new Object[]{_executionContext.getRequestContext().getRequestId(), _executionContext.getRequestContext().toURI(), e.getMessage()});
				}
			}
		}
	}
}
