/*
 * Wraps an Alert as a platform event whose data is a one-row table built from the alert's basic
 * values when the event is constructed. The factory methods then set the source thing, source
 * property and event name. Acknowledgement events also overwrite the row's message field with the
 * acknowledging user in brackets, followed by an optional note.
 */
package com.brilabex.things.alerts;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.StringPrimitive;

public class AlertEvent extends BrilabexEvent
{
	public static final String ALERT_EVENT_SHAPE = "AlertEvent";	
	public static final char NAME_START = '[';
	public static final char NAME_END = ']';
	
	private Alert _alertReference;
	
	public AlertEvent(Alert alert)
	{
		// The reference is assigned first because getAlertEventData reads it.
		_alertReference = alert;
		setEventData(getAlertEventData());
	}

	public StringPrimitive getName()
	{
		return (StringPrimitive) getEventData().getFirstRow().getPrimitive("name");
	}
	
	public InfoTable getAlertEventData()
	{
		InfoTable it = null;
		// Any failure while building the table is swallowed; the result is null if the table could
		// not be created.
		try {
			it = InfoTableInstanceFactory.createInfoTableFromDataShape(ALERT_EVENT_SHAPE);
			it.addRow(_alertReference.toBasicValueCollection());
		}
		catch (Exception eCreate) {}
		return it;
	}
	
	public Alert getAlertReference()
	{
		return _alertReference;
	}
	
	public static AlertEvent createAlertEvent(String eventType, String thingName, String propertyName, Alert alert)
	{
		AlertEvent event = new AlertEvent(alert);
		event.setSource(thingName);
		event.setSourceProperty(propertyName);
		event.setEventName(eventType);
        return event;
	}

	public static AlertEvent createAlertAckEvent(String eventType, String thingName, String propertyName, Alert alert, String ackBy, String message)
	{
		AlertEvent event = new AlertEvent(alert);
		event.setSource(thingName);
		event.setSourceProperty(propertyName);
		event.setEventName(eventType);
		// For example ackBy op1 with message checked gives "[op1] checked", and an empty message
		// gives just "[op1]".
		StringBuilder sb = new StringBuilder();
		sb.append(NAME_START);
		sb.append(ackBy);
		sb.append(NAME_END);
		if (StringUtilities.isNonEmpty(message)) {
			sb.append(' ');
			sb.append(message);
		}
		event.getEventData().getFirstRow().put("message", new StringPrimitive(sb.toString()));
		return event;
	}
}
