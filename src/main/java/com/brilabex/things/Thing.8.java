package com.brilabex.things;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.things.alerts.Alert;
import com.brilabex.things.alerts.AlertCollection;
import com.brilabex.things.alerts.AlertDefinition;
import com.brilabex.things.alerts.AlertList;
import com.brilabex.things.alerts.AlertUtilities;
import com.brilabex.things.alerts.history.AlertHistoryManager;
import com.brilabex.things.alerts.summary.AlertSummaryManager;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Built-in metadata properties are local-only, read-only and not persisted, so they cannot be
 * written through SetPropertyValues-style updates or survive as stored values. The Alert,
 * AlertReset and AlertAck events share the AlertEvent data shape and are property events, like
 * DataChange.
 */
@BrilabexPropertyDefinitions(
		properties = {
				@BrilabexPropertyDefinition(
						name = "name", 
						description = "Thing name", 
						baseType = "STRING", 
						category = "Metadata", 
						isLocalOnly = true, 
						aspects = {
								"isPersistent:false",
								"isReadOnly:true",
								"isBuiltIn:true"
						}
				),				
				@BrilabexPropertyDefinition(
						name = "description", 
						description = "Thing description", 
						baseType = "STRING", 
						category = "Metadata", 
						isLocalOnly = true, 
						aspects = {
								"isPersistent:false",
								"isReadOnly:true",
								"isBuiltIn:true"
						}),
				@BrilabexPropertyDefinition(
						name = "thingTemplate", 
						description = "Thing Template", 
						baseType = "THINGTEMPLATENAME", 
						category = "Metadata", 
						isLocalOnly = true, 
						aspects = {
								"isPersistent:false",
								"isReadOnly:true",
								"isBuiltIn:true"
						}),
				@BrilabexPropertyDefinition(
						name = "tags", 
						description = "Thing Tags", 
						baseType = "TAGS", 
						category = "Metadata", 
						isLocalOnly = true, 
						aspects = {
								"isPersistent:false",
								"isReadOnly:true",
								"tagType:ModelTags",
								"isBuiltIn:true"
						})
		}
)

@BrilabexEventDefinitions(
		events = {
				@BrilabexEventDefinition(
						name="DataChange",
						description="Data change event",
						dataShape = "DataChangeEvent",
						category = "Data",
						isInvocable = false,
						isPropertyEvent = true,
						isLocalOnly = true
				),
				@BrilabexEventDefinition(
						name="AnyDataChange",
						description="Data change event for any property",
						dataShape = "AnyDataChangeEvent",
						category = "Data",
						isInvocable = false,
						isPropertyEvent = false,
						isLocalOnly = true
				),
				@BrilabexEventDefinition(
						name="ThingStart",
						description="Thing start event",
						dataShape = "ThingStartEvent",
						category = "Lifecycle",
						isInvocable = false,
						isPropertyEvent = false,
						isLocalOnly = true
				),
				@BrilabexEventDefinition(
						name="Alert",
						description="Alert event",
						dataShape = "AlertEvent",
						category = "Alerts",
						isInvocable = false,
						isPropertyEvent = true,
						isLocalOnly = true
				),
				@BrilabexEventDefinition(
						name="AlertReset",
						description="Alert reset event",
						dataShape = "AlertEvent",
						category = "Alerts",
						isInvocable = false,
						isPropertyEvent = true,
						isLocalOnly = true
				),	
				@BrilabexEventDefinition(
						name="AlertAck",
						description="Alert acknowledge event",
						dataShape = "AlertEvent",
						category = "Alerts",
						isInvocable = false,
						isPropertyEvent = true,
						isLocalOnly = true
				)
		}
)

@BrilabexHandlerDefinitions(
	handlers = {
		@BrilabexHandlerDefinition(
				name="Script",
				description="Script handler",
				isUserDefinable = true,
				className = "com.brilabex.dsl.DSLServiceHandler"
		),
		@BrilabexHandlerDefinition(
				name="Reflection",
				description="Reflection handler",
				isUserDefinable = false ,
				className = "com.brilabex.handlers.ReflectionServiceHandler"
		)
	}
)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IBindingProvider, IAlertProvider {	
	// Live alerts keyed by property name, each holding an AlertList. AddOrUpdateAlert creates and
	// registers a list here the first time a property gets an alert.
	protected AlertCollection _alertCollection = new AlertCollection();
	@BrilabexServiceDefinition(name="GetPropertyQuality", description = "Get the quality for a specific property", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="Quality", description="Quality value", baseType="STRING")	
	public String GetPropertyQuality(
			@BrilabexServiceParameter(name="propertyName", description="Property name", baseType="STRING") String propertyName
			) throws Exception {
			
		// Unknown property names fail with not found instead of returning null. The quality is
		// returned as its enum constant name.
		ThingProperty property = getProperty(propertyName);
		if(property == null) {
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		return property.getQuality().name();		
	}
	
	@BrilabexServiceDefinition(name="GetPropertyTime", description = "Get the timestamp for a specific property", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="Time", description="Time value", baseType="DATETIME")	
	public DateTime GetPropertyTime(
			@BrilabexServiceParameter(name="propertyName", description="Property name", baseType="STRING") String propertyName
			) throws Exception {
			
		// Unknown property names fail with not found, as in GetPropertyQuality.
		ThingProperty property = getProperty(propertyName);
		if(property == null) {
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		return property.getTime();		
	}
	
	@BrilabexServiceDefinition(name="GetPropertyValues", description = "Get the current property values for this thing", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values", baseType="INFOTABLE")	
	public InfoTable GetPropertyValues() throws Exception {
		return getPropertyValuesAsInfoTable();		
	}
	
	@BrilabexServiceDefinition(name="GetPropertyValuesAsMultiRowTable", description = "Get the current property values for this thing", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values", baseType="INFOTABLE")	
	public InfoTable GetPropertyValuesAsMultiRowTable() throws Exception {
		// Same values as GetPropertyValues, but built by the variant builder, which the service
		// name describes as a multi-row layout.
		return getPropertyValuesAsVariantInfoTable();		
	}
	
	@BrilabexServiceDefinition(name="SetPropertyValues", description = "Get a subset of the current property values for this thing", isLocalOnly = true, category="Properties")
	public void SetPropertyValues(
			@BrilabexServiceParameter(name="values", description="Property values", baseType="INFOTABLE") InfoTable values
			) throws Exception {
		
		// Only the first row is read; extra rows are ignored. A null or empty table changes
		// nothing.
		if (values != null && values.getRowCount() > 0) {
			ValueCollection actualValues = values.getFirstRow();

			// Names are applied one at a time, so when an unknown name throws, values for names
			// iterated before it are already written.
			for (String name : actualValues.keySet()) {				
				if (!hasProperty(name)) {
					throw new InvalidRequestException("Property [" + name + "] does not exist on Thing [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}
				else {				
					IPrimitiveType value = actualValues.getPrimitive(name);
					// A column whose primitive is null is skipped, leaving that property
					// unchanged.
					if(value != null) {
						setPropertyValue(name, value);
					}
				}
			}
		}
		
	}	
	
	@BrilabexServiceDefinition(name="GetNamedPropertyValues", description = "Get a subset of the current property values for this thing", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values", baseType="INFOTABLE")	
	public InfoTable GetNamedPropertyValues(
			@BrilabexServiceParameter(name="propertyNames", description="Property names", baseType="INFOTABLE", aspects = {"dataShape:EntityList"}) InfoTable propertyNames
			) throws Exception {
		
		// A set, so a name listed twice is requested once. A null table yields an empty set, which
		// is still passed on.
		HashSet<String> names = new HashSet<String>();
		if(propertyNames != null) {
			for(ValueCollection row : propertyNames.getRows()) {
				names.add(row.getStringValue("name"));
			}
		}	
		return getNamedPropertyValuesAsInfoTable(names);		
	}
	
	@BrilabexServiceDefinition(name="GetPropertyValuesVTQ", description = "Get the current property values for this thing as VTQ", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values", baseType="INFOTABLE")	
	public InfoTable GetPropertyValuesVTQ() throws Exception {
		return getPropertyValuesAsVTQInfoTable();		
	}
	
	// The names table is read only through its name column; other columns in a row are ignored.
	@BrilabexServiceDefinition(name="GetNamedPropertyValuesVTQ", description = "Get the current property values for this thing as VTQ", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values", baseType="INFOTABLE", aspects={"isMultiRow: false"})	
	public InfoTable GetNamedPropertyValuesVTQ(
			@BrilabexServiceParameter(name="propertyNames", description="Property names", baseType="INFOTABLE", aspects = {"dataShape:EntityList"}) InfoTable propertyNames
			) throws Exception {
		
		HashSet<String> names = new HashSet<String>();
		if(propertyNames != null) {
			for(ValueCollection row : propertyNames.getRows()) {
				names.add(row.getStringValue("name"));
			}
		}	
		return getNamedPropertyValuesAsVTQInfoTable(names);		
	}
	
	@BrilabexServiceDefinition(name="GetPropertyValuesVTQA", description = "Get the current property values (VTQ) and the highest alert for this thing", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values VTQA", baseType="INFOTABLE", aspects = { "isMultiRow: false"})	
	public InfoTable GetPropertyValuesVTQA() throws Exception {
		return getPropertyValuesVTQAAsInfoTable();		
	}
	
	// Built the same way as GetNamedPropertyValuesVTQ, but the result also carries alert data
	// alongside the value, time and quality.
	@BrilabexServiceDefinition(name="GetNamedPropertyValuesVTQA", description = "Get a subset of the current property values (VTQ) and the highest alert for this thing", isLocalOnly = true, category="Properties")
	@BrilabexServiceResult(name="result", description="Property values VTQA", baseType="INFOTABLE", aspects = { "isMultiRow: false"})	
	public InfoTable GetNamedPropertyValuesVTQA(
			@BrilabexServiceParameter(name="propertyNames", description="Property names", baseType="INFOTABLE", aspects = {"dataShape:EntityList"}) InfoTable propertyNames
			) throws Exception {
		
		HashSet<String> names = new HashSet<String>();
		if(propertyNames != null) {
			for(ValueCollection row : propertyNames.getRows()) {
				names.add(row.getStringValue("name"));
			}
		}	
		return getNamedPropertyValuesVTQAAsInfoTable(names);		
	}
	
	@BrilabexServiceDefinition(name="DisableAllAlerts", description = "Disable all alerts for a thing", isLocalOnly = true, category="Alerts")
	public void DisableAllAlerts() throws Exception {
		// A null alert name disables each property's whole alert list instead of a single alert.
		// Every key is checked as a property, so a key with no matching property throws and stops
		// the loop.
		for(String propertyName : getAlerts().keySet()) {
			DisableAlertsForProperty(propertyName, null);
		}	
	}
	
	@BrilabexServiceDefinition(name="EnableAllAlerts", description = "Enable all alerts for a thing", isLocalOnly = true, category="Alerts")
	public void EnableAllAlerts() throws Exception {
		// A null alert name enables each property's whole alert list; the same rules as
		// DisableAllAlerts apply.
		for(String propertyName : getAlerts().keySet()) {
			EnableAlertsForProperty(propertyName, null);
		}	
	}
	
	@BrilabexServiceDefinition(name="QueryAlertSummary", description = "Query the alert summary", isLocalOnly=true, category="Alerts")
	@BrilabexServiceResult(name="result", description="Alert Summary", baseType="INFOTABLE", aspects = {"dataShape:AlertSummary"})
	public InfoTable QueryAlertSummary(
			@BrilabexServiceParameter(name="query", description="Query definition", baseType="QUERY") JSONObject query,
			@BrilabexServiceParameter(name="onlyAcknowledged", description="Show only acknowledged alerts", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyAcknowledged,
			@BrilabexServiceParameter(name="onlyUnacknowledged", description="Show only unacknowledged alerts", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyUnacknowledged,
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects = {"defaultValue:500"}) Double maxItems
			) throws Exception {
					
		// The second argument is null here, where GetAlertSummaryForProperty passes a property
		// name, so entries for every property of this thing are returned.
		return AlertSummaryManager.getInstance().getThingAlertList(getName()).queryEntries(maxItems, null, onlyAcknowledged, onlyUnacknowledged, query);
	}
		
	@BrilabexServiceDefinition(name="QueryAlertHistory", description = "Query the alert history", isLocalOnly=true, category="Alerts")
	@BrilabexServiceResult(name="result", description="Alert History", baseType="INFOTABLE", aspects = {"dataShape:AlertHistory", "isStreamEntry:true"})
	public InfoTable QueryAlertHistory(
			@BrilabexServiceParameter(name="name", description="Thing name", baseType="THINGNAME") String name,
			@BrilabexServiceParameter(name="startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name="endDate", description = "End time", baseType = "DATETIME") DateTime endDate,			
			@BrilabexServiceParameter(name="oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name="query", description="Query definition", baseType="QUERY") JSONObject query,
			@BrilabexServiceParameter(name="maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double maxItems
			) throws Exception {
		
		// Entries are always filtered by this thing's own name. The dates, sort order, query and
		// maxItems are passed through unchanged.
		return AlertHistoryManager.getInstance().getAlertHistoryStream().QueryStreamEntriesWithData(maxItems, getName(), null, null, startDate, endDate, oldestFirst, query);		
	}
	
	@BrilabexServiceDefinition(name="AcknowledgeAllAlerts", description = "Acknowledge all active alerts", category="Alerts", isLocalOnly=true)	
	public void AcknowledgeAllAlerts(
			@BrilabexServiceParameter(name="message", description="Message (optional)", baseType="STRING") String message

			) throws Exception {

		// The message may be null; it is passed on unchanged.
		acknowledgeAllAlerts(message);
	}
	
	@BrilabexServiceDefinition(name="AcknowledgeAlert", description = "Acknowledge an active alert", category="Alerts", isLocalOnly=true)	
	public void AcknowledgeAlert(
			@BrilabexServiceParameter(name="property", description="Property name", baseType="STRING") String property,
			@BrilabexServiceParameter(name="message", description="Message (optional)", baseType="STRING") String message
			) throws Exception {		
		// The property name is passed on unchecked here; this method does no lookup of its own.
		acknowledgeAlert(property,message);
	}
	
	@BrilabexServiceDefinition(name="GetAlertSummary", description = "Get alert summary status", isLocalOnly = true, category="Alerts")
	@BrilabexServiceResult(name="Status", description="Alert status", baseType="INFOTABLE", aspects = {"dataShape:AlertSummary"})	
	public InfoTable GetAlertSummary(
			@BrilabexServiceParameter(name="onlyAcknowledged", description="Show only acknowledged alerts", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyAcknowledged,
			@BrilabexServiceParameter(name="onlyUnacknowledged", description="Show only unacknowledged alerts", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyUnacknowledged,
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects = {"defaultValue:500"}) Double maxItems
			) throws Exception{
		
		// Same lookup as QueryAlertSummary, but with no query filter.
		return AlertSummaryManager.getInstance().getThingAlertList(getName()).queryEntries(maxItems, null, onlyAcknowledged, onlyUnacknowledged, null);
	}
	
	@BrilabexServiceDefinition(name="GetAlertSummaryForProperty", description = "Get alert summary for a property", isLocalOnly = true, category="Alerts")
	@BrilabexServiceResult(name="AlertSummary", description="Alert summary", baseType="INFOTABLE", aspects = {"dataShape:PropertyAlertSummary"})	
	public InfoTable GetAlertSummaryForProperty(
			@BrilabexServiceParameter(name="property", description="Property name", baseType="STRING") String property,
			@BrilabexServiceParameter(name="onlyAcknowledged", description="Show only acknowledged alerts", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyAcknowledged,
			@BrilabexServiceParameter(name="onlyUnacknowledged", description="Show only unacknowledged alerts", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean onlyUnacknowledged,
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects = {"defaultValue:500"}) Double maxItems
			)  throws Exception{
		
		// The property must exist even when it has no alerts; an unknown name fails with not found
		// before any table is built.
		ThingProperty thingProperty = internalGetProperty(property);
		if(thingProperty == null) {
			throw new InvalidRequestException("Property [" + property + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}		
		
		// Always returns exactly one row: the property's name, its description and a nested table
		// of its alerts.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("PropertyAlertSummary");
		ValueCollection vc = new ValueCollection();
		vc.put("name", new StringPrimitive(property));
		vc.put("description", new StringPrimitive(thingProperty.getPropertyDefinition().getDescription()));
		
		// The nested table is already limited to this thing and this property. Its source and
		// sourceProperty columns are removed before it is stored in the summary field.
		InfoTable myAlerts = AlertSummaryManager.getInstance().getThingAlertList(getName()).queryEntries(maxItems, property, onlyAcknowledged, onlyUnacknowledged, null);
		myAlerts.RemoveField("source");
		myAlerts.RemoveField("sourceProperty");			
		vc.put("summary", new InfoTablePrimitive(myAlerts));
		result.addRow(vc);
		
		return result;
	}
	
	@BrilabexServiceDefinition(name="DisableAlertsForProperty", description = "Disable alerts for a property", isLocalOnly = true, category="Alerts")
	public void DisableAlertsForProperty(
			@BrilabexServiceParameter(name="property", description="Property name", baseType="STRING") String property,
			@BrilabexServiceParameter(name="alert", description="Alert name", baseType="STRING") String alertName
			) throws Exception {
			
		ThingProperty thingProperty = internalGetProperty(property);
		if(thingProperty == null) {
			throw new InvalidRequestException("Property [" + property + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// A property that exists but has no alert list is left as it is, without an error.
		AlertList alerts = getAlertsForProperty(property);
		if(alerts != null) {
			// A null or empty alert name switches the whole list; any other name must match an
			// alert on this property or the call fails with not found.
			if(StringUtilities.isNullOrEmpty(alertName)) {
				alerts.setEnabled(false);
			}else {
				Alert alert = alerts.get(alertName);
				if(alert == null) {
					throw new InvalidRequestException("Alert [" + alertName + "] not found for property [" + property + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}
				else {
					alert.setEnabled(false);
				}				
			}
		}
	}
	
	@BrilabexServiceDefinition(name="EnableAlertsForProperty", description = "Enable alerts for a property", isLocalOnly = true, category="Alerts")
	public void EnableAlertsForProperty(
			@BrilabexServiceParameter(name="property", description="Property name", baseType="STRING") String property,
			@BrilabexServiceParameter(name="alert", description="Alert name", baseType="STRING") String alertName
			) throws Exception {
			
		ThingProperty thingProperty = internalGetProperty(property);
		if(thingProperty == null) {
			throw new InvalidRequestException("Property [" + property + "] not found in [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		AlertList alerts = getAlertsForProperty(property);
		if(alerts != null) {
			// Same rules as DisableAlertsForProperty: a blank name covers the whole list, an
			// unknown name fails with not found, and no list means nothing happens.
			if(StringUtilities.isNullOrEmpty(alertName)) {
				alerts.setEnabled(true);
			}else {
				Alert alert = alerts.get(alertName);
				if(alert == null) {
					throw new InvalidRequestException("Alert [" + alertName + "] not found for property [" + property + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}
				else {
					alert.setEnabled(true);
				}				
			}
		}
	}
	
	@BrilabexServiceDefinition(name="AddOrUpdateAlert", description = "Add or update an alert for a property", isLocalOnly = true, category="Alerts")
	public void AddOrUpdateAlert(
			@BrilabexServiceParameter(name="property", description="Property name", baseType="STRING") String property,
			@BrilabexServiceParameter(name="alertType", description="Alert type", baseType="STRING") String alertType,
			@BrilabexServiceParameter(name="name", description="Alert name", baseType="STRING") String name,
			@BrilabexServiceParameter(name="description", description="Alert description", baseType="STRING", aspects = {"defaultValue:"}) String description,
			@BrilabexServiceParameter(name="enabled", description="Alert enabled", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean enabled,
			@BrilabexServiceParameter(name="priority", description="Alert priority", baseType="INTEGER", aspects = {"defaultValue:1"}) Integer priority,
			@BrilabexServiceParameter(name="attributes", description="Alert attributes", baseType="INFOTABLE") InfoTable attributes,
			@BrilabexServiceParameter(name="persistent", description="Persist this change", baseType="BOOLEAN", aspects = {"defaultValue:false"}) Boolean persistent
			) throws Exception {
					
		// The definition must be stored before it is read back two lines down; swapping the order
		// would build the live alert from the previous definition, or from none for a new alert.
		getAlertHelper().AddOrUpdateAlert(property, alertType, name, description,  enabled, priority, attributes, persistent);		
		
		AlertDefinition alertDefinition = getAlertHelper().getAlertDefinition(property, name);		
		ThingProperty thingProperty = internalGetProperty(property);
		AlertList alerts = getAlertsForProperty(property);		
		// A property with no alerts yet has no list, so one is created and registered before the
		// alert is added to it.
		if(alerts == null) {
			alerts = new AlertList(this, thingProperty);
			_alertCollection.put(property, alerts);
		}
		// When no alert can be built from the definition, the definition update above still stands
		// but no live alert is added or replaced.
		Alert alert = AlertUtilities.createAlertFromDefinition(thingProperty, alertDefinition);		
		if(alert != null) {
			// Keyed by the definition's own name, so a later call with the same name goes to the
			// same key.
			alerts.put(alert.getAlertDefinition().getName(), alert);		
		}		
	}
}
