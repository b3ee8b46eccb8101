/*
 * WebSocket endpoint at /EventSubscriptions that hands open, message and close events to
 * GenericSubscriptions, adding only the choice of registry and the per-subscription check. On a
 * subscribe message the base class authenticates first, storing securityContext, then calls
 * validateSubscription for every string under every thing name. Only after all of them pass is the
 * collection registered with the manager from getManager, keyed by the connection id.
 */
package com.brilabex.webservices.websockets;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.things.Thing;
import com.brilabex.types.events.EventDescriptor;
import com.brilabex.websockets.subscriptions.EventSubscriptionManager;
import com.brilabex.websockets.subscriptions.SubscriptionManager;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/EventSubscriptions")
public class EventSubscriptions extends GenericSubscriptions {
	/**
	 * Overridden only so the annotation registers this handler with the container.
	 */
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
	
	/**
	 * Every connection shares this single registry, so add, remove and broadcast in the base class
	 * all go through it.
	 */
	@Override
	protected SubscriptionManager getManager() {
		return EventSubscriptionManager.getInstance();
	}
	
	@Override
	protected void validateSubscription(Thing thing, String subscription) throws Exception {
		EventDescriptor descriptor = EventDescriptor.fromLocalDescriptor(subscription);
		
		// A descriptor may carry an event name, a source property, or both; an empty part is not
		// checked.
		if(StringUtilities.isNonEmpty(descriptor.getEventName())) {
			// Get the event definition from the Thing
			EventDefinition eventDefinition = thing.getInstanceEventDefinition(descriptor.getEventName());

			if(eventDefinition == null) {
				// This exception reaches the base onMessage, which sends it as an error with this
				// status and skips the remaining subscriptions, leaving nothing registered for the
				// message.
				throw new InvalidRequestException("Invalid Event Name [" + descriptor.getEventName() + "] in Thing [" + thing.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
		}
		
		if(StringUtilities.isNonEmpty(descriptor.getSourceProperty())) {
			// Make sure the thing has the property we're trying to subscribe to
			if(!thing.hasProperty(descriptor.getSourceProperty())) {
				throw new InvalidRequestException("Invalid Property Name [" + descriptor.getSourceProperty() + "] in Thing [" + thing.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
		}

		// The check uses the whole subscription string, not just the event name; any failure
		// becomes a 403 and the original exception is dropped.
		try {
			// Now check if the user is authorized to subscribe to this event
			thing.checkRunTimeAuthorization(PermissionTypes.EventSubscribe, subscription, securityContext, false);
		} catch(Exception eAuthorization) {
			throw new InvalidRequestException("Not Permitted to Subscribe to Event Name [" + subscription + "] in Thing [" + thing.getName() + "]", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
		}
	}
}
