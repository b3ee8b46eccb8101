/*
 * Forms the top level of the pending-update tree: subscriber name maps to a per-thing map, which
 * maps thing name to a per-property map. Queue and set create the subscriber's entry when it is
 * first needed and pass the rest of the work down to PendingPropertyUpdatesByThing.
 */
package com.brilabex.types.properties.collections;

import com.brilabex.types.properties.PropertyValue;

import java.util.concurrent.ConcurrentHashMap;

public class PendingPropertyUpdatesBySubscriber extends ConcurrentHashMap<String, PendingPropertyUpdatesByThing> {
	public void queuePropertyUpdate(String subscriberName, String thingName, PropertyValue propertyValue) {
		// Creates the subscriber's map on first use, under this map's lock.
		synchronized (this) {
			PendingPropertyUpdatesByThing map = this.get(subscriberName);
			if(map == null) {
				map = new PendingPropertyUpdatesByThing();
				this.put(subscriberName, map);
			}
			
			map.queuePropertyUpdate(thingName, propertyValue);
		}
	}
	
	/**
	 * Creates the subscriber's entry the same way queuePropertyUpdate does, but keeps only the
	 * given value for that property.
	 */
	public void setPropertyUpdate(String subscriberName, String thingName, PropertyValue propertyValue) {
		synchronized (this) {
			PendingPropertyUpdatesByThing map = this.get(subscriberName);
			if(map == null) {
				map = new PendingPropertyUpdatesByThing();
				this.put(subscriberName, map);
			}
			
			map.setPropertyUpdate(thingName, propertyValue);
		}
	}
	
	/**
	 * Returns null when nothing was ever queued or set for this subscriber.
	 */
	public PendingPropertyUpdatesByThing getUpdatesForSubscriber(String subscriberName) {
		return this.get(subscriberName);
	}
	
	public void removeAllUpdatesForSubscriber(String subscriberName) {
		// Drops the subscriber's whole per-thing map with everything pending inside it.
		this.remove(subscriberName);
	}
}
