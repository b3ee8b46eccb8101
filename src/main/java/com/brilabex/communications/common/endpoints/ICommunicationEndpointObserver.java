package com.brilabex.communications.common.endpoints;

/**
 * Told when an endpoint gets its first open connection and when it loses its last one.
 */
public interface ICommunicationEndpointObserver {
	/**
	 * Receives the endpoint itself, so one observer can watch several endpoints.
	 */
	public void endpointOpened(CommunicationEndpoint endpoint);
	public void endpointClosed(CommunicationEndpoint endpoint);
}
