package com.brilabex.communications.common.endpoints;

/**
 * Holds endpoints by ID and the registry of names bound to them.
 */
public interface IEndpointContainer {
	public EndpointBindingRegistry getEndpointBindingRegistry();
	/**
	 * Keyed by the endpoint's Integer ID. Lookup can throw, so callers must handle failure.
	 */
	public CommunicationEndpoint lookupEndpoint(Integer endpointId) throws Exception;
	public void removeEndpoint(Integer endpointId) throws Exception;
	public void registerObserver(IEndpointBindingRegistryObserver observer);
	public void unregisterObserver(IEndpointBindingRegistryObserver observer);
}
