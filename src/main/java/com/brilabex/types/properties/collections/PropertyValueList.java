/*
 * A bounded first-in, first-out list of PropertyValue objects, capped at 100 by default. Adding to
 * a full list drops the oldest entry at index 0. Set keeps a single value and replaces it only
 * when the new one has a later time. replaceInQueue puts earlier values back at the front, but
 * only as many as fit.
 */
package com.brilabex.types.properties.collections;

import com.brilabex.types.InfoTable;
import com.brilabex.types.properties.PropertyValue;

import java.util.ArrayList;

public class PropertyValueList extends ArrayList<PropertyValue> {

	public static final int DEFAULT_MAXIMUM_QUEUE_SIZE = 100;
	
	public PropertyValueList() {
		
	}
	
	protected int _maximumQueueSize = DEFAULT_MAXIMUM_QUEUE_SIZE;
	public int getMaximumQueueSize() {
		return _maximumQueueSize;
	}
	
	public void setMaximumQueueSize(int value) {
		_maximumQueueSize = value;
	}
	
	protected void addToQueue(PropertyValue value) {
		// Example: with a cap of 100 and 100 entries, index 0 is removed before the add, so the
		// size stays at 100.
		if(this.size() >= _maximumQueueSize)
			this.remove(0);
		
		this.add(value);
	}
	
	// Pushes a list of existing queue items onto the queue, in order
	public void replaceInQueue(PropertyValueList values) {
		synchronized (this) {
			// When the list is at or over its cap this is zero or negative, and the loop below
			// adds nothing.
			int capacity = _maximumQueueSize - this.size();
			
			// Add as many items as fit into the empty queue space.
			int valueCount = values.size();
			int valuesToAdd = valueCount;
			if(valueCount > capacity)
				valuesToAdd = capacity;
			
			// Add them in order.
			int index = valueCount;
			// Copies from the end of values toward the front. For [a, b, c] with room for 2, c and
			// then b are inserted at index 0, giving [b, c, ...]; a, the oldest, is dropped.
			for(int i = 0; i < valuesToAdd; i++) {
				index--;
				this.add(0, values.get(index));
			}
		}
	}
	
	public void queuePropertyValue(PropertyValue value) {
		synchronized (this) {
			this.addToQueue(value);
		}
	}
	
	public void setPropertyValue(PropertyValue value) {
		synchronized (this) {
			if(this.size() > 0) {
				PropertyValue existingValue = this.get(0);
				// Only a strictly later time replaces the current value; a value with an equal or
				// earlier time is ignored.
				if(existingValue.getVTQ().getTime().isBefore(value.getVTQ().getTime())) {
					this.clear();
					this.addToQueue(value);
				}
			} else {
				this.addToQueue(value);
			}
		}
	}
	
	public void clearPropertyValues() {
		synchronized (this) {
			this.clear();
		}
	}
	
	public int getPropertyValueCount() {
		return this.size();
	}
	
	public void toInfoTableWithEmpty(InfoTable it) {
		synchronized (this) {
			for(PropertyValue value : this) {
				it.addRow(value.toValueCollection());
			}
			// The list is emptied after its rows are copied out.
			this.clear();
		}
	}
	
	public void toInfoTable(InfoTable it) {
		synchronized (this) {
			for(PropertyValue value : this) {
				it.addRow(value.toValueCollection());
			}
		}
	}
}
