package com.brilabex.system.subsystems.federation.subscriptions;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.communications.client.things.properties.PropertySubscription;
import com.brilabex.communications.client.things.properties.PropertySubscriptionCollection;

import java.util.HashMap;

/**
 * A map that stores thing names as keys and property subscriptionCollections as the value
 *
 */
public class PropertySubscriptionMap extends HashMap<String, PropertySubscriptionCollection> {

	/**
     * For a given thing name, return its property subscriptionCollection
     * 
     * @param thingName The name of the thing
     * @return the collection of property subscriptionCollection associated with that thing
     */
    public PropertySubscriptionCollection getSubscriptionsForThing (String thingName) {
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
     * Checks whether an property is subscribed to
     * 
     * @param thingName the name of the shared thing
     * @param propertyName the name of the desired property on that thing
     * @return true - subscribed | false - not subscribed
     */
    public boolean isSubscribedToProperty (String thingName, String propertyName) {
        PropertySubscriptionCollection propertySubscriptions = this.get(thingName);
        if(CollectionUtilities.isNonEmpty(propertySubscriptions)) {
            // The collection is keyed by property name, so only the name is checked, not the
            // stored subscription.
            return propertySubscriptions.containsKey(propertyName);
        }
        return false;
    }

    /**
     * Removes all property subscriptionCollection associated with the given thing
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
     * @param propertyName the name of the property on that thing
     */
    public void addSubscription(String thingName, String propertyName, PropertySubscription propertySubscription) {

        PropertySubscriptionCollection propertySubscriptions = this.get(thingName);
        if(propertySubscriptions == null) {
            propertySubscriptions = new PropertySubscriptionCollection();
            this.put(thingName, propertySubscriptions);
        }
        // put replaces any earlier subscription stored under the same property name.
        propertySubscriptions.put(propertyName, propertySubscription);
    }

    /**
     * Removes a subscription
     * 
     * @param thingName the name of the shared thing
     * @param propertyName the name of the property on that thing
     */
    public void removeSubscription(String thingName, String propertyName) {
        // The thing's collection stays in the map even when it becomes empty. Only
        // removeSubscriptionsForThing drops the key.
        PropertySubscriptionCollection propertySubscriptions = this.getSubscriptionsForThing(thingName);
        if(propertySubscriptions != null) {
        	propertySubscriptions.remove(propertyName);
        }
    }
	
}
