/*
 * Service endpoints over alert state: they query the alert summary, either globally or for one
 * thing, query and purge the alert history stream, acknowledge alerts, and describe which alert
 * types and configuration shapes apply to each base type. Most methods are thin wrappers around
 * the singleton summary and history managers or AlertUtilities. GetAlertConfigurationInfo combines
 * the two per-base-type lookups into a nested table. Base type and alert type arguments are parsed
 * with enum valueOf, so they must match constant names exactly, including case.
 */
package com.brilabex.resources.alerts;

import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.Resource;
import com.brilabex.things.alerts.AlertTypes;
import com.brilabex.things.alerts.AlertUtilities;
import com.brilabex.things.alerts.history.AlertHistoryManager;
import com.brilabex.things.alerts.summary.AlertSummaryManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class AlertServices extends Resource {

	@BrilabexServiceDefinition(name = "QueryAlertSummary", description = "Query the alert summary", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Alert Summary", baseType = "INFOTABLE", aspects = "dataShape:AlertSummary")
	public InfoTable QueryAlertSummary(
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
			@BrilabexServiceParameter(name = "onlyAcknowledged", description = "Show only acknowledged alerts", baseType = "BOOLEAN", aspects = "defaultValue:false") Boolean onlyAcknowledged,
			@BrilabexServiceParameter(name = "onlyUnacknowledged", description = "Show only unacknowledged alerts", baseType = "BOOLEAN", aspects = "defaultValue:false") Boolean onlyUnacknowledged,
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = "defaultValue:500") Double maxItems

	) throws Exception {
		// Passes null in the argument slot that QueryAlertSummaryForThing fills with a property
		// name; the other filters and the item limit (default 500 from the annotation) are
		// forwarded as given.
		return AlertSummaryManager.getInstance().getAlertList().queryEntries(maxItems, null, onlyAcknowledged, onlyUnacknowledged, query);
	}

	@BrilabexServiceDefinition(name = "QueryAlertSummaryForThing", description = "Query the alert summary for a specific thing", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Alert Summary", baseType = "INFOTABLE", aspects = "dataShape:AlertSummary")
	public InfoTable QueryAlertSummaryForThing(
			@BrilabexServiceParameter(name = "name", description = "Thing name", baseType = "THINGNAME") String name,
			@BrilabexServiceParameter(name = "onlyAcknowledged", description = "Show only acknowledged alerts", baseType = "BOOLEAN", aspects = "defaultValue:false") Boolean onlyAcknowledged,
			@BrilabexServiceParameter(name = "onlyUnacknowledged", description = "Show only unacknowledged alerts", baseType = "BOOLEAN", aspects = "defaultValue:false") Boolean onlyUnacknowledged,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = "defaultValue:500") Double maxItems

	) throws Exception {
		// The summary list is chosen by thing name before the query runs, and the property name is
		// forwarded to the query.
		return AlertSummaryManager.getInstance().getThingAlertList(name).queryEntries(maxItems, property, onlyAcknowledged, onlyUnacknowledged, query);
	}

	@BrilabexServiceDefinition(name = "GetAlertConfigurationForBaseType", description = "Get the appropriate alert configuration DataShape for a given base type", category = "Alerts")
	@BrilabexServiceResult(name = "result", description = "Alert Summary", baseType = "INFOTABLE")
	public InfoTable GetAlertConfigurationForBaseType(
			@BrilabexServiceParameter(name = "baseType", description = "Base type", baseType = "BASETYPENAME") String baseType,
			@BrilabexServiceParameter(name = "alertType", description = "Alert type", baseType = "STRING") String alertType

	) throws Exception {
		// These starting values never reach the final call: each one is either replaced by a
		// parsed constant or the method throws.
		BaseTypes actualBaseType = BaseTypes.NOTHING;
		AlertTypes.AlertType actualAlertType = AlertTypes.AlertType.Unknown;
		try {
			// valueOf throws on an unknown name, and also on null, which is caught here too and
			// reported as "Invalid Base Type: [null]".
			actualBaseType = BaseTypes.valueOf(baseType);
		} catch (Exception eParse) {
			// The parse exception is dropped; only the offending text reaches the caller.
			throw new Exception("Invalid Base Type: [" + baseType + "]");
		}
		try {
			actualAlertType = AlertTypes.AlertType.valueOf(alertType);
		} catch (Exception eParse) {
			throw new Exception("Invalid Alert Type: [" + alertType + "]");
		}
		return AlertUtilities.getDefaultConfigurationForBaseType(actualBaseType, actualAlertType);
	}

	@BrilabexServiceDefinition(name = "GetAlertTypesForBaseType", description = "Get the appropriate alert types given base type", category = "Alerts")
	@BrilabexServiceResult(name = "result", description = "Alert Summary", baseType = "INFOTABLE", aspects = {"dataShape:EntityList" })
	public InfoTable GetAlertTypesForBaseType(@BrilabexServiceParameter(name = "baseType", description = "Base type", baseType = "BASETYPENAME") String baseType) throws Exception {
		BaseTypes actualBaseType = BaseTypes.NOTHING;
		try {
			// Unlike GetAlertConfigurationForBaseType, an unparsable or null name does not fail:
			// it falls back to NOTHING, and the alert types for NOTHING are returned.
			actualBaseType = BaseTypes.valueOf(baseType);
		} catch (Exception eParse) {
			// allow nothing to be converted for this case
		}
		return AlertUtilities.getAlertTypesForBaseType(actualBaseType);
	}

	@BrilabexServiceDefinition(name = "GetAlertConfigurationInfo", description = "Get the all the appropriate alert information for all the property definition base types", category = "Alerts")
	@BrilabexServiceResult(name = "result", description = "Alert Configureation Summary", baseType = "INFOTABLE")
	public InfoTable GetAlertConfigurationInfo() throws Exception {
		// Builds one row per property base type, each holding a nested table with one row per
		// alert type that applies to it.
		ArrayList<String> propertyBaseTypes = BaseTypes.GetPropertyDefinitionBaseTypeList();
		// Starts with no fields. The first base type replaces it with a table shaped from that
		// row, and later rows are appended; an empty base type list returns this field-less table.
		InfoTable it = new InfoTable();
		for (String baseType : propertyBaseTypes) {
			ValueCollection values = new ValueCollection();
			values.put("baseType", new StringPrimitive(baseType));
			InfoTable alertTypes = this.GetAlertTypesForBaseType(baseType);
			// iterate over each alert type
			InfoTable configs = new InfoTable();
			for (int x = 0; x < alertTypes.getLength(); x++) {
				// Alert type names are read from the "name" column of the EntityList result.
				String alertType = alertTypes.getRow(x).getStringValue("name");
				ValueCollection alertConfigurations = new ValueCollection();
				alertConfigurations.put("alertType", new StringPrimitive(alertType));
				// Each name goes back through AlertType.valueOf, so a returned name that is not an
				// AlertType constant makes the whole call throw.
				InfoTable alertTypeConfiguration = this.GetAlertConfigurationForBaseType(baseType, alertType);
				alertConfigurations.put("alertConfiguration", new InfoTablePrimitive(alertTypeConfiguration));
				// Checking for the field serves as a first-row test: the first row defines the
				// table's columns, and later rows only append to them.
				if (!configs.hasField("alertType")) {
					configs = alertConfigurations.toInfoTable();
				} else {
					configs.addRow(alertConfigurations);
				}

			}
			values.put("alertTypes", new InfoTablePrimitive(configs));
			if (!it.hasField("baseType")) {
				it = values.toInfoTable("");
			} else {
				it.addRow(values);
			}

		}
		return it;
	}

	@BrilabexServiceDefinition(name = "QueryAlertHistory", description = "Query the alert history", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Alert History", baseType = "INFOTABLE", aspects = { "dataShape:AlertHistory", "isStreamEntry:true" })
	public InfoTable QueryAlertHistory(
			@BrilabexServiceParameter(name = "name", description = "Thing name", baseType = "THINGNAME") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = "defaultValue:500") Double maxItems

	) throws Exception {
		// The thing name, date range, sort order, query and item limit are forwarded; the two
		// arguments between the name and the dates are passed as null.
		return AlertHistoryManager.getInstance().getAlertHistoryStream().QueryStreamEntriesWithData(maxItems, name, null, null, startDate, endDate, oldestFirst, query);
	}

	@BrilabexServiceDefinition(name = "PurgeAlertHistory", description = "Purge the alert history", category = "Maintenance")
	public void PurgeAlertHistory(
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate) throws Exception {
		// Forwards the date range with a fixed false for the third argument.
		AlertHistoryManager.getInstance().getAlertHistoryStream().PurgeStreamEntries(startDate, endDate, false);
	}

	@BrilabexServiceDefinition(name = "AcknowledgeAlert", description = "Acknowledge an active alert", category = "Alerts")
	public void AcknowledgeAlert( 
			@BrilabexServiceParameter(name = "source", description = "Source thing", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "sourceProperty", description = "Source property", baseType = "STRING") String sourceProperty,
			@BrilabexServiceParameter(name = "message", description = "Alert message (optional)", baseType = "STRING") String message
	) throws Exception 
	{
		// The alert is identified by its source thing and source property; message may be omitted.
		AlertSummaryManager.getInstance().acknowledgeAlert(source, sourceProperty, message);
	}
	
	
	@BrilabexServiceDefinition(name = "AcknowledgeAlertFromSummary", description = "Acknowledge an active alert via a summary record", category = "Alerts")
	public void AcknowledgeAlertFromSummary( 
			@BrilabexServiceParameter(name = "alerts", description = "Alerts to acknowledge", baseType = "INFOTABLE", aspects={"dataShape:AlertSummary"}) InfoTable alerts,
			@BrilabexServiceParameter(name = "message", description = "Alert message (optional)", baseType = "STRING") String message
	) throws Exception 
	{
		// Rows are acknowledged one at a time in table order. If one throws, earlier rows have
		// already been acknowledged and later ones are skipped. An empty table does nothing.
		for(ValueCollection alert : alerts.getRows())
		{
			// Only the source and sourceProperty columns of each summary row are used; the same
			// message applies to every row.
			AlertSummaryManager.getInstance().acknowledgeAlert(alert.getStringValue("source"), alert.getStringValue("sourceProperty"), message);
		}
	}
	

}
