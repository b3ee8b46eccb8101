/*
 * Subsystem that owns the platform's event router and exposes its queue settings and pool metrics.
 * The class annotation declares a single-row settings table whose defaults match the router's
 * built-in constants. The constructor publishes the instance in a static field, and
 * EventRouter.initialize reads its settings through that field. Lifecycle hooks forward to the
 * router, while the public Start and Stop services are refused.
 */
package com.brilabex.system.subsystems.eventprocessing;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.types.InfoTable;

import org.slf4j.Logger;

/**
 * The defaults of 16, 500 and 200000 are the same values as the router's DEFAULT_ constants, so
 * the pool sizes match whether or not the table was read.
 */
@BrilabexConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition(
				name = EventProcessingSubsystem.EVENT_QUEUE_SETTINGS, 
				description = "Event Queue Processing Settings", 
				isMultiRow = false,
				dataShape = @BrilabexDataShapeDefinition(fields = {
					    @BrilabexFieldDefinition(
	    		    			name = EventRouter.MINTHREADSIZE_PARAMETER,
	    		    			description = "Minimum number of threads allocated to the event processing thread pool",
	    		    			baseType = "NUMBER",
	    		    			aspects = { "defaultValue:16", "friendlyName:Min threads allocated to event processing pool"},
	    		    			ordinal = 0
	    		    			),
					    @BrilabexFieldDefinition(
	    		    			name = EventRouter.MAXTHREADSIZE_PARAMETER,
	    		    			description = "Maximum number of threads allocated to the event processing thread pool",
	    		    			baseType = "NUMBER",
	    		    			aspects = { "defaultValue:500", "friendlyName:Max threads allocated to event processing pool"},
	    		    			ordinal = 1
	    		    			),
					    @BrilabexFieldDefinition(
	    		    			name = EventRouter.MAXQUEUESIZE_PARAMETER,
	    		    			description = "Maximum number of event entries to queue before adding an additional worker thread to the pool",
	    		    			baseType = "NUMBER",
	    		    			aspects = { "defaultValue:200000", "friendlyName:Max Queue Entries Before Adding New Working Thread"},
	    		    			ordinal = 2
	    		    			)
	    		    	})
				)
})
public class EventProcessingSubsystem extends Subsystem {
	public static final String EVENT_QUEUE_SETTINGS = "EventQueueProcessorSettings";
	 
	public static final String SUBSYSTEM_NAME = "EventProcessingSubsystem";

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EventProcessingSubsystem.class);
	
	// Assigned by every constructor call, so it refers to the most recently constructed instance.
	public static EventProcessingSubsystem _currentInstance = null;
	private EventRouter _eventRouter;
	
	public EventProcessingSubsystem() {
		// Must happen before initializeSubsystem, because EventRouter.initialize finds its
		// settings through getSubsystemInstance.
		_currentInstance = this;
		_eventRouter = new EventRouter();
	}
	
	public static EventProcessingSubsystem getSubsystemInstance() {
		return _currentInstance;
	}
	
	@Override
	public void initializeSubsystem() throws Exception {
		_logger.info("Initializing Event Router...");
		getEventRouter().initialize();
		
		// The service annotation declares only INFOTABLE, so the result data shape is copied here
		// from the configuration table. The table is read through the static instance, which is
		// this object when only one instance exists.
		this.getInstanceServiceDefinition("GetEventQueueProcessorSettings").setOutputDataShape(getSubsystemInstance().GetConfigurationTable(EVENT_QUEUE_SETTINGS).getDataShape());
	}
	
	@Override
	public void startSubsystem() throws Exception {		
		_logger.info("Starting Event Router...");
		// A router start failure is only logged. startInternal then still marks the subsystem
		// RUNNING, while the router's own flag stays false and addEvent drops events with a
		// warning.
		try {
			getEventRouter().start();
		} catch(Exception ex) {
			_logger.error("Error Attempting To Start Event Router: " + ex.getMessage());
		}
	}
	
	@Override
	public void stopSubsystem() throws Exception {
		// Router shutdown discards queued events that have not yet started.
		getEventRouter().shutdown();
	}
	
	public EventRouter getEventRouter() {
		return _eventRouter;
	}
	
	@Override
	@BrilabexServiceDefinition(name = "Start", description = "Starts the sub-system", category = "Lifecycle")
	public void Start() throws Exception {
		// Refused for remote callers; the lifecycle can still be driven through startInternal and
		// stopInternal. Restart calls Stop first, so it is refused too.
		throw new InvalidRequestException("Start is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	}

	@Override
	@BrilabexServiceDefinition(name = "Stop", description = "Stops the sub-system", category = "Lifecycle")
	public void Stop() throws Exception {
		throw new InvalidRequestException("Stop is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	}

	@BrilabexServiceDefinition(name = "GetEventQueueProcessorSettings", description = "Return the configuration table for the Event Queue Processor settings", category = "EventQueueing")
	@BrilabexServiceResult(name = "result", description = "Result Indicator", baseType = "INFOTABLE")
	public InfoTable GetEventQueueProcessorSettings() throws Exception {
		// Uses group-membership validation rather than checkAuthorization, but likewise requires
		// an administrator.
		UserUtilities.validateAdminMembership();
		
		return this.getConfigurationData().getConfigurationTable(EVENT_QUEUE_SETTINGS);
	}

	@Override
	protected InfoTable getSubsystemPerformanceMetrics() throws Exception {
		// Delegates to the router's pool, which exists only between start and shutdown.
		return getEventRouter().getSubsystemPerformanceMetrics();
	}

	@Override
	protected void resetSubsystemPerformanceMetrics() {
		getEventRouter().resetsubsystemPerformanceMetrics();
	}
}
