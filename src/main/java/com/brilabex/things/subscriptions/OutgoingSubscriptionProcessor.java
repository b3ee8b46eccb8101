/*
 * Handles the subscriptions one thing holds as subscriber, both on other things' events and on its
 * own. External subscriptions are stored as source thing name mapped to descriptor strings;
 * activating one parses the descriptor and calls the source's
 * IncomingSubscriptionProcessor.subscriberAdded, and deactivating calls subscriberRemoved. Local
 * subscriptions update this thing's own incoming processor's local list or the property's local
 * subscriptions. The bulk methods do nothing unless this thing is enabled and running. The
 * per-thing methods are what a source's IncomingSubscriptionProcessor calls when it activates or
 * deactivates its subscribers.
 */
package com.brilabex.things.subscriptions;

import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.things.Thing;
import com.brilabex.things.events.ActiveEventHandlerCollection;
import com.brilabex.things.events.SubscriptionStatus;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.events.EventDescriptor;

import org.slf4j.Logger;

public class OutgoingSubscriptionProcessor {
	
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(OutgoingSubscriptionProcessor.class);
	protected Thing _thing;
	
	public OutgoingSubscriptionProcessor(Thing thing)
	{
		_thing = thing;
	}

	public Thing getThingReference() { return _thing; }
	
	/**
	 * Removes external subscriptions first, source by source, then the local ones.
	 */
	public void deactivateSubscriptions() {
		if(!_thing.isEnabled()) return;
		if(!_thing.isRunning()) return;
		
		for( String sourceThing : _thing.getActiveExternalSubscriptionCollection().keySet()) {
			// A source name that no longer resolves is logged, and the loop carries on with the
			// remaining sources.
			Thing sourceThingReference = ThingUtilities.findThingDirect(sourceThing);
			if(sourceThingReference != null) {
				ActiveEventHandlerCollection eventHandlers = _thing.getActiveExternalSubscriptionCollection().get(sourceThing);
				for( String eventDescriptor: eventHandlers.keySet() ) {
					deactivateExternalSubscription(sourceThingReference, eventDescriptor);
				}
			}
			else
			{
				_logger.error("Thing " + _thing.getName() + " had a subscription to an unknown thing : " + sourceThing);
			}
		}
		
		ActiveEventHandlerCollection eventHandlers = _thing.getActiveLocalEventHandlers();
		for(String eventDescriptor: eventHandlers.keySet()) {
			deactivateInternalSubscription(eventDescriptor);
		}
	}
	
	/**
	 * Counterpart of deactivateSubscriptions, with the same order and the same enabled and running
	 * gate.
	 */
	public void activateSubscriptions() {
		if(!_thing.isEnabled()) return;
		if(!_thing.isRunning()) return;
		
		for( String sourceThing : _thing.getActiveExternalSubscriptionCollection().keySet()) {
			Thing sourceThingReference = ThingUtilities.findThingDirect(sourceThing);
			if(sourceThingReference != null) {
				ActiveEventHandlerCollection eventHandlers = _thing.getActiveExternalSubscriptionCollection().get(sourceThing);
				for( String ed: eventHandlers.keySet() ) {
					activateExternalSubscription(sourceThingReference, ed);
				}
			}
			else
			{
				_logger.error("Thing " + _thing.getName() + " had a subscription to an unknown thing : " + sourceThing);
			}
		}
		
		ActiveEventHandlerCollection eventHandlers = _thing.getActiveLocalEventHandlers();
		for(String eventDescriptor: eventHandlers.keySet()){
			activateInternalSubscription(eventDescriptor);
		}
	}
	
	/**
	 * Returns quietly when the source is not found or nothing here subscribes to it; the enabled
	 * and running checks happen in activateExternalSubscription.
	 */
	public void activateSubscriptionsForThing(String thingName) {
		
		Thing sourceThingReference = ThingUtilities.findThingDirect(thingName);
		if(sourceThingReference == null)
		{
			return;
		}
		else {
			ActiveEventHandlerCollection eventHandlers = _thing.getActiveExternalSubscriptionCollection().get(thingName);
			if(eventHandlers != null) {
				for( String eventDescriptor: eventHandlers.keySet() ){
					activateExternalSubscription(sourceThingReference, eventDescriptor);
				}
			}
		}
	}
	
	/**
	 * Unlike activation, removal here depends only on the source being enabled and running,
	 * checked in deactivateExternalSubscription, not on this thing's own state.
	 */
	public void deactivateSubscriptionsForThing(String thingName){
		Thing sourceThingReference = ThingUtilities.findThingDirect(thingName);
		if(sourceThingReference == null)
		{
			return;
		}
		else {
			ActiveEventHandlerCollection eventHandlers = _thing.getActiveExternalSubscriptionCollection().get(thingName);
			if(eventHandlers != null) {
				for( String eventDescriptor: eventHandlers.keySet() ){
					deactivateExternalSubscription(sourceThingReference, eventDescriptor);
				}
			}
		}		
	}

	public void activateExternalSubscription(Thing thingSource, String descriptor) {
		// External descriptors are parsed with fromExternalDescriptor and local ones with
		// fromLocalDescriptor, so the two string forms are not interchangeable.
		EventDescriptor subscription = EventDescriptor.fromExternalDescriptor(descriptor);
		if(thingSource != null)
		{
			// All four conditions must hold before the source records this thing as a subscriber.
			if(thingSource.isEnabled() && _thing.isEnabled() && thingSource.isRunning() && _thing.isRunning() ) 
			{
				try
				{
					try {
						thingSource.getIncomingSubscriptionProcessor().subscriberAdded(_thing, subscription);
					} 
					catch (Exception ex) {
						_logger.error("Error notifying things of subscription changes on activate: " + _thing.getName() + " to " + thingSource.getName());
					}
				}
				catch(Exception ex)
				{
					_logger.error("Error creating external event handler on " + _thing.getName() + " for subscription " + subscription.getEventDescriptor());
				}
			}
			else
			{
				// Logs one cause: the destination's state when the source is fine, otherwise the
				// source's. Enabled is checked before running, so a thing that is both disabled
				// and stopped is reported as not enabled.
				if(thingSource.isEnabled() && thingSource.isRunning()) {
					if(!_thing.isEnabled())
					{
						_logger.warn("Destination Thing in Subscription Was Not Enabled: " + _thing.getName());
					}
					else
					{ 
						_logger.warn("Destination Thing in Subscription Was Not Running: " + _thing.getName());
					}
				}
				else 
				{
					if(!thingSource.isEnabled()) {
						_logger.warn("Source Thing in Subscription Was Not Enabled: " + subscription.getSource());
					}
					else
					{
						_logger.warn("Source Thing in Subscription Was Not Running: " + subscription.getSource());
					}
				}
			}
		}
		else
		{
			_logger.error("Invalid Thing in Subscription: " + subscription.getSource());
		}
	}
	
	public void activateInternalSubscription(String descriptor) {
		EventDescriptor subscription = EventDescriptor.fromLocalDescriptor(descriptor);
		try
		{
			if(getThingReference().isPropertyEvent(subscription.getEventName()))
			{
				String propertyName = subscription.getSourceProperty();
				ThingProperty prop = _thing.internalGetProperty(propertyName);
				if(prop != null)
				{
					// No subscriber argument is passed here because the subscriber is this thing
					// itself, unlike the external case.
					prop.getLocalSubscriptions(subscription.getEventName()).addSubscriber();
				}
				else
				{
					_logger.warn("Unable to add local subscription to " + _thing.getName() + " : Event " + subscription.getEventName() + " : Property " + propertyName + " not found");
				}
			}
			else
			{
				// Non-property events use the local list built by initializeEvents; null means the
				// event was not listed there.
				SubscriptionStatus subscriptionStatus = _thing.getIncomingSubscriptionProcessor().getLocalEventSubscriptionStatus(subscription.getEventName());
				if(subscriptionStatus != null) 
				{
					subscriptionStatus.addSubscriber();

				}
				else
				{
					_logger.warn("Unable to add local subscription to " + _thing.getName() + " : Event " + subscription.getEventName() + " not found");
				}
			}
		}
		catch(Exception ex)
		{
			_logger.error("Error creating internal event handler on " + _thing.getName() + " for subscription " + subscription.getEventDescriptor());
		}
	}

	/**
	 * Missing properties or events are skipped without a log message, and nothing here is wrapped
	 * in a try block.
	 */
	public void deactivateInternalSubscription(String descriptor) {
		EventDescriptor subscription = EventDescriptor.fromLocalDescriptor(descriptor);
		if(_logger.isDebugEnabled()) _logger.debug("Deactivating internal subscription for " + subscription.getEventDescriptor());
			
		if(getThingReference().isPropertyEvent(subscription.getEventName()))
		{
			String propertyName = subscription.getSourceProperty();
			ThingProperty prop = _thing.getProperties().get(propertyName);
			if(prop != null)
			{
				prop.getLocalSubscriptions(subscription.getEventName()).removeSubscriber();
			}
		}
		else
		{
			SubscriptionStatus subscriptionStatus = _thing.getIncomingSubscriptionProcessor().getLocalEventSubscriptionStatus(subscription.getEventName());
			if(subscriptionStatus != null) {
				subscriptionStatus.removeSubscriber();
			}
		}			
	}
	
	public void deactivateExternalSubscription(Thing thingSource, String descriptor) {
		EventDescriptor subscription = EventDescriptor.fromExternalDescriptor(descriptor);
		if(_logger.isDebugEnabled()) _logger.debug("Deactivating external subscription for " + subscription.getEventDescriptor());
		
		if(thingSource != null)
		{
			try {
				// If the source is disabled or stopped, nothing is removed and nothing is logged.
				if(thingSource.isEnabled() && thingSource.isRunning()){
					thingSource.getIncomingSubscriptionProcessor().subscriberRemoved(_thing, subscription);
				}
			} 
			catch (Exception ex) {
				_logger.error("Error notifying things of subscription changes on deactivate: " + _thing.getName() + " to " + thingSource.getName());
			}
		}
		else
		{
			_logger.error("Invalid Thing in Subscription: " + subscription.getSource());
		}
	}
	
}
