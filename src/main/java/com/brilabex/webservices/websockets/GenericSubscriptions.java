package com.brilabex.webservices.websockets;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.exceptions.NotImplementedException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.webservices.context.ThreadLocalContext;
import com.brilabex.webservices.utils.Validator;
import com.brilabex.websockets.subscriptions.SubscriptionCollection;
import com.brilabex.websockets.subscriptions.SubscriptionList;
import com.brilabex.websockets.subscriptions.SubscriptionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Shared subscription handling. id, outbound and securityContext hold the state of one connection
 * and are set in onOpen and onMessage.
 */
public abstract class GenericSubscriptions {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(GenericSubscriptions.class);
	/**
	 * Shared by every subclass, so ids are unique across property and event endpoints within the
	 * process.
	 */
	private final static AtomicInteger	connectionIds	= new AtomicInteger(0);
	
	protected int 		id = 0;
	protected Session 	outbound;
	
	protected SecurityContext securityContext;
	
	/**
	 * Subclasses must override this and validateSubscription. The null returned here would make
	 * addSubscriber and removeSubscriber throw.
	 */
	protected SubscriptionManager getManager() {
		return null;
	}
	
	protected void validateSubscription(Thing thing, String subscription) throws Exception {
		throw new NotImplementedException();
	}
	
	public void onMessage(String message) {
		// Handles "subscribe" messages carrying credentials and a "subscriptions" object that maps
		// thing names to arrays of subscriptions; "ping" and "unsubscribe" are accepted but ignored.
		
		try {
			JSONObject jsonMessage = JSONUtilities.readJSON(message);
			
			// A message without "type" throws JSONException, which the outer catch drops without a
			// reply.
			String type = jsonMessage.getString("type");
			if(type.equals("subscribe"))
			{
				// Credentials are validated before existing subscriptions are removed, so failed
				// authentication leaves them in place. Once authentication succeeds, they are
				// cleared first, so any later failure, such as an unknown thing or a rejected
				// subscription, leaves the connection with none.
				try {
					// Verify the user and create a security context for the subscriptions
					securityContext = Validator.validateCredentials(jsonMessage);
					
					// Clear out subscriptions in case they're sending another subscription message
					removeSubscriber();
					
					// Set the security context in the request
					ThreadLocalContext.setSecurityContext(securityContext);
					
					// Add any subscriptions requested only if we successfully authenticate
					JSONObject jsonContent = jsonMessage.optJSONObject("subscriptions");
					if(jsonContent != null) {
						// Keyed by thing name and bound to this connection's id and session.
						SubscriptionCollection	subscriptionCollection = new SubscriptionCollection(id, outbound);
						
						// Get all thing names
						String[] thingNames = JSONObject.getNames(jsonContent);
						
						// Iterate through each thing and its subscription list
						ThingManager thingManager = ThingManager.getInstance();
						
						if(thingNames != null) {
							for(String thingName : thingNames) {
								Thing thing = thingManager.getEntity(thingName);
								
								if(thing == null) {
									throw new InvalidRequestException("Invalid Thing Name [" + thingName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
								}
								
								JSONArray subscriptions = jsonContent.optJSONArray(thingName);
								// A thing with a missing or empty array is skipped rather than
								// rejected.
								if((subscriptions != null) && (subscriptions.length() > 0)) {
									SubscriptionList subscriptionList = new SubscriptionList();
									
									// Validate the subscriptions in this Thing
									int nSubscriptions = subscriptions.length();
									for(int i = 0; i < nSubscriptions; i++) {
										String subscription = subscriptions.getString(i);
										
										// Validate the subscription string is valid
										validateSubscription(thing, subscription);										
										subscriptionList.add(subscriptions.getString(i));
									}
									
									subscriptionCollection.put(thingName, subscriptionList);
								}
							}
							
							// Finally add all of the subscriptions for this client.
							if(CollectionUtilities.isNonEmpty(subscriptionCollection)) {
								addSubscriber(subscriptionCollection);
							}
						}
					
						// Send a confirmation to the client
						JSONObject jsonConfirm = JSONUtilities.createJSON();
						jsonConfirm.put("type", "subscribed");
						jsonConfirm.put("code", RESTAPIConstants.StatusCode.STATUS_SUCCESS);
						// get() blocks until the send completes. A send failure lands in the
						// generic catch, which attempts an error reply.
						this.outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonConfirm)).get();		
					} else {
						// No content was provided
						JSONObject jsonError = JSONUtilities.createJSON();
						jsonError.put("type", "error");
						jsonError.put("code", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
						jsonError.put("message", "No content provided");
						this.outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonError)).get();				
					}
				} catch(JSONException jsonerr) {
					JSONObject jsonError = JSONUtilities.createJSON();
					jsonError.put("type", "error");
					jsonError.put("code", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
					jsonError.put("message", jsonerr.getMessage());
					
					try {
						this.outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonError)).get();		
					} catch(Exception eWrite) {
						// If there is an error sending it just ignore.
					}
				} catch(InvalidRequestException ier) {
					JSONObject jsonError = JSONUtilities.createJSON();
					jsonError.put("type", "error");
					jsonError.put("code", ier.getStatusCode());
					jsonError.put("message", ier.getMessage());
					
					try {
						this.outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonError)).get();		
					} catch(Exception eWrite) {
						// If there is an error sending it just ignore.
					}
				} catch(Exception e) {
					JSONObject jsonError = JSONUtilities.createJSON();
					jsonError.put("type", "error");
					jsonError.put("code", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
					jsonError.put("message", e.getMessage());
					
					try {
						this.outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonError)).get();		
					} catch(Exception eWrite) {
						// If there is an error sending it just ignore.
					}
				} finally {
					// Cleared on every path so the context set above does not carry over to later
					// work on this thread.
					ThreadLocalContext.clearSecurityContext();
				}
				
				return;
			}  else if((type.equals("ping"))) {

			} else if(type.equals("unsubscribe")) {
				// Not supported; ignored
			}
		} catch(JSONException jsonerr) {}
	}
	
	public void broadcast(String message) {
		// Sends one subscriber at a time, blocking on each. A failure is logged and the loop moves
		// on to the next subscriber.
		for(SubscriptionCollection subscriber : getSubscribers()) {
			try {
				// Async broadcast to this subscriber
				subscriber.getOutbound().getAsyncRemote().sendText(message).get();
			} catch (Exception ex) {
				_logger.error("Error broadcasting message to property subscription listeners: " + ex.getMessage());
			}
		}
	}
	
	private Collection<SubscriptionCollection> getSubscribers() {
		return Collections.unmodifiableCollection(getManager().getSubscribers().values());
	}
	
	protected void addSubscriber(SubscriptionCollection subscriptionCollection) {
		getManager().addSubscriber(this.id, subscriptionCollection);
	}
	
	protected void removeSubscriber() {
		getManager().removeSubscriber(this.id);
	}
	
	public void onOpen(Session session, EndpointConfig config) {
		// The first connection gets id 1.
		this.id = connectionIds.incrementAndGet();
		this.outbound = session;
		
		// The subscriber is added only once a subscribe message is received.
	}
	
	public void onClose(Session session, CloseReason reason) {
		// Clean up the user's session
		removeSubscriber();
	}
}
