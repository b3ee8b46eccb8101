package com.brilabex.system.subsystems.federation.subscriptions;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.communications.client.things.events.EventSubscriptionCollection;

import java.util.HashMap;

/**
 * A map that stores thing names as keys and event subscriptionCollections as the value
 *
 */
public class EventSubscriptionMap extends HashMap<String, EventSubscriptionCollection> {

	/**
     * For a given thing name, return its event subscriptionCollection
     * 
     * @param thingName The name of the thing
     * @return the collection of event subscriptionCollection associated with that thing
     */
    public EventSubscriptionCollection getSubscriptionsForThing (String thingName) {
        // Returns null, not an empty collection, when the thing has no entry.
        return this.get(thingName);
    }

    /**
     * Checks whether the given shared thing is subscribed to
     * 
     * @param thingName The name of the shared thing
     * @return true - subscribed | false - not subscribed
     */
    public boolean isSubscribedToThing (String thingName) {
        // A thing whose collection exists but has become empty counts as not subscribed.
        // removeSubscription never drops the thing's key.
        return CollectionUtilities.isNonEmpty(this.get(thingName));
    }

    /**
     * Checks whether an event is subscribed to
     * 
     * @param thingName the name of the shared thing
     * @param eventName the name of the desired event on that thing
     * @return true - subscribed | false - not subscribed
     */
    public boolean isSubscribedToEvent (String thingName, String eventName) {
        EventSubscriptionCollection eventSubscriptions = this.get(thingName);
        if(CollectionUtilities.isNonEmpty(eventSubscriptions)) {
            return eventSubscriptions.contains(eventName);
        }
        return false;
    }

    /**
     * Removes all event subscriptionCollection associated with the given thing
     * 
     * @param thingName the name of the thing to remove
     */
    public void removeSubscriptionsForThing(String thingName) {
        // HashMap.remove on a missing key only returns null. The catch just keeps this call from
        // ever throwing.
        try {
            this.remove(thingName);
        } catch (Exception eRemove) {
            // do nothing here
        }
    }

    /**
     * Adds a new subscription
     * 
     * @param thingName the name of the shared thing
     * @param eventName the name of the event on that thing
     */
    public void addSubscription(String thingName, String eventName) {

        // Creates the thing's collection on first use. Later adds go into that same stored
        // instance.
        EventSubscriptionCollection eventSubscriptions = this.get(thingName);
        if(eventSubscriptions == null) {
            eventSubscriptions = new EventSubscriptionCollection();
            this.put(thingName, eventSubscriptions);
        }
        eventSubscriptions.add(eventName);
    }

    /**
     * Removes a subscription
     * 
     * @param thingName the name of the shared thing
     * @param eventName the name of the event on that thing
     */
    public void removeSubscription(String thingName, String eventName) {
        // The thing's collection stays in the map even when it becomes empty. Only
        // removeSubscriptionsForThing drops the key.
        EventSubscriptionCollection eventSubscriptions = this.getSubscriptionsForThing(thingName);
        if(eventSubscriptions != null) {
            eventSubscriptions.remove(eventName);
        }
    }
	
}
