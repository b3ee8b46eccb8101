package com.brilabex.communications.common.endpoints;

import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.security.NotAuthorizedException;

/**
 * A container that authenticates new server connections and attaches them to an endpoint.
 */
public interface IServerEndpointContainer extends IEndpointContainer {
	/**
	 * A refused authentication is reported by NotAuthorizedException rather than by a return
	 * value.
	 */
	public void registerServerConnection(IConnection connection, AuthRequestMessage authRequest) throws NotAuthorizedException;
}
