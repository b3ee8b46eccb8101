/*
 * Holds the log-retention settings as a single-row configuration table with a day count and an
 * archive flag, and exposes them through two admin-only services. The constructor records the
 * subsystem as the static current instance, and initializeSubsystem uses it to copy the table's
 * data shape onto the GetLogRetentionPeriod service output. That way the service result describes
 * the same two fields as the table. The Start and Stop lifecycle services always reject the call
 * with a method-not-allowed status. SetLogRetentionPeriod rebuilds the whole row, keeps the
 * archive flag already stored, and then persists the tables.
 */
package com.brilabex.system.subsystems.logging;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;

/**
 * Declares one single-row table: retentionPeriod defaults to 30 and archive defaults to true, and
 * SetLogRetentionPeriod writes both fields by exactly these names.
 */
@BrilabexConfigurationTableDefinitions(
		tables = { 
				@BrilabexConfigurationTableDefinition
				(
						name = LoggingSubsystem.LOG_RETENTION_SETTINGS,
						description = "Log Retention Settings",
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition
						(
								fields = 
								{
										@BrilabexFieldDefinition(name = "retentionPeriod", description = "Number of days to retain log files", baseType = "NUMBER", aspects = { "defaultValue:30", "friendlyName:Number of Days Retention" }, ordinal = 0),
										@BrilabexFieldDefinition(name = "archive", description = "Flag indicating whether to delete or archive older log files", baseType = "BOOLEAN", aspects = { "defaultValue:true", "friendlyName:Archive Logs Past Retention" }, ordinal = 1)					
								}
						)
				)
			}
		)
public class LoggingSubsystem extends Subsystem {
	// The table key shared by the annotation, both services and initializeSubsystem, so every
	// lookup depends on this one value.
	public static final String LOG_RETENTION_SETTINGS = "LogRetentionSettings";
	public static final String SUBSYSTEM_NAME = "LoggingSubsystem";
	// Public and static: each constructor call overwrites it, so it refers to the most recently
	// constructed instance and stays null until one is built.
	public static LoggingSubsystem _currentInstance;

	public LoggingSubsystem() {
		_currentInstance = this;
	}

	public void initializeSubsystem() throws Exception {
		super.initializeSubsystem();
		// Runs after the base initialization and sets the service's output data shape from the
		// configuration table itself, so callers see the retentionPeriod and archive fields rather
		// than a shapeless INFOTABLE.
		this.getInstanceServiceDefinition("GetLogRetentionPeriod").setOutputDataShape(getSubsystemInstance().GetConfigurationTable(LOG_RETENTION_SETTINGS).getDataShape());
	}

	public static LoggingSubsystem getSubsystemInstance() {
		return _currentInstance;
	}

	// Start and Stop are not supported on this subsystem

	@Override
	@BrilabexServiceDefinition(name = "Start", description = "Starts the sub-system", category = "Lifecycle")
	public void Start() throws Exception {
		// Throws on every call, so this subsystem can be neither started nor stopped through these
		// services.
		throw new InvalidRequestException("Start is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	}

	@Override
	@BrilabexServiceDefinition(name = "Stop", description = "Stops the sub-system", category = "Lifecycle")
	public void Stop() throws Exception {
		throw new InvalidRequestException("Stop is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	}


	@BrilabexServiceDefinition(
			name="GetLogRetentionPeriod",
			description = "Return the configuration table for Log Retention on the server",
			category = "Logging")

	@BrilabexServiceResult(name = "result", description = "Result Indicator", baseType = "INFOTABLE")
	public InfoTable GetLogRetentionPeriod() throws Exception {
		// The membership check comes before the table is read, so a non-admin caller gets no
		// settings back.
		UserUtilities.validateAdminMembership();
		// Returns the whole configuration table, including the archive flag, not just the day
		// count.
		return this.getConfigurationData().getConfigurationTable(LOG_RETENTION_SETTINGS);
	}

	@BrilabexServiceDefinition(
			name = "SetLogRetentionPeriod",
			description = "Update the log retention setting in days",
			category = "Logging")
	public void SetLogRetentionPeriod(
			@BrilabexServiceParameter(name = "retentionPeriod", description = "Number of days to retain log files", baseType = "NUMBER") Double dbDays
			) throws Exception {
		UserUtilities.validateAdminMembership();

		// A null day count skips every write and ends in the InvalidRequestException below.
		if (dbDays != null) {

			ConfigurationTable cTable = getConfigurationData().getConfigurationTable(LOG_RETENTION_SETTINGS);

			// create entry to store into the configuration table
			ValueCollection vc = new ValueCollection();
			// intValue() truncates toward zero, so 14.9 days is stored as 14 and -2.5 as -2.
			vc.put("retentionPeriod", new NumberPrimitive(dbDays.intValue()));
			// archive keeps its stored value, and is written as true only when none is stored yet.
			ValueCollectionList existingRows = cTable.getRows();
			vc.put("archive", existingRows != null && !existingRows.isEmpty() && existingRows.get(0).get("archive") != null ? existingRows.get(0).get("archive") : new BooleanPrimitive(true));
	
			// The new list holds exactly one row and replaces whatever rows the table had, which
			// keeps the table single-row.
			ValueCollectionList vcl = new ValueCollectionList();
			vcl.add(vc);
			
			// store the new configuration table with the updated values
			cTable.setRows(vcl);
			// The table is put back under the same key before persistConfigurationTables() runs,
			// so the saved configuration includes the new row.
			getConfigurationData().put(LOG_RETENTION_SETTINGS, cTable);
			persistConfigurationTables();
		} else {
			
			throw new InvalidRequestException("Value cannot be null", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}
	}
}
