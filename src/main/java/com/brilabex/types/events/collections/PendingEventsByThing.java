/*
 * Maps thing names to pending-event lists, and adding and draining lock on this map.
 */
package com.brilabex.types.events.collections;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.types.events.EventOccurrence;

import java.util.concurrent.ConcurrentHashMap;

public class PendingEventsByThing extends ConcurrentHashMap<String, PendingEvents> {

	public PendingEvents getPendingEvents(String thingName) {
		return this.get(thingName);
	}

	public boolean hasPendingEvents(String thingName) {
		return CollectionUtilities.isNonEmpty(this.get(thingName));
	}
	
	/**
	 * Swaps in an empty list and returns the previous one, which is null if the thing had none.
	 * Afterwards the thing has an entry even if it had none before.
	 */
	public PendingEvents drainPendingEvents(String thingName) {
		PendingEvents existingEvents = null;
		synchronized (this) {
			PendingEvents events = new PendingEvents();
			existingEvents = this.get(thingName);
			this.put(thingName, events);
		}
		return existingEvents;
	}

	public void addEvent(String thingName, EventOccurrence event) {
		synchronized (this) {
			// Looking up and creating the list under the same lock keeps two callers from each
			// installing a list for the same thing.
			PendingEvents list = this.get(thingName);
			if (list == null) {
				list = new PendingEvents();
				this.put(thingName, list);
			}
			list.add(event);
		}
	}
}
