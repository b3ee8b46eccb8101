package com.brilabex.things.events;

import com.brilabex.security.context.SecurityContext;
import com.brilabex.types.events.EventOccurrence;

/**
 * An event fired by an entity on the platform. Besides the occurrence it carries the security
 * context and trace flag of the thread that fired it, so handlers that run later on another
 * thread act for the same user.
 */
public class BrilabexEvent extends EventOccurrence {

	/**
	 * Null until set, so a handler may receive an event without a context.
	 */
	protected SecurityContext _securityContext = null;
	/**
	 * A boxed Boolean can be set to null; isTraceActive then returns null, and unboxing it throws.
	 */
	protected Boolean _isTraceActive = false;

	public SecurityContext getSecurityContext() {
		return _securityContext;
	}

	public void setSecurityContext(SecurityContext value) {
		_securityContext = value;
	}

	public Boolean isTraceActive() {
		return _isTraceActive;
	}

	public void setTraceActive(Boolean value) {
		_isTraceActive = value;
	}

}
