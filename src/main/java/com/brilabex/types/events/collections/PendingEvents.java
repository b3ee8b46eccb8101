/*
 * A bounded list of event occurrences whose public mutating and draining methods lock on the list
 * itself. When the list is full, adding an event drops the oldest entry at index 0. Draining hands
 * back a copy and empties the list, and a list can be rendered as an info table with one row per
 * event.
 */
package com.brilabex.types.events.collections;

import com.brilabex.types.InfoTable;
import com.brilabex.types.events.EventOccurrence;

import java.util.ArrayList;

public class PendingEvents extends ArrayList<EventOccurrence> {

	public final static int DEFAULT_MAXIMUM_QUEUE_SIZE = 500;

	protected int _maximumQueueSize = DEFAULT_MAXIMUM_QUEUE_SIZE;

	public int getMaximumQueueSize() {
		return this._maximumQueueSize;
	}
	public void setMaximumQueueSize(int value) {
		this._maximumQueueSize = value;
	}
	
	/**
	 * Callers must hold the lock on this list, as addEvent does.
	 */
	protected void addToQueue(EventOccurrence value) {
		if(this.size() >= _maximumQueueSize) {
			this.remove(0); //delete oldest event to make room for newest
		}
		this.add(value);
	}

	/**
	 * Prepends the newest values, in their original order, as far as free capacity allows.
	 * Example: with limit 500, size 498 and values v0..v4, the capacity is 2, so v4 and then v3
	 * are inserted at index 0, leaving v3, v4 at the front. A capacity of zero or less adds
	 * nothing.
	 */
	public void replaceEvents(PendingEvents values) {
		synchronized (this) {
			int index;
			
			int capacity = _maximumQueueSize-this.size(); 			
			int valuesToAdd;
			int valueCount = values.size();
			
			if(valueCount > capacity) {
				valuesToAdd = capacity;
			} else {
				valuesToAdd = valueCount;
			}
			
			index = valueCount;
			for(int i = 0; i<valuesToAdd;i++) {
				index--;
				this.add(0, values.get(index));
			}
		}
	}
	
	public void addEvent(EventOccurrence value) {
		synchronized (this) {
			addToQueue(value);
		}
	}
	
	public void clearEvents() {
		synchronized (this) {
			this.clear();
		}
	}

	public int getEventCount() {
		synchronized (this) {
			return this.size();
		}
	}

	/**
	 * The returned list is a new one with the default limit, not this list's limit.
	 */
	public PendingEvents drainPendingEvents() {
		PendingEvents existingEvents = new PendingEvents();
		synchronized (this) {

			existingEvents.addAll(this);

			this.clear();

		}
		return existingEvents;
	}
	
	public InfoTable toInfoTable() {
		InfoTable it = new InfoTable();
		it.setDataShape(EventOccurrence.getDataShape());

		for (EventOccurrence event : this) {
			it.addRow(event.getPayload());
		}

		return it;
	}

}
