package com.brilabex.things.events;

import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.primitives.structs.VTQ;

/**
 * This class represents an a queued event
 * This should not be used publicly unless you are an experienced
 * developer. Modifying the contents or use of this class may
 * cause unexpected results
 */
public class QueuedEvent {

	public ThingProperty _property;
	public BrilabexEvent _event;
	public VTQ _newValue;

	/**
	 * Stores the references as given, with no null checks; the fields are public and can be
	 * changed directly.
	 */
	public QueuedEvent(ThingProperty property, BrilabexEvent event, VTQ newValue)
	{
		_property = property;
		_event = event;
		_newValue = newValue;
	}
	
	public ThingProperty getProperty() {
		return _property;
	}
	
	public BrilabexEvent getEvent() {
		return _event;
	}
	
	public VTQ getNewValue() {
		return _newValue;
	}
}
