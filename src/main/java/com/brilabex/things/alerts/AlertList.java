/*
 * Keeps the alerts attached to one property of one thing, keyed by alert definition name, and
 * drives their state as property values arrive. Each activation, reset or acknowledgement produces
 * an AlertEvent that is fed to the alert history, the alert summary and the thing's property event
 * publication; initialization only adds summary entries. The owning thing and property are read to
 * name and publish these events, so both must be non-null before any transition occurs.
 */
package com.brilabex.things.alerts;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.things.Thing;
import com.brilabex.things.alerts.history.AlertHistoryManager;
import com.brilabex.things.alerts.summary.AlertSummaryEntry;
import com.brilabex.things.alerts.summary.AlertSummaryManager;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.HashMap;

import org.joda.time.DateTime;

public class AlertList extends HashMap<String, Alert>
{
	Thing _thingReference = null;
	ThingProperty _thingPropertyReference = null;
	
	public AlertList(Thing thing, ThingProperty thingProperty)
	{
		_thingReference = thing;
		_thingPropertyReference = thingProperty;
	}

	public Thing getThingReference()
	{
		return _thingReference;
	}
	
	public ThingProperty getThingPropertyReference()
	{
		return _thingPropertyReference;
	}
	
	public static InfoTable createAlertDefinitionInfoTable() throws Exception
	{
		return InfoTableInstanceFactory.createInfoTableFromDataShape("AlertDefinition");
	}
	
	public InfoTable getAlertDefinitions() throws Exception
	{
		InfoTable it = createAlertDefinitionInfoTable();
		for (Alert alert : this.values()) {
			ValueCollection values = alert.getAlertDefinition().toValueCollection();
			it.addRow(values);
		}
		return it;
	}
	
	public void initializeAlertStates(VTQ value)
	{
		for (Alert alert : this.values()) {
			// At startup the current value serves as both new and previous value, and only alerts
			// that fire are touched: they become active with a fresh time and are added to the
			// summary without a history record or publication.
			if (alert.getAlertDefinition().isEnabled() && alert.evaluateAlarm(value, value)) {
				alert.setActive(true);
				alert.setTimeActive(new DateTime());
				alert.resetAcknowledgeState();
				initializeNewAlert(alert);
			}
		}
	}
	
	public void checkAlerts(VTQ newValue, VTQ previousValue)
	{
		for (Alert alert : this.values()) {
			if (alert.getAlertDefinition().isEnabled()) {
				// Three transitions: an enabled alert that fires while inactive becomes active and
				// raises a new-alert event; an enabled alert that stops firing while active is
				// reset; a disabled alert that is still active is also reset. An active alert that
				// keeps firing produces nothing.
				if (alert.evaluateAlarm(newValue, previousValue)) {
					if (!alert.isActive()) {
						// State is set before handleNewAlert so the event is built from the alert
						// after it has become active.
						alert.setActive(true);
						alert.setTimeActive(new DateTime());
						alert.resetAcknowledgeState();
						handleNewAlert(alert);
					}
				}
				else if (alert.isActive()) {
					// The reset event is built before the active flag is cleared.
					handleResetAlert(alert);
					alert.setActive(false);
					alert.resetAcknowledgeState();
				}
			}
			else if (alert.isActive()) {
				handleResetAlert(alert);
				alert.setActive(false);
				alert.resetAcknowledgeState();
			}
		}
	}
	
	protected void initializeNewAlert(Alert alert)
	{
		AlertEvent event = AlertEvent.createAlertEvent(
									  AlertConstants.ALERT_EVENT,
									  _thingReference.getName(), 
									  _thingPropertyReference.getPropertyDefinition().getName(),
									  alert);
		AlertSummaryEntry entry = new AlertSummaryEntry(event);
		AlertSummaryManager.getInstance().addEntry(entry);
	}
	
	protected void handleNewAlert(Alert alert)
	{
		AlertEvent event = AlertEvent.createAlertEvent(
									  AlertConstants.ALERT_EVENT,
									  _thingReference.getName(), 
									  _thingPropertyReference.getPropertyDefinition().getName(),
									  alert);
		AlertHistoryManager.getInstance().recordAlertHistoryEvent(event);
		AlertSummaryEntry entry = new AlertSummaryEntry(event);
		AlertSummaryManager.getInstance().addEntry(entry);
		_thingReference.publishPropertyEvent(_thingPropertyReference, event);
	}

	protected void handleResetAlert(Alert alert)
	{
		AlertEvent event = AlertEvent.createAlertEvent(
				                      AlertConstants.ALERTRESET_EVENT,
				                      _thingReference.getName(), 
				                      _thingPropertyReference.getPropertyDefinition().getName(),
				                      alert);
		AlertHistoryManager.getInstance().recordAlertHistoryEvent(event);
		AlertSummaryEntry entry = new AlertSummaryEntry(event);
		// Passes an entry built from the reset event to removeEntry, whereas new and acknowledged
		// alerts call addEntry.
		AlertSummaryManager.getInstance().removeEntry(entry);
		_thingReference.publishPropertyEvent(_thingPropertyReference, event);
	}
	
	public Boolean isActive()
	{
		for (Alert alert : this.values()) {
			if (alert.isActive()) {
				return true;
			}
		}
		return false;
	}

	public Boolean isEnabled()
	{
		for (Alert alert : this.values()) {
			if (alert.getAlertDefinition().isEnabled()) {
				return true;
			}
		}
		return false;
	}

	public void setEnabled(Boolean value)
	{
		for (Alert alert : this.values()) {
			alert.setEnabled(value);
		}
	}

	/**
	 * True when no active alert is awaiting acknowledgement; inactive unacknowledged alerts are
	 * ignored, and an empty list gives true.
	 */
	public Boolean isAcknowledged()
	{
		for (Alert alert : this.values()) {
			if (alert.isActive() && !alert.isAcknowledged()) {
				return false;
			}
		}
		return true;
	}

	public void setAcknowledged(Boolean value)
	{
		for (Alert alert : this.values()) {
			alert.setAcknowledged(value);
		}
	}
	
	public void acknowledge(String ackBy, String message)
	{
		for (Alert alert : this.values()) {
			if (!alert.isAcknowledged()) {
				alert.acknowledge(ackBy);
				AlertEvent ackEvent = AlertEvent.createAlertAckEvent(
	                      AlertConstants.ALERTACK_EVENT,
	                      _thingReference.getName(), 
	                      _thingPropertyReference.getPropertyDefinition().getName(),
	                      alert,
	                      ackBy,
	                      message);
				AlertHistoryManager.getInstance().recordAlertHistoryEvent(ackEvent);
				AlertEvent event = AlertEvent.createAlertEvent(
						              AlertConstants.ALERTACK_EVENT,
						              _thingReference.getName(), 
						              _thingPropertyReference.getPropertyDefinition().getName(),
						              alert);
				AlertSummaryEntry entry = new AlertSummaryEntry(event);
				AlertSummaryManager.getInstance().addEntry(entry);
				_thingReference.publishPropertyEvent(_thingPropertyReference, ackEvent);
			}
		}
	}
	
	public void addOrUpdateAlert(ThingProperty property, final AlertDefinition alertDefinition) {
		// Replaces any alert already stored under the definition's name; when the property's base
		// type has no alert handler the factory returns null and the list is left unchanged.
		final Alert alert = AlertUtilities.createAlertFromDefinition(property, alertDefinition);
		if (alert != null) {
			this.put(alert.getAlertDefinition().getName(), alert);
		}
	}
	
	public void deleteAlert(final String alertName) {
		// Removing a name that is not present does nothing.
		if (this.containsKey(alertName)) {
			this.remove(alertName);
		}
	}
	
}
