/*
 * Exposes the stream entry processor as a platform subsystem: it declares a single-row settings
 * table of five numeric limits, sends the lifecycle hooks and metrics calls to the processor, and
 * offers admin services that read and update those settings. The constructor registers the
 * instance in a static field and creates the processor, which the initialize, start and stop hooks
 * then drive in turn. An update clamps each value to the processor's limits, writes the result
 * into the settings table, persists it, and only then pushes the values to the running processor,
 * so the stored table and the live processor end up holding the same numbers.
 */
package com.brilabex.system.subsystems.streamprocessing;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.factories.data.LocalStreamEntryProcessor;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryProcessor;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.NumberPrimitive;

import org.slf4j.Logger;

/**
 * Declares the settings table this subsystem reads and writes; isMultiRow = false means it holds
 * one row, which the update service replaces whole. The defaultValue aspects here belong to the
 * table fields and are declared apart from those on the update service parameters below.
 */
@BrilabexConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition(name = StreamProcessingSubsystem.STREAM_PROCESSOR_SETTINGS, 
				description = "Stream Settings", isMultiRow = false,
				dataShape = @BrilabexDataShapeDefinition(fields = { 
											     @BrilabexFieldDefinition(name = "maximumWaitTime",
											                               description = "Maximum wait time before flushing stream buffer in milliseconds",
											                               baseType = "NUMBER",
											                               aspects = { "defaultValue:2000",
											                                           "friendlyName:Max Wait Time Before Flushing Stream Buffer (millisec)" },
																		   ordinal = 0),
											     @BrilabexFieldDefinition(name = "sizeThreshold",
											                               description = "Maximum number of items to accumulate before flushing stream buffer",
											                               baseType = "NUMBER",
											                               aspects = { "defaultValue:500",
											                                           "friendlyName:Max no. of Items Before Flushing Stream Buffer" },
																		   ordinal = 1),
											     @BrilabexFieldDefinition(name = "maximumBlockSize",
											                               description = "Maximum number of stream writes to process in one block",
											                               baseType = "NUMBER",
											                               aspects = { "defaultValue:2500",
											                                           "friendlyName:Max no. of Stream Writes in Process Block" },
												 						   ordinal = 2),
											     @BrilabexFieldDefinition(name = "scanRate",
											                               description = "Rate at which to check the buffer status in milliseconds",
											                               baseType = "NUMBER",
											                               aspects = { "defaultValue:5",
											                                           "friendlyName:Buffer Status Scan Rate (millisec)" },
												 						   ordinal = 3),
											     @BrilabexFieldDefinition(name = "maximumQueueSize",
											                               description = "Maximum number of stream entries to queue (will be rejected after that)",
											                               baseType = "NUMBER",
											                               aspects = { "defaultValue:250000",
											                                           "friendlyName:Max Queue Size" },
												 						   ordinal = 0) }
				
				)
			)})
												 
public class StreamProcessingSubsystem extends Subsystem {
	
	// Shared key for the settings table; the annotation, the initialize hook and both settings
	// services all look the table up by this name.
	public static final String STREAM_PROCESSOR_SETTINGS = "StreamProcessorSettings";
	
	// Shared application logger; the update service uses it to warn each time a requested value is
	// clamped.
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StreamProcessingSubsystem.class);

	public static final String SUBSYSTEM_NAME = "StreamProcessingSubsystem";
	
	// Processor that every lifecycle hook, metrics call and settings update delegates to; it is
	// set once in the constructor to a LocalStreamEntryProcessor.
	private StreamEntryProcessor _streamEntryProcessor =  null;
	
	// Last constructed instance; it is public and static, so code can reach the subsystem through
	// it, and it stays null until a constructor has run.
	public static StreamProcessingSubsystem _currentInstance;
	
	// Registering this in the static field means a second construction replaces the instance that
	// getSubsystemInstance returns.
	public StreamProcessingSubsystem() {
		_currentInstance = this;
		_streamEntryProcessor = new LocalStreamEntryProcessor();
	}
	
	public static StreamProcessingSubsystem getSubsystemInstance() {
		return _currentInstance;
	}
	
	@Override
	public void initializeSubsystem() throws Exception {
		_logger.info("Initializing Stream Processor...");
		getStreamEntryProcessor().initialize();
		// Binds the output shape of the GetStreamEntryProcessorSettings service to the settings
		// table's data shape, so its result is described by the five declared fields; the
		// processor is initialized first, so a failure there throws before this binding happens.
		getInstanceServiceDefinition("GetStreamEntryProcessorSettings").setOutputDataShape(getSubsystemInstance().GetConfigurationTable(STREAM_PROCESSOR_SETTINGS).getDataShape());
	}
	
	// Starting here, not through the Start service, is what sets the processor running.
	@Override
	public void startSubsystem() throws Exception {
		_logger.info("Starting Stream Processor...");
		getStreamEntryProcessor().start();
	}	
	
	@Override
	public void stopSubsystem() throws Exception {
		getStreamEntryProcessor().stop();
	}
	
	// Metrics come straight from the processor and resetting clears them there, so the subsystem
	// keeps no counters of its own.
	@Override
	protected InfoTable getSubsystemPerformanceMetrics() throws Exception {
		return getStreamEntryProcessor().getBrilabexMetrics();
	}
	
	@Override
	protected void resetSubsystemPerformanceMetrics() {
		getStreamEntryProcessor().resetBrilabexMetrics();
	}
	
	public StreamEntryProcessor getStreamEntryProcessor() {
		return _streamEntryProcessor;
	}
	
	// Both lifecycle services always reject the call with a method-not-allowed status, so the
	// processor is started and stopped only through startSubsystem and stopSubsystem.
	@Override
	@BrilabexServiceDefinition(name="Start",description="Starts the sub-system", category="Lifecycle")
	public void Start() throws Exception
	{
		throw new InvalidRequestException("Start is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	}
	
	@Override
	@BrilabexServiceDefinition(name="Stop",description="Stops the sub-system", category="Lifecycle")
	public void Stop() throws Exception
	{
		throw new InvalidRequestException("Stop is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	}
	
	@BrilabexServiceDefinition( 
			name="GetStreamEntryProcessorSettings", 
			description="Return the configuration table for Stream Entry Processor settings", 
			category="StreamQueueing")
	@BrilabexServiceResult(name="result", description="Result Indicator", baseType="INFOTABLE")
	public InfoTable GetStreamEntryProcessorSettings() throws Exception {
		// Admin membership is checked before the table is read.
		UserUtilities.validateAdminMembership();
		// Reads through the static instance rather than this; with a single constructed subsystem
		// they are the same object.
		return StreamProcessingSubsystem.getSubsystemInstance().getConfigurationTable(STREAM_PROCESSOR_SETTINGS);
	}
	
	@BrilabexServiceDefinition(
			name = "UpdateStreamEntryProcessorSettings",
			description = "Update the settings for Stream Entry persistence",
			category = "StreamQueueing")
	public void UpdateStreamEntryProcessorSettings(
			@BrilabexServiceParameter(name = "maximumWaitTime",
                                       description = "Maximum wait time before flushing stream buffer in milliseconds",
                                       baseType = "NUMBER",
                                       aspects = { "defaultValue:10000" }) Double maximumWaitTime,
													@BrilabexServiceParameter(name = "sizeThreshold",
                                               description = "Maximum number of items to accumulate before flushing stream buffer",
                                               baseType = "NUMBER",
                                               aspects = { "defaultValue:500" }) Double sizeThreshold,
													@BrilabexServiceParameter(name = "maximumBlockSize",
                                               description = "Maximum number of stream writes to process in one block",
                                               baseType = "NUMBER",
                                               aspects = { "defaultValue:2500" }) Double maximumBlockSize,
													@BrilabexServiceParameter(name = "scanRate",
                                               description = "Rate at which to check the buffer status in milliseconds",
                                               baseType = "NUMBER",
                                               aspects = { "defaultValue:5" }) Double scanRate,
													@BrilabexServiceParameter(name = "maximumQueueSize",
                                               description = "Maximum number of stream entries to queue (will be rejected after that)",
                                               baseType = "NUMBER",
                                               aspects = { "defaultValue:250000" }) Double maximumQueueSize)
			throws Exception {
		// Validation comes first, before any parameter is unboxed or the settings table is
		// touched.
		UserUtilities.validateAdminMembership();
		
		// Each Double is unboxed and truncated toward zero by intValue, so 2500.9 becomes 2500; a
		// null argument throws NullPointerException at its unboxing, before anything is stored.
		Integer maxWait = maximumWaitTime.intValue();
		// Wait time is clamped into the range MIN_ALLOWED_WAIT_TIME to MAX_ALLOWED_WAIT_TIME: a
		// value outside is logged as a warning and replaced by the nearer bound, and the update
		// carries on rather than failing.
		if (maxWait < StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_WAIT_TIME) {
			_logger.warn("Attempt to set Stream Processor maximum wait time to {} which is beyond system limits, forcing value to {}", maxWait, StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_WAIT_TIME);
			maxWait = StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_WAIT_TIME;
		}

		if (maxWait > StreamEntryProcessor.DefaultValueLimits.MAX_ALLOWED_WAIT_TIME) {
			_logger.warn("Attempt to set Stream Processor maximum wait time to {} which is beyond system limits, forcing value to {}", maxWait, StreamEntryProcessor.DefaultValueLimits.MAX_ALLOWED_WAIT_TIME);
			maxWait = StreamEntryProcessor.DefaultValueLimits.MAX_ALLOWED_WAIT_TIME;
		}
		
		// Block size gets the same treatment, checked against its upper bound first and then its
		// lower bound.
		Integer maxBlock = maximumBlockSize.intValue();
		if (maxBlock > StreamEntryProcessor.DefaultValueLimits.MAX_ALLOWED_BLOCK_SIZE) {
			_logger.warn("Attempt to set Stream Processor maximum block size to {} which is beyond system limits, forcing value to {}", maxBlock, StreamEntryProcessor.DefaultValueLimits.MAX_ALLOWED_BLOCK_SIZE);
			maxBlock = StreamEntryProcessor.DefaultValueLimits.MAX_ALLOWED_BLOCK_SIZE;
		}
		if (maxBlock < StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_BLOCK_SIZE) {
			_logger.warn("Attempt to set Stream Processor maximum block size to {} which is beyond system limits, forcing value to {}", maxBlock, StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_BLOCK_SIZE);
			maxBlock = StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_BLOCK_SIZE;
		}

		// The size threshold is clamped between MIN_ALLOWED_SIZE_THRESHOLD and
		// MAX_ALLOWED_SIZE_THRESHOLD in the same order.
		Integer size = sizeThreshold.intValue();
		if (size > StreamEntryProcessor.DefaultValueLimits.MAX_ALLOWED_SIZE_THRESHOLD) {
			_logger.warn("Attempt to set Stream Processor maximum size threshold to {} which is beyond system limits, forcing value to {}", size, StreamEntryProcessor.DefaultValueLimits.MAX_ALLOWED_SIZE_THRESHOLD);
			size = StreamEntryProcessor.DefaultValueLimits.MAX_ALLOWED_SIZE_THRESHOLD;
		}
		if (size < StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_SIZE_THRESHOLD) {
			_logger.warn("Attempt to set Stream Processor maximum size threshold to {} which is beyond system limits, forcing value to {}", size, StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_SIZE_THRESHOLD);
			size = StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_SIZE_THRESHOLD;
		}
		
		// Scan rate has only a lower bound here, so any value at or above MIN_ALLOWED_SCAN_TIME is
		// stored as given.
		Integer scan = scanRate.intValue();
		if (scan < StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_SCAN_TIME) {
			_logger.warn("Attempt to set Stream Processor scan rate to {} which is beyond system limits, forcing value to {}", scan, StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_SCAN_TIME);
			scan = StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_SCAN_TIME;
		}
		
		// Queue size is clamped between MIN_ALLOWED_QUEUE_SIZE and MAX_ALLOWED_QUEUE_SIZE.
		Integer queue = maximumQueueSize.intValue();
		if (queue > StreamEntryProcessor.DefaultValueLimits.MAX_ALLOWED_QUEUE_SIZE) {
			_logger.warn("Attempt to set Stream Processor maximum stream entry queue size to {} which is beyond system limits, forcing value to {}", queue, StreamEntryProcessor.DefaultValueLimits.MAX_ALLOWED_QUEUE_SIZE);
			queue = StreamEntryProcessor.DefaultValueLimits.MAX_ALLOWED_QUEUE_SIZE;
		}
		if (queue < StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_QUEUE_SIZE) {
			_logger.warn("Attempt to set Stream Processor maximum stream entry queue size to {} which is beyond system limits, forcing value to {}", queue, StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_QUEUE_SIZE);
			queue = StreamEntryProcessor.DefaultValueLimits.MIN_ALLOWED_QUEUE_SIZE;
		}
		
		// The existing table object is fetched so its data shape is kept; only its rows are
		// replaced below.
		ConfigurationTable cTable = this.getConfigurationData().getConfigurationTable(STREAM_PROCESSOR_SETTINGS);
		// Row keys are the same field names the class annotation declares for the table.
		ValueCollection vc = new ValueCollection();
		// Values are stored as Integer-backed numbers, so the table holds the truncated, clamped
		// values rather than the Doubles that were passed in.
		NumberPrimitive nMaxWait = new NumberPrimitive(Integer.valueOf(maxWait.intValue()));
		NumberPrimitive nMaxBlock = new NumberPrimitive(Integer.valueOf(maxBlock.intValue()));
		NumberPrimitive nThresholdSize = new NumberPrimitive(Integer.valueOf(size.intValue()));
		NumberPrimitive nScanRate = new NumberPrimitive(Integer.valueOf(scan.intValue()));
		NumberPrimitive nMaxQueue = new NumberPrimitive(Integer.valueOf(queue.intValue()));
		vc.put("maximumWaitTime", nMaxWait);
		vc.put("maximumBlockSize", nMaxBlock);
		vc.put("sizeThreshold", nThresholdSize);
		vc.put("scanRate", nScanRate);
		vc.put("maximumQueueSize", nMaxQueue);
		// A one-element list replaces all existing rows, matching the single-row declaration; for
		// example, a stored maximumWaitTime of 2000 is gone after an update to 5000.
		ValueCollectionList vcl = new ValueCollectionList();
		vcl.add(vc);
		cTable.setRows(vcl);
		// The table is put back into the configuration data and persisted before the processor
		// sees any new value, so if persisting throws, the running processor keeps its old
		// settings.
		getConfigurationData().put(STREAM_PROCESSOR_SETTINGS, cTable);
		this.persistConfigurationTables();
		
		// The clamped size threshold is what setEventBlockSize receives; each of the other four
		// setters takes the value of the matching field.
		this._streamEntryProcessor.setEventBlockSize(size);
		this._streamEntryProcessor.setMaxWaitTime(maxWait);
		this._streamEntryProcessor.setScanRate(scan);
		this._streamEntryProcessor.setMaxBlockSize(maxBlock);
		this._streamEntryProcessor.setMaxQueueSize(queue);
	}
}
