/*
 * Keeps a set of subscribed names, where adding a name twice keeps one entry and removing an
 * absent name does nothing.
 */
package com.brilabex.communications.client.things.events;

import java.util.HashSet;

public class EventSubscriptionCollection extends HashSet<String> {

	public void addSubscription(String name) {
		this.add(name);
	}
	
	public void removeSubscription(String name) {
		this.remove(name);
	}
	
	public boolean isSubscribed(String name) {
		return this.contains(name);
	}
}
