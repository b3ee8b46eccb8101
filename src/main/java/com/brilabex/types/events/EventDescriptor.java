/*
 * Holds an event's name plus an optional source and source property, and turns them into text
 * keys: a full form "source:property.name" and a local form "property.name", each dropping any
 * part that is empty. Both keys are built lazily and cached. A setter clears whichever cached key
 * contains the field it changes, so the next getter call rebuilds that key. The two static
 * factories parse those same text forms back into a new instance.
 */
package com.brilabex.types.events;

import com.brilabex.common.utils.StringUtilities;

public class EventDescriptor {

	protected String _eventDescriptor;
	protected String _localEventDescriptor;
	protected String _eventName = "";
	protected String _source = "";
	protected String _sourceProperty = "";

	public String getSource() {
		return _source;
	}

	public String getEventName() {
		return _eventName;
	}
	
	public String getSourceProperty() {
		return _sourceProperty;
	}

	/**
	 * The local key leaves out the source, so only the full key's cache needs clearing here.
	 */
	public void setSource(String value) {
		_source = value;
		_eventDescriptor = null;
	}

	public void setEventName(String value) {
		_eventName = value;
		_eventDescriptor = null;
		_localEventDescriptor = null;
	}
	
	public void setSourceProperty(String value) {
		_sourceProperty = value;
		_eventDescriptor = null;
		_localEventDescriptor = null;
	}

	/**
	 * Example: source "pump1", property "temp" and name "changed" give "pump1:temp.changed". With
	 * an empty source the result is "temp.changed", and with both empty it is just the name.
	 */
	public String getEventDescriptor() {
		if (this._eventDescriptor == null) {
			StringBuilder sb = new StringBuilder();

			if (StringUtilities.isNonEmpty(this._source)) {
				sb.append(this._source);
				sb.append(':');
			}
			
			if(StringUtilities.isNonEmpty(this._sourceProperty)) {
				sb.append(this._sourceProperty);
				sb.append('.');
			}
			sb.append(this._eventName);
			this._eventDescriptor = sb.toString();
		}
		return this._eventDescriptor;
	}
	
	public String getLocalEventDescriptor() {
		if (this._localEventDescriptor == null) {
			StringBuilder sb = new StringBuilder();
			
			if(StringUtilities.isNonEmpty(this._sourceProperty)) {
				sb.append(this._sourceProperty);
				sb.append('.');
			}
			sb.append(this._eventName);
			
			this._localEventDescriptor = sb.toString();
		}
		return this._localEventDescriptor;
	}
	
	/**
	 * Splits on dots: "changed" sets only the name, while "temp.changed" sets the property and the
	 * name. Any text after a second dot is ignored. A null or empty input yields an instance with
	 * every field empty.
	 */
	public static EventDescriptor fromLocalDescriptor(String descriptor) {
		EventDescriptor subscriptionDescriptor = new EventDescriptor();
		if (StringUtilities.isNonEmpty(descriptor)) {
			String[] parts = descriptor.split("\\.");
			if(parts.length == 1) {/*global event*/
				subscriptionDescriptor.setEventName(parts[0]);
			} else {
				subscriptionDescriptor.setSourceProperty(parts[0]);
				subscriptionDescriptor.setEventName(parts[1]);				
			}
		}
		return subscriptionDescriptor;
	}

	public static EventDescriptor fromExternalDescriptor(String descriptor) {
		EventDescriptor subscriptionDescriptor = new EventDescriptor();
		if (StringUtilities.isNonEmpty(descriptor)) {
			// Expects a colon after the source, and parses the text after it as in the local form.
			// Anything after a second colon is dropped.
			String[] mainParts = descriptor.split(":");
			subscriptionDescriptor.setSource(mainParts[0]);
			
			String[] parts = mainParts[1].split("\\.");			
			if(parts.length == 1) {/*global event*/
				subscriptionDescriptor.setEventName(parts[0]);
			} else {
				subscriptionDescriptor.setSourceProperty(parts[0]);
				subscriptionDescriptor.setEventName(parts[1]);				
			}			
		}
		return subscriptionDescriptor;
	}
	
}
