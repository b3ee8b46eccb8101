/*
 * Keeps pending property values grouped by property name, each in its own PropertyValueList, and
 * exports them as an InfoTable whose rows have name, value, time and quality columns. Queue calls
 * append to a property's list, while set calls leave that list holding just the given value. Each
 * method that changes the map first locks this object, so creating a property's list and adding to
 * it happen as one step. Drain moves the current lists into a new map and empties this one, so the
 * caller receives what was pending at that moment.
 */
package com.brilabex.types.properties.collections;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.properties.Property;
import com.brilabex.types.properties.PropertyValue;

import java.util.concurrent.ConcurrentHashMap;

public class PendingPropertyUpdatesByProperty extends ConcurrentHashMap<String, PropertyValueList> {
	/**
	 * Shared by every instance and filled once in the static block; the field order here is the
	 * column order of the exported rows.
	 */
	static DataShapeDefinition dataShape = new DataShapeDefinition();
	static {
		dataShape.getFields().addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
		dataShape.getFields().addFieldDefinition(new FieldDefinition("value", BaseTypes.VARIANT));
		dataShape.getFields().addFieldDefinition(new FieldDefinition("time", BaseTypes.DATETIME));
		dataShape.getFields().addFieldDefinition(new FieldDefinition("quality", BaseTypes.STRING));
	}

	public void queuePropertyUpdate(PropertyValue propertyValue) {
		synchronized (this) {
			PropertyValueList list = this.get(propertyValue.getName());
			if(list == null) {
				list = new PropertyValueList();
				this.put(propertyValue.getName(), list);
			}
			list.queuePropertyValue(propertyValue);
		}
	}
	
	public void queuePropertyUpdate(Property property) {
		queuePropertyUpdate(new PropertyValue(property));
	}
	
	public void setPropertyUpdate(PropertyValue propertyValue) {
		synchronized (this) {
			PropertyValueList list = this.get(propertyValue.getName());
			if(list == null) {
				list = new PropertyValueList();
				this.put(propertyValue.getName(), list);
			} else {
				// Because the list is emptied first, setPropertyValue finds it empty and always
				// adds the value, so the newer-time check in PropertyValueList never applies on
				// this path.
				list.clear();
			}
			list.setPropertyValue(propertyValue);
		}
	}
	
	public void setPropertyUpdate(Property property) {
		setPropertyUpdate(new PropertyValue(property));
	}
	
	
	// Converts the list of properties to an Info Table.
	public InfoTable toInfoTable() {
		InfoTable it = new InfoTable();
		it.setDataShape(dataShape);
		
		synchronized (this) {
			// Rows are added property by property in map iteration order, and the lists are left
			// intact, unlike toInfoTableWithEmpty.
			for(PropertyValueList propertyValues : this.values()) {
				propertyValues.toInfoTable(it);
			}
		}
			
		return it;
	}
	
	public PendingPropertyUpdatesByProperty drainPendingPropertyUpdates() {
		PendingPropertyUpdatesByProperty existingUpdates = new PendingPropertyUpdatesByProperty();
		synchronized(this) {
			// The new map receives the same list objects, not copies, and this map starts over
			// empty.
			existingUpdates.putAll(this);
			this.clear();
		}
		return existingUpdates;
	}

	public void replacePropertyUpdates(PendingPropertyUpdatesByProperty updates) {
		synchronized (this) {
			for (String propertyKey : updates.keySet()) {
				PropertyValueList propertyUpdates = updates.get(propertyKey);
				// Every value passes through setPropertyUpdate, so only the last value of each
				// list survives; a list [a, b, c] leaves this map holding [c] for that property.
				for (PropertyValue propertyValue : propertyUpdates)
					this.setPropertyUpdate(propertyValue);
			}
		}
	}
}
