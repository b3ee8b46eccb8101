package com.brilabex.things;

import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.primitives.structs.VTQ;

/** 
 * This abstraction is used to group together all of the information required to
 * fire an Event
 */
public class QueuedDataChangeEvent {
	/**
	 * The fields are public, so they can be read or replaced without the getters below.
	 */
	public ThingProperty _property;
	public BrilabexEvent _event;
	public VTQ _newValue;
	
	/**
	 * Stores the three references as given, with no null checks or copying.
	 */
	public QueuedDataChangeEvent(ThingProperty property, BrilabexEvent event, VTQ newValue) {
		_property = property;
		_event = event;
		_newValue = newValue;
	}
	public ThingProperty getProperty() { return _property; }
	public BrilabexEvent getEvent() { return _event; }
	public VTQ getNewValue() { return _newValue; }
}
