/*
 * WebSocket endpoint at /PropertySubscriptions that hands open, message and close events to
 * GenericSubscriptions. Each subscription string is taken as a property name of the thing it is
 * listed under. It is accepted only if the thing has that property and the user, authenticated
 * earlier in the same message, holds PropertyRead on it.
 */
package com.brilabex.webservices.websockets;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.things.Thing;
import com.brilabex.websockets.subscriptions.PropertySubscriptionManager;
import com.brilabex.websockets.subscriptions.SubscriptionManager;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/PropertySubscriptions")
public class PropertySubscriptions extends GenericSubscriptions {

	@Override
	@OnMessage
	public void onMessage(String message) {
		super.onMessage(message);
	}

	@Override
	@OnOpen
	public void onOpen(Session session, EndpointConfig config) {
		super.onOpen(session, config);
	}

	@Override
	@OnClose
	public void onClose(Session session, CloseReason reason) {
		super.onClose(session, reason);
	}
	
	@Override
	protected SubscriptionManager getManager() {
		// All connections share this registry, keyed by connection id.
		return PropertySubscriptionManager.getInstance();
	}
	
	@Override
	protected void validateSubscription(Thing thing, String propertyName) throws Exception {
		// Make sure the thing has the property we're trying to subscribe to
		if(!thing.hasProperty(propertyName)) {
			// The base class sends this as an error and registers none of the message's
			// subscriptions.
			throw new InvalidRequestException("Invalid Property Name [" + propertyName + "] in Thing [" + thing.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// Any authorization failure is reported as a 403, and its cause is discarded.
		try {
			// Now check if the user is authorized to read this property
			thing.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, securityContext, false);
		} catch(Exception eAuthorization) {
			throw new InvalidRequestException("Not Permitted to Subscribe to Property Name [" + propertyName + "] in Thing [" + thing.getName() + "]", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
		}
	}
	
}
