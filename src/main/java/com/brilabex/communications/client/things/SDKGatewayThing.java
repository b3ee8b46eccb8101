package com.brilabex.communications.client.things;

import com.brilabex.communications.client.ConnectedThingClient;

/**
 * The thing a client binds under its gateway name, so the server has a gateway thing for the
 * edge program. Its gateway service (GetEdgeThings) is answered by the client itself.
 */
public class SDKGatewayThing extends VirtualThing {
	public SDKGatewayThing(String name, ConnectedThingClient client) {
		// The description is fixed; only the name comes from the caller.
		super(name, "SDK Gateway", client);
	}
}
