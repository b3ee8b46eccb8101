package com.brilabex.things.events;

import java.util.HashMap;

/**
 * This represents a list of the event subscriptions for a given thing.
 * This should not be used publicly unless you are an experienced
 * developer. Modifying the contents or use of this class may
 * cause unexpected results
 */
public class EventSubscriptionList extends HashMap<String, SubscriptionStatus> {

	/**
	 * Replaces any existing status for this name, discarding its count and subscribers.
	 */
	public void addEvent(String eventName) {
		put(eventName, new SubscriptionStatus());
	}
	
	public void removeEvent(String eventName) {
		remove(eventName);
	}
	
	public SubscriptionStatus getEventSubscriptions(String eventName)
	{
		return get(eventName);
	}
}
