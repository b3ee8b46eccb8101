/*
 * Maps a thing name to that thing's pending updates by property. Queue and set create the thing's
 * entry on demand under this map's lock. Drain hands back the thing's current map and puts an
 * empty one in its place under the same lock, so updates queued afterwards go into the new map and
 * not into the one being processed.
 */
package com.brilabex.types.properties.collections;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.types.properties.Property;
import com.brilabex.types.properties.PropertyValue;

import java.util.concurrent.ConcurrentHashMap;

public class PendingPropertyUpdatesByThing extends ConcurrentHashMap<String, PendingPropertyUpdatesByProperty> {
	public PendingPropertyUpdatesByProperty getPendingUpdates(String thingName) {
		return this.get(thingName);
	}
	
	public boolean hasPendingPropertyUpdates(String thingName) {
		return CollectionUtilities.isNonEmpty(this.get(thingName));
	}
	
	public PendingPropertyUpdatesByProperty drainPendingUpdates(String thingName) {
		synchronized (this) {
			PendingPropertyUpdatesByProperty updates = new PendingPropertyUpdatesByProperty();
			PendingPropertyUpdatesByProperty existingUpdates = this.get(thingName);
			// The empty replacement is stored even when the thing had no entry, so after a drain
			// the thing always has an entry, while the returned value can be null.
			this.put(thingName, updates);
			return existingUpdates;
		}
	}
	
	/**
	 * The get-or-create here locks this map, as drainPendingUpdates does.
	 */
	public void queuePropertyUpdate(String thingName, PropertyValue propertyValue) {
		synchronized (this) {
			PendingPropertyUpdatesByProperty list = this.get(thingName);
			if(list == null) {
				list = new PendingPropertyUpdatesByProperty();
				this.put(thingName, list);
			}
			list.queuePropertyUpdate(propertyValue);
		}
	}
	
	public void queuePropertyUpdate(String thingName, Property property) {
		queuePropertyUpdate(thingName, new PropertyValue(property));
	}
	
	/**
	 * Like queuePropertyUpdate, but the thing's entry for that property ends up holding only this
	 * value.
	 */
	public void setPropertyUpdate(String thingName, PropertyValue property) {
		synchronized (this) {
			PendingPropertyUpdatesByProperty list = this.get(thingName);
			if(list == null) {
				list = new PendingPropertyUpdatesByProperty();
				this.put(thingName, list);
			}
			list.setPropertyUpdate(property);
		}
	}
	
	public void setPropertyUpdate(String thingName, Property property) {
		setPropertyUpdate(thingName, new PropertyValue(property));
	}
}
