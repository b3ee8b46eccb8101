/*
 * Buffers property value changes per thing and property in one shared instance until a caller
 * drains them. processDataChange appends each value under the instance lock, keeping only the
 * newest one when folding is on, and keeps a running pending count. getAllUpdates flattens every
 * queued value into PropertyUpdate records, swaps in an empty collection, resets the count and
 * returns the records sorted by VTQ time.
 */
package com.brilabex.system.subsystems.federation.replication;

import com.brilabex.types.VTQList;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.joda.time.DateTime;

public class PropertyUpdateManager {

	/**
	 * Volatile is needed for the double-checked locking in getInstance, so another thread never
	 * sees a partly built instance.
	 */
	private static volatile PropertyUpdateManager singleton = null;
	
	private PropertyUpdateCollection _updateList = new PropertyUpdateCollection();
	
	// when set, only the latest value per thing/property is kept
	private boolean _folding = false;
	
	/**
	 * Equals the total size of all value lists, because a folded-away value is subtracted before
	 * its replacement is counted.
	 */
	private int _pendingUpdates = 0;
	
	private PropertyUpdateManager(){}
	
	public static PropertyUpdateManager getInstance() {
		
		if (singleton == null) {
            synchronized (PropertyUpdateManager.class) {
                if (singleton == null) {
                	singleton = new PropertyUpdateManager();
                }
            }
        }
		return singleton;
	}
	
	public void processDataChange(String thing,String property,DateTime timestamp,VTQ newValue) {
		synchronized (this) {
    		HashMap<String,VTQList> propList = _updateList.get(thing);
    		VTQList valueList = null;
    		
    		if (propList == null){
    			propList = new HashMap<String,VTQList>();
    			valueList = new VTQList();
    			propList.put(property,valueList);
    			_updateList.put(thing, propList);
    		}
    		else {
    			valueList = propList.get(property);
    			if (valueList == null){
    				valueList = new VTQList();
        			propList.put(property, valueList);
        		}
    		}
    		
    		// With folding on and one value already queued, the list is cleared and the count
    		// drops from 1 to 0, then rises back to 1 when the new value is added.
    		if (_folding && !valueList.isEmpty()) {
		        valueList.clear();
		        _pendingUpdates--;
	        }
			
	        valueList.add(newValue);
	        _pendingUpdates++;
        }
		
	}
	
	
	public int getPendingUpdateCount() {
		int result = 0;
		
		synchronized (this) {
			result = _pendingUpdates;
        }
		
		return result;
	}
	
	public ArrayList<PropertyUpdate> getAllUpdates() {
		ArrayList<PropertyUpdate> updates = new ArrayList<PropertyUpdate>();
		
		synchronized (this) {
			for (String thingName : _updateList.keySet()){
				HashMap<String,VTQList> propList = _updateList.get(thingName);
				
				for (String propName : propList.keySet()){
					VTQList valueList = propList.get(propName);
					
					for (VTQ value : valueList){
						PropertyUpdate update = new PropertyUpdate(thingName,propName,value);
						updates.add(update);
					}
				}
			}
			// Replacing the collection rather than clearing it means changes that arrive after the
			// drain go into a fresh structure.
			_updateList = null;
			_updateList = new PropertyUpdateCollection();
			_pendingUpdates = 0;
		}
		
		
		
		Comparator<PropertyUpdate> comparator = new Comparator<PropertyUpdate>() {

			@Override
			public int compare(PropertyUpdate entry1, PropertyUpdate entry2) {
				return entry1.vtq.getTime().compareTo(entry2.vtq.getTime());
			}

		};
		
		// Runs outside the lock so that producers are not blocked; values with equal times keep
		// the order of the hash map walk.
		Collections.sort(updates, comparator);
		
		return updates;
	}
}
