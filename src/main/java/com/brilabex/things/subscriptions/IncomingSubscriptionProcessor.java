/*
 * Keeps track of who subscribes to one thing's events, both other things (external) and the thing
 * itself (local). initializeEvents builds one status entry per non-property event in each of two
 * lists. subscriberAdded and subscriberRemoved send property events to the named property's
 * external subscriptions and other events to the external list. activateSubscribers and
 * deactivateSubscribers go through this thing's subscribers and ask each one's
 * OutgoingSubscriptionProcessor to redo its subscriptions to this thing, which calls back into
 * subscriberAdded or subscriberRemoved here. Until initializeEvents has run, the lists are empty,
 * so event lookups find nothing and adding a subscriber only logs a warning.
 */
package com.brilabex.things.subscriptions;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.things.Thing;
import com.brilabex.things.events.EventSubscriptionList;
import com.brilabex.things.events.SubscriptionStatus;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.events.EventDescriptor;

import java.util.Collection;

import org.slf4j.Logger;

public class IncomingSubscriptionProcessor {

	protected Thing _thing;
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(IncomingSubscriptionProcessor.class);
	
	/**
	 * Per-event status for subscriptions from other things; property events are kept on each
	 * ThingProperty instead.
	 */
	protected EventSubscriptionList _eventSubscriptionList = new EventSubscriptionList();
	/**
	 * Per-event status for this thing's own handlers; OutgoingSubscriptionProcessor's internal
	 * subscription methods update it.
	 */
	protected EventSubscriptionList _localEventSubscriptionList = new EventSubscriptionList();
	
	public IncomingSubscriptionProcessor(Thing thing)
	{
		_thing = thing;
	}

	public Thing getThingReference() { return _thing; }
	
	public EventSubscriptionList getEventSubscriptions() { return _eventSubscriptionList; }
	public EventSubscriptionList getLocalEventSubscriptions() { return _localEventSubscriptionList; }
	
	/**
	 * Returns null for an event name that is not in the list, so callers check for null.
	 */
	public SubscriptionStatus getEventSubscriptionStatus(String eventName)
	{
		return _eventSubscriptionList.get(eventName);
	}
	
	public SubscriptionStatus getLocalEventSubscriptionStatus(String eventName)
	{
		return _localEventSubscriptionList.get(eventName);
	}
	
	/**
	 * Each subscriber removes its registrations to this thing through its own processor, which
	 * ends in subscriberRemoved here; references that resolve to null are skipped.
	 */
	public void deactivateSubscribers() {
		
		Collection<EntityReference> references = ThingUtilities.getSubscribers(getThingReference());
		for(EntityReference ref: references)
		{
			Thing thing = (Thing)ref.getReference();
			if(thing != null)
			{
				if(_logger.isDebugEnabled()) _logger.debug("De-activating Subscription from " + ref.getName() + " to " + _thing.getName());
				thing.getOutgoingSubscriptionProcessor().deactivateSubscriptionsForThing(_thing.getName());
			}
		}
	}
	
	public void activateSubscribers() {
		
		Collection<EntityReference> references = ThingUtilities.getSubscribers(getThingReference());
		for(EntityReference ref: references)
		{
			Thing thing = (Thing)ref.getReference();
			if(thing != null)
			{
				if(_logger.isDebugEnabled()) _logger.debug("Activating Subscription from " + ref.getName() + " to " + _thing.getName());
				thing.getOutgoingSubscriptionProcessor().activateSubscriptionsForThing(_thing.getName());
			}
		}
	}
	
	public void initializeEvents(){
		// Replaces both lists, so statuses recorded before this call are dropped and subscribers
		// count again only once they are added again.
		_eventSubscriptionList = new EventSubscriptionList();
		_localEventSubscriptionList = new EventSubscriptionList();
		
		Collection<EventDefinition> events  = _thing.getInstanceEventDefinitions().values();
		for(EventDefinition event: events)
		{
			// Property events are left out because their subscriptions live on the property.
			if(!event.isPropertyEvent())
			{
				_eventSubscriptionList.addEvent(event.getName());
				_localEventSubscriptionList.addEvent(event.getName());
			}
		}	
	}
	
	/**
	 * Property events go to the property named by the descriptor's source property; all other
	 * events go to the external status list.
	 */
	public void subscriberAdded(Thing subscriber, EventDescriptor subscription)
	{
		if(getThingReference().isPropertyEvent(subscription.getEventName()))
		{
			if(_logger.isDebugEnabled()) _logger.debug("Adding Subscription from " + subscriber.getName() + " to " + _thing.getName() + " on " + subscription.getEventName() + "." + subscription.getSourceProperty());
			ThingProperty prop = _thing.getProperties().get(subscription.getSourceProperty());
			// An unknown property is ignored without a warning, while an unknown plain event below
			// logs one.
			if(prop != null)
			{
				prop.getExternalSubscriptions(subscription.getEventName()).addSubscriber(subscriber);
			}
		}
		else
		{
			if(_logger.isDebugEnabled()) _logger.debug("Adding Subscription from " + subscriber.getName() + " to " + _thing.getName() + " on " + subscription.getEventName());
			
			SubscriptionStatus subscriptionStatus = getEventSubscriptionStatus(subscription.getEventName());
			if(subscriptionStatus != null) {
				subscriptionStatus.addSubscriber(subscriber);
			}
			else
			{
				_logger.warn("Unable to add subscription to " + _thing.getName() + " : Event " + subscription.getEventName() + " not found");
			}
		}
	}

	/**
	 * Mirrors subscriberAdded, removing rather than adding the subscriber on the same property or
	 * event entry.
	 */
	public void subscriberRemoved(Thing subscriber, EventDescriptor subscription)
	{
		if(getThingReference().isPropertyEvent(subscription.getEventName()))
		{
			if(_logger.isDebugEnabled()) _logger.debug("Removing Subscription from " + subscriber.getName() + " to " + _thing.getName() + " on " + subscription.getEventName() + "." + subscription.getSourceProperty());
			ThingProperty prop = _thing.getProperties().get(subscription.getSourceProperty());
			if(prop != null)
			{
				prop.getExternalSubscriptions(subscription.getEventName()).removeSubscriber(subscriber);
			}
		}
		else
		{
			if(_logger.isDebugEnabled()) _logger.debug("Removing Subscription from " + subscriber.getName() + " to " + _thing.getName() + " on " + subscription.getEventName());
			
			SubscriptionStatus subscriptionStatus = getEventSubscriptionStatus(subscription.getEventName());
			if(subscriptionStatus != null) {
				subscriptionStatus.removeSubscriber(subscriber);
			}
			else
			{
				_logger.warn("Unable to remove subscription from " + _thing.getName() + " : Event " + subscription.getEventName() + " not found");
			}

		}
	}

}
