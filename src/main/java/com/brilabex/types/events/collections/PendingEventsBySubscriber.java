/*
 * Maps each subscriber name to its per-thing pending events, creating the inner map when that
 * subscriber's first event arrives.
 */
package com.brilabex.types.events.collections;

import com.brilabex.types.events.EventOccurrence;

import java.util.concurrent.ConcurrentHashMap;

public class PendingEventsBySubscriber extends ConcurrentHashMap<String, PendingEventsByThing> {
	public void addEvent(String subscriberName, String thingName, EventOccurrence event) {
		PendingEventsByThing map = this.get(subscriberName);
		if (map == null) {
			map = new PendingEventsByThing();
			this.put(subscriberName, map);
		}

		map.addEvent(thingName, event);
	}

	/**
	 * Returns null when the subscriber has no entry.
	 */
	public PendingEventsByThing getEventsForSubscriber(String subscriberName) {
		return this.get(subscriberName);
	}
	
	public void removeAllEventsForSubscriber(String subscriberName) {
		this.remove(subscriberName);
	}
}
