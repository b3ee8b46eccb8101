/*
 * Runs web service execution requests on a bounded worker pool as a platform subsystem.
 * initializeSubsystem copies the four ExecutionProcessorSettings values into fields.
 * startSubsystem builds a fair fixed-capacity queue and a monitored pool from those fields, and
 * stopSubsystem discards queued work and shuts the pool down. addExecutionRequest wraps each pair
 * of execution and security contexts in a WSExecutionInstance and hands it to the pool, logging
 * instead of throwing when that fails. Performance metrics come straight from the pool, so they,
 * like request submission, need the subsystem to be started.
 */
package com.brilabex.system.subsystems.wsexecution;

import ch.qos.logback.classic.Level;

import com.brilabex.common.utils.MonitoredThreadPoolExecutor;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.wsexecution.processor.WSExecutionInstance;
import com.brilabex.types.InfoTable;
import com.brilabex.webservices.context.WSExecutionContext;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

@BrilabexConfigurationTableDefinitions(tables = { 
        @BrilabexConfigurationTableDefinition(name = WSExecutionProcessingSubsystem.EXECUTION_PROCESSOR_SETTINGS, description = "Execution Processor Settings", 
                                               isMultiRow = false, 
                                               dataShape = @BrilabexDataShapeDefinition( fields = {
                                                                                  @BrilabexFieldDefinition(name = "minimumThreadPoolSize", description = "Minimum number of threads allocated to the execution processing thread pool", baseType = "NUMBER", aspects = { "defaultValue:1000", "friendlyName:Min threads allocated to execution processing pool" }, ordinal = 0),
                                                                                  @BrilabexFieldDefinition(name = "maximumThreadPoolSize", description = "Maximum number of threads allocated to the execution processing thread pool", baseType = "NUMBER", aspects = { "defaultValue:" + WSExecutionProcessingSubsystem.DEFAULT_MAX_POOL_SIZE, "friendlyName:Max threads allocated to execution processing pool" }, ordinal = 1),
                                                                                  @BrilabexFieldDefinition(name = "maximumQueueSize", description = "Maximum number of messages to queue before adding an additional worker thread to the pool", baseType = "NUMBER", aspects = { "defaultValue:" + WSExecutionProcessingSubsystem.DEFAULT_MAX_QUEUE_SIZE, "friendlyName:Max Queue Entries Before Adding New Working Thread" }, ordinal = 2),
                                                                                  @BrilabexFieldDefinition(name = "maximumThreadLife", description = "How long idle threads should remain in the pool in seconds", baseType = "NUMBER", aspects = { "defaultValue:" + WSExecutionProcessingSubsystem.DEFAULT_THREAD_LIFE, "friendlyName:Idle Thread Timeout (sec)" }, ordinal = 3)} ))

})
public class WSExecutionProcessingSubsystem extends Subsystem
{
    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(WSExecutionProcessingSubsystem.class);
    public static final String SUBSYSTEM_NAME = "WSExecutionProcessingSubsystem";
    public static final String EXECUTION_PROCESSOR_SETTINGS = "ExecutionProcessorSettings";
    
    // These defaults hold until initializeSubsystem overwrites them. The public ones are also
    // spliced into the defaultValue aspects of the configuration table.
    private static final int  DEFAULT_MIN_POOL_SIZE       = 100; // default minimum thread pool size  
    public static final int  DEFAULT_MAX_POOL_SIZE       = 10000; // default maximum thread pool size
    public static final int  DEFAULT_THREAD_LIFE         = 600000; // seconds that threads should live when not being used
    public static final int  DEFAULT_MAX_QUEUE_SIZE      = 100000; // max number of events to queue before adding a new thread
   
    private int _minPoolSize = DEFAULT_MIN_POOL_SIZE;
    private int _maxPoolSize = DEFAULT_MAX_POOL_SIZE;
    private int _maxThreadLife = DEFAULT_THREAD_LIFE;
    private int _maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;
    
    // Both are created in startSubsystem, and the pool is set back to null in stopSubsystem.
    // Afterwards, metrics calls throw and requests are only logged as failures.
    private MonitoredThreadPoolExecutor _workerPool = null;
    private ArrayBlockingQueue<Runnable> _workQueue = null;
    
    /*
     * Singleton
     */
    public WSExecutionProcessingSubsystem()
    {
        // Each construction replaces the published instance, so getSubsystemInstance returns the
        // last one built, or null before any has been built.
        _currentInstance = this;
    }

    public static WSExecutionProcessingSubsystem getSubsystemInstance()
    {
        return _currentInstance;
    }
    
    public static WSExecutionProcessingSubsystem _currentInstance;
    
    @Override
    protected void initializeSubsystem()
    {
        _minPoolSize = this.getIntegerConfigurationSetting(EXECUTION_PROCESSOR_SETTINGS, "minimumThreadPoolSize");
        _maxPoolSize = this.getIntegerConfigurationSetting(EXECUTION_PROCESSOR_SETTINGS,"maximumThreadPoolSize");
        _maxThreadLife = this.getIntegerConfigurationSetting(EXECUTION_PROCESSOR_SETTINGS, "maximumThreadLife");
        _maxQueueSize = this.getIntegerConfigurationSetting(EXECUTION_PROCESSOR_SETTINGS, "maximumQueueSize");
    }

    @Override
    protected void startSubsystem() throws Exception
    {
        // Capacity is _maxQueueSize, which the settings describe as the number of queued messages
        // before an extra worker thread is added. Setting fairness to true gives threads blocked
        // on the queue access in FIFO order.
        _workQueue = new ArrayBlockingQueue<>(_maxQueueSize, true);
        // The idle life is passed with TimeUnit.SECONDS, so the configured maximumThreadLife is
        // taken as seconds.
        _workerPool = new MonitoredThreadPoolExecutor("WSExecutionProcessor", _minPoolSize, _maxPoolSize, _maxThreadLife, TimeUnit.SECONDS, _workQueue);
        // Applies the idle timeout to the minimum-size threads as well, so an idle pool can shrink
        // below _minPoolSize.
        _workerPool.allowCoreThreadTimeOut(true);
    }

    @Override
    protected void stopSubsystem() throws Exception
    {
        // Queued requests that have not started are dropped first, so shutdown waits only on
        // requests already running rather than draining the backlog.
        _workerPool.getQueue().clear();
        _workerPool.shutdown();
        
        try 
        {
            // Waits 10 seconds for running requests, then interrupts them through shutdownNow and
            // waits up to 60 more seconds before logging a warning.
            if( !_workerPool.awaitTermination(10, TimeUnit.SECONDS) )
            {
                _workerPool.shutdownNow();
                
                if( !_workerPool.awaitTermination(60, TimeUnit.SECONDS) )
                    LOG.warn("WSExecutionProcessor's Executor did not shut down within 60 seconds.");
            }
        } 
        catch (InterruptedException e) 
        {
            // On interruption the pool is forced down and the thread's interrupt flag is restored.
            _workerPool.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        _workerPool = null;
    }

    @Override
    public void logSubsystemSettings()
    {
        try
        {
            // The settings are logged at INFO by raising this class's logger to INFO. The finally
            // block then always sets it to WARN, whatever level it had before.
            LogUtilities.setLoggerLevel(this.getClass().getName(), Level.INFO);

            LOG.info("WSExecutionProcessing Subsystem Settings");
            LOG.info("----------------------------------------");
            LOG.info("Thread Pool Minimum Size = {}", _minPoolSize);
            LOG.info("Thread Pool Maximum Size = {}", _maxPoolSize);
            LOG.info("Max Queue Size = {}", _maxQueueSize);
            LOG.info("Max Thread Life = {}", _maxThreadLife);
            LOG.info("----------------------------------------");
        }
        catch( Exception x )
        {
            LOG.warn("a problem occurred while trying to log FileTransfer subsystem settings, continuing: {} ", x.getMessage());
        }
        finally
        {
            LogUtilities.setLoggerLevel(this.getClass().getName(), Level.WARN);
        }
    }
    
    @Override
    public InfoTable getSubsystemPerformanceMetrics() throws Exception
    {
        // Delegates to the pool, which must exist; before start or after stop, _workerPool is
        // null.
        return _workerPool.getBrilabexMetrics();
    }
    
    @Override
    protected void resetSubsystemPerformanceMetrics()
    {
        _workerPool.resetBrilabexMetrics();
    }
    
    // ------------------------------------------------------------
    // WSExecution Processor actions
    // ------------------------------------------------------------
    public void addExecutionRequest(WSExecutionContext executionContext, SecurityContext securityContext)
    {
        // Each request's contexts get a new wrapper, which the pool runs on a worker thread.
        WSExecutionInstance executionInstance = new WSExecutionInstance( executionContext, securityContext );
        try
        {
            _workerPool.execute(executionInstance);
        } 
        catch (RejectedExecutionException eRejected) 
        {
            // A rejected request is dropped: the caller gets no signal, and only this error is
            // logged.
            LOG.error("CRITICAL ERROR: WSExecutionProcessor is over capacity - events being rejected");
        }
        catch( Exception eExecute ) 
        {
            // Any other failure, including the NullPointerException raised when the pool does not
            // exist, is likewise only logged with its message.
            LOG.error("CRITICAL ERROR: WSExecutionProcessor unable to execute event: " + eExecute.getMessage());
        }
    }
}
