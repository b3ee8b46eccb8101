/*
 * Runs websocket communications as a platform subsystem: it declares its configuration tables
 * through annotations, hands that configuration to a dispatching server module, and runs a
 * scheduled thread pool for asynchronous service calls. initializeSubsystem reads the settings,
 * startSubsystem starts the server module and builds the pool, and stopSubsystem stops both.
 * dispatchAsyncServiceCall can therefore only schedule work between start and stop. The most
 * recently constructed instance is published through a static field, so code can reach the
 * subsystem without holding a reference. Two exposed services read and change the level of the
 * communication log.
 */
package com.brilabex.system.subsystems.websockets;

import ch.qos.logback.classic.Level;

import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.communications.server.logging.CommunicationLog;
import com.brilabex.communications.server.modules.DispatchingServerCommunicationModule;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BrilabexConfigurationTableDefinitions(
		tables = {
				@BrilabexConfigurationTableDefinition(
						name = "CommonConfigTable", 
						description = "Websocket Communication Settings", 
						isMultiRow = false, 
						dataShape = @BrilabexDataShapeDefinition(fields = {
								@BrilabexFieldDefinition(name = "idleSessionTimeout",    description = "idle timeout for a server connection (secs)",                                     baseType = "INTEGER", aspects = { "defaultValue:60",  "friendlyName:Idle Connection Timeout (sec)" }, ordinal = 0),
								@BrilabexFieldDefinition(name = "idlePingRate",          description = "rate (secs) that a client endpoint will ping if connection is idle",              baseType = "INTEGER", aspects = { "defaultValue:45", "friendlyName:Idle Ping Rate (secs)" }, ordinal = 1),
								@BrilabexFieldDefinition(name = "maxBinaryMessageSize",  description = "max size for a binary message (bytes)",                                           baseType = "INTEGER", aspects = { "defaultValue:8192", "friendlyName:Max Binary Message Size (bytes)" }, ordinal = 3),
								@BrilabexFieldDefinition(name = "maxTextMessageSize",    description = "max size for a text message (bytes)",                                             baseType = "INTEGER", aspects = { "defaultValue:1000", "friendlyName:Max Text Message Size (bytes)" }, ordinal = 4),
								@BrilabexFieldDefinition(name = "authTimeout",           description = "time to wait for an auth message",                                                baseType = "INTEGER", aspects = { "defaultValue:15", "friendlyName:Amount of time to wait for authentication message (secs)" }, ordinal = 5),
								@BrilabexFieldDefinition(name = "requestTimeout", 		  description = "time to wait for a response message",                                             baseType = "INTEGER", aspects = { "defaultValue:30", "friendlyName:Amount of time a request will wait for the response message before timing out (secs)"}, ordinal= 6),
						}
				)),
				@BrilabexConfigurationTableDefinition(
						name = "ClientEndpointsConfigTable", 
						description = "Client Endpoints", 
						isMultiRow = true, 
						dataShape = @BrilabexDataShapeDefinition(fields = {
								@BrilabexFieldDefinition(name = "name",            description = "endpoint name",             baseType = "STRING",  aspects = { "friendlyName:Endpoint Name" }, ordinal = 0),
								@BrilabexFieldDefinition(name = "uri",             description = "endpoint URI",              baseType = "STRING",  aspects = { "friendlyName:Endpoint URI" }, ordinal = 1),
								@BrilabexFieldDefinition(name = "maxConnections",  description = "max connections endpoint will create",    baseType = "INTEGER", aspects = { "defaultValue:1", "friendlyName:Max Endpoint Connections" }, ordinal = 2),
								@BrilabexFieldDefinition(name = "idlePingRate",    description = "rate (secs) that this client endpoint will ping if connection is idle",                       baseType = "INTEGER", aspects = { "defaultValue:45", "friendlyName:Idle Ping Rate (secs)" }, ordinal = 3),
								@BrilabexFieldDefinition(name = "appKey",          description = "Application key",           baseType = "PASSWORD", aspects = { "friendlyName:Application Key" }, ordinal=4),
						}
				)),
				@BrilabexConfigurationTableDefinition(
						name = "EdgeDispatcherConfigTable",
						description = "Asynchronous edge dispatching configuration",
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(fields = {
								@BrilabexFieldDefinition(name = "maximumThreadPoolSize", description = "Maximum number of threads allocated to asynchronous dispatching", baseType = "NUMBER", aspects = { "defaultValue:10", "friendlyName:Max Thread Count" }, ordinal = 0)
						})
				)
		}
)
public class WSCommunicationsSubsystem extends Subsystem
{
	private static final Logger LOG = LoggerFactory.getLogger(WSCommunicationsSubsystem.class);
	
    // Shared by every thread factory, so worker thread numbers start at 1 and keep rising across
    // restarts of the pool.
    private static AtomicInteger _lastThreadID = new AtomicInteger();
    
	public static final String SUBSYSTEM_NAME = "WSCommunicationsSubsystem";
	private static final String ACTIVE_WEBSOCKETS = "activeWebsockets";
	private DispatchingServerCommunicationModule _serverModule = new DispatchingServerCommunicationModule();
	// Created in startSubsystem and set to null in stopSubsystem.
	private ScheduledThreadPoolExecutor _dispatcher;
	// Both this and the request timeout stay at zero when the subsystem is not enabled, because
	// initializeSubsystem only reads them inside the isEnabled check.
	private int _threadCount;
	private int _requestTimeout;
	
    public DispatchingServerCommunicationModule getServerModule() {
        return _serverModule;
    }
	
    /*
     * Singleton
     */
    public WSCommunicationsSubsystem()
    {
        // Each construction replaces the published instance, so getSubsystemInstance returns the
        // last one built, or null before any has been built.
        _currentInstance = this;
    }

    public static WSCommunicationsSubsystem getSubsystemInstance()
    {
        return _currentInstance;
    }
    
    public static WSCommunicationsSubsystem _currentInstance;

	@Override
	protected void initializeSubsystem() throws Exception {
		ConfigurationTableCollection configuration = getConfigurationData();
		if(isEnabled()) {
			getServerModule().initialize(configuration);
			// requestTimeout falls back to 30 seconds, which matches the default declared in
			// CommonConfigTable.
			_requestTimeout = getIntegerConfigurationSettingWithDefault("CommonConfigTable", "requestTimeout", 30);
			_threadCount = getIntegerConfigurationSetting("EdgeDispatcherConfigTable", "maximumThreadPoolSize");
		}
	}
	
	public int getRequestTimeout() {
		return _requestTimeout;
	}

	@Override
	protected void startSubsystem() throws Exception {
		getServerModule().start();
		// The value read from maximumThreadPoolSize becomes the core size, and a
		// ScheduledThreadPoolExecutor runs as a fixed-size pool of that many threads. The factory
		// supplies named daemon threads.
		_dispatcher = new ScheduledThreadPoolExecutor(_threadCount, new WsCommunicationThreadFactory());
	}

	@Override
	protected void stopSubsystem() throws Exception {
		getServerModule().stop();
		// shutdown blocks new scheduling, but by default a ScheduledThreadPoolExecutor still runs
		// delayed tasks that are already queued. The first 10-second wait gives them time. After
		// that, shutdownNow interrupts running tasks and drops the rest, followed by up to 60 more
		// seconds of waiting.
		_dispatcher.shutdown();
		try
        {
            if(!_dispatcher.awaitTermination(10, TimeUnit.SECONDS))
            {
                _dispatcher.shutdownNow();
                
                if(!_dispatcher.awaitTermination(60, TimeUnit.SECONDS))
                {
                    LOG.warn("FileTransferSubsystem's Executor did not shut down within 60 seconds.");
                }
            }
        }
        catch (InterruptedException e)
        {
            // If this thread is interrupted while waiting, the pool is forced down and the
            // interrupt flag is restored for the caller.
            _dispatcher.shutdownNow();
            Thread.currentThread().interrupt();
        }
		
		// From here on, dispatchAsyncServiceCall throws a NullPointerException until
		// startSubsystem creates a new pool.
		_dispatcher = null;
	}

	@Override
	protected InfoTable getSubsystemPerformanceMetrics() throws Exception 
	{
		// Builds a BrilabexMetric-shaped table with one row: the server module's current count of
		// active websockets.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("BrilabexMetric");

		// activeWebsockets
		it.addRow(BrilabexMetric.create(ACTIVE_WEBSOCKETS,		"Number of active websockets",		_serverModule.getActiveWebsockets()));
		return it;
	}

	// There is nothing to reset, because the only metric is read fresh from the server module on
	// each request.
	@Override
	protected void resetSubsystemPerformanceMetrics() {
	}
	
	// Schedules the task to run once after the delay. The returned Future yields the call's
	// InfoTable, or null if the call failed, because AsyncServiceTask catches its own errors.
	public Future<InfoTable> dispatchAsyncServiceCall(AsyncServiceTask task, long delay, TimeUnit unit)
	{
		return _dispatcher.schedule(task, delay, unit);
	}
	
	// Names threads WsCommunication-1, WsCommunication-2 and so on, and marks them as daemons so
	// dispatch threads do not keep the JVM alive.
	class WsCommunicationThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread thread = new Thread(r);
            thread.setName("WsCommunication-" + Integer.toString(_lastThreadID.incrementAndGet()));
            thread.setDaemon(true);
            return thread;
        }
    }

	@BrilabexServiceDefinition(name = "SetCommunicationLogLevel", description = "set CommunicationLog level", category = "Communication")
    public void SetCommunicationLogLevel(
            @BrilabexServiceParameter(name = "level", description = "Communication Level", baseType = "STRING") String level) throws Exception
    {
        Level newLevel = Level.OFF;
        try {
            // logback's Level.valueOf matches names case-insensitively and maps an unrecognized
            // name to DEBUG rather than failing. Any exception raised in this block is replaced by
            // one naming the requested level, and the original cause is not attached.
            newLevel = Level.valueOf(level);
            CommunicationLog.getInstance().getLogger().setLevel(newLevel);
        } catch (Exception x) {
            String errorMsg = String.format("error trying to set CommunicationLog level [level: %s]", level);
            throw new Exception(errorMsg);
        }
    }

    @BrilabexServiceDefinition(name = "GetCommunicationLogLevel", description = "get current CommunicationLog level", category = "Communication")
    @BrilabexServiceResult(name = "result", description = "current CommunicationLogLevel", baseType = "STRING")
    public String GetCommunicationLogLevel() throws Exception
    {
        // Reads the level set on the communication logger itself and returns its logback name,
        // such as INFO or DEBUG.
        ch.qos.logback.classic.Level level = CommunicationLog.getInstance().getLogger().getLevel();
        return level.toString();
    }
    
}
