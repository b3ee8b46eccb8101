/*
 * Maps a property's base type to the matching alert handler class and uses that handler to build
 * alert lists, default configurations and lists of supported alert types. Seven base types have
 * handlers: NUMBER, INTEGER, STRING, INFOTABLE, LOCATION, DATETIME and BOOLEAN. For any other type
 * no alert is created and the table queries return an empty InfoTable. Each helper constructs a
 * fresh handler per call.
 */
package com.brilabex.things.alerts;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.things.Thing;
import com.brilabex.things.alerts.AlertTypes.AlertType;
import com.brilabex.things.alerts.handlers.BooleanAlert;
import com.brilabex.things.alerts.handlers.DateTimeAlert;
import com.brilabex.things.alerts.handlers.InfoTableAlert;
import com.brilabex.things.alerts.handlers.IntegerAlert;
import com.brilabex.things.alerts.handlers.LocationAlert;
import com.brilabex.things.alerts.handlers.NumberAlert;
import com.brilabex.things.alerts.handlers.StringAlert;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;

public class AlertUtilities 
{
	public static AlertList createAlertListFromDefinition(final Thing thing,
														  final ThingProperty property, 
	                                                      final AlertDefinitionCollection alertDefinitions) 
	{
		AlertList alerts = new AlertList(thing, property);
		// Definitions whose property type has no handler are skipped, so the list may hold fewer
		// alerts than the collection.
		for (AlertDefinition alertDefinition : alertDefinitions.values()) {
			final Alert alert = createAlertFromDefinition(property, alertDefinition);
			if (alert != null) {
				alerts.put(alert.getAlertDefinition().getName(), alert);
			}
		}
		return alerts;
	}
	
	public static Alert createAlertFromDefinition(final ThingProperty property, final AlertDefinition alertDefinition) 
	{
		final Alert alert = createAlertForBaseType(property.getPropertyDefinition().getBaseType());
		if (alert != null) {
			 // The same definition object is passed in, not a clone.
			 alert.setAlertDefinition(alertDefinition);
		}
		return alert;
	}
	
	public static Alert createAlertForBaseType(BaseTypes type) 
	{
		Alert alert = null;
		// A null type makes this switch throw NullPointerException.
		switch (type) {
		case NUMBER: alert = new NumberAlert(); break;
		case INTEGER: alert = new IntegerAlert(); break;
		case STRING: alert = new StringAlert(); break;
		case INFOTABLE: alert = new InfoTableAlert(); break;
		case LOCATION: alert = new LocationAlert(); break;
		case DATETIME: alert = new DateTimeAlert(); break;
		case BOOLEAN: alert = new BooleanAlert(); break;
        default: break;
		}
		return alert;
	}
	
	public static InfoTable getDefaultConfigurationForBaseType(BaseTypes baseType, AlertType alertType) 
	{
		Alert alert = null;
		switch (baseType) {
		case NUMBER: alert = new NumberAlert(); break;
		case INTEGER: alert = new IntegerAlert(); break;
		case STRING: alert = new StringAlert(); break;
		case INFOTABLE: alert = new InfoTableAlert(); break;
		case LOCATION: alert = new LocationAlert(); break;
		case DATETIME: alert = new DateTimeAlert(); break;
		case BOOLEAN: alert = new BooleanAlert(); break;
                default: break;
		}
		
		if (alert != null) {
			return alert.getDefaultConfiguration(alertType);
		}
		// Unsupported base types yield an empty InfoTable rather than null.
		return new InfoTable();
	}
	
	public static InfoTable getAlertTypesForBaseType(BaseTypes type) throws Exception 
	{
		Alert alert = null;
		switch (type) {
		case NUMBER: alert = new NumberAlert(); break;
		case INTEGER: alert = new IntegerAlert(); break;
		case STRING: alert = new StringAlert(); break;
		case INFOTABLE: alert = new InfoTableAlert(); break;
		case LOCATION: alert = new LocationAlert(); break;
		case DATETIME: alert = new DateTimeAlert(); break;
		case BOOLEAN: alert = new BooleanAlert(); break;
        default: break;
		}
		
		if (alert != null) {
			ArrayList<AlertType> alertTypes = alert.getAlertTypes();
			// Each supported alert type becomes one row of an EntityList table holding only the
			// type's name; a handler reporting Above and Below gives two rows named Above and
			// Below.
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
			for (AlertType alertType : alertTypes) {
				ValueCollection values = new ValueCollection();
				values.put("name", new StringPrimitive(alertType.name()));
				it.addRow(values);
			}
			return it;
		}
		return new InfoTable();
	}
}
