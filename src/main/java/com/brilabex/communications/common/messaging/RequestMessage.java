package com.brilabex.communications.common.messaging;

import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.communications.common.contexts.RequestContext;

/**
 * Generic request message, contains common operations for any type of request message
*/
public abstract class RequestMessage extends BrilabexMessage  {
	/**
	 * The session ID sits after version (1), code (1), request ID (4) and endpoint ID (4), so it
	 * fills bytes 10 to 13.
	 */
	public static final int SESSION_OFFSET = 10;
	public static final int SESSION_SIZE = 4;
	
	/**
	 * Constructor
	 */
	public RequestMessage() { }

	/**
	 * Get the request context
	 * @return request context
	 */
	@Override
	public abstract RequestContext getContext();
	
	/**
	 * Update our session ID
	 * @param value new session ID
	 */
	public void assignSessionId(int value) {
		// Both the context and the raw bytes are updated, so getContent gives the new ID whichever
		// source it uses.
		getContext().setSessionId(value);

		byte[] existingMessage = getMessageData();
    	if(existingMessage != null) {
    		byte temp[] = StreamUtilities.integerToBytes(value);
    	    for(int i=0; i<SESSION_SIZE; i++) {
    	    	existingMessage[SESSION_OFFSET+i] = temp[i];
    	    }
    	}
	}
}
