package com.brilabex.communications.common.endpoints;

/**
 * A bound object (a remote thing) that is given the endpoint its name is bound to, or told it was unbound.
 */
public interface IEndpointBindingObserver {
	public void bindEndpoint(CommunicationEndpoint endpoint);
	/**
	 * Takes no argument; the observer drops whichever endpoint it was bound to.
	 */
	public void unbindEndpoint();
}
