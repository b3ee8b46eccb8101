/*
 * Maps property names to their subscriptions; adding under an existing name replaces the earlier
 * subscription, and getting an absent name returns null.
 */
package com.brilabex.communications.client.things.properties;

import java.util.HashMap;

public class PropertySubscriptionCollection extends HashMap<String, PropertySubscription>{
	public boolean hasSubscription(String propertyName) {
		return this.containsKey(propertyName);
	}
	
	public void addSubscription(String propertyName, PropertySubscription subscription) {
		this.put(propertyName, subscription);
	}
	
	public PropertySubscription getSubscription(String propertyName) {
		return this.get(propertyName);
	}
}
