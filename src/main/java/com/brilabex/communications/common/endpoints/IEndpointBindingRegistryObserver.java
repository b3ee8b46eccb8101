package com.brilabex.communications.common.endpoints;

/**
 * Told when a name is bound to an endpoint or its binding is removed.
 */
public interface IEndpointBindingRegistryObserver {
	public void endpointBindingAdded(String binding, CommunicationEndpoint endpoint);
	/**
	 * Only the binding name is given; no endpoint is passed on removal.
	 */
	public void endpointBindingRemoved(String binding);
}
