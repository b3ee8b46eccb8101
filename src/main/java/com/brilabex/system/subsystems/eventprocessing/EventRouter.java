package com.brilabex.system.subsystems.eventprocessing;

import com.brilabex.common.utils.MonitoredThreadPoolExecutor;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.events.SubscriptionStatus;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Fans events out to subscribed things through a thread pool backed by a bounded, fair FIFO queue.
 * The expected call order is initialize to load sizes, then start to build the queue and pool,
 * then broadcastEvent or addEvent, then shutdown. The _isRunning flag gates every submission. When
 * it is false, events are dropped, and a warning is logged once for the life of the router.
 */
public class EventRouter {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EventRouter.class);

    public static final String MINTHREADSIZE_PARAMETER = "minimumThreadPoolSize";
    public static final String MAXTHREADSIZE_PARAMETER = "maximumThreadPoolSize";
    public static final String MAXQUEUESIZE_PARAMETER = "maximumQueueSize";

    private static final int DEFAULT_MIN_POOL_SIZE = 16;
    private static final int DEFAULT_MAX_POOL_SIZE = 500;
    /**
     * Passed with TimeUnit.MINUTES, so 600 means ten hours.
     */
    private static final long DEFAULT_THREAD_LIFE = 600; // in minutes
    private static final int DEFAULT_MAX_QUEUE_SIZE = 200000;

    private MonitoredThreadPoolExecutor _workerPool = null;
    private ArrayBlockingQueue<Runnable> _workQueue = null;

    private int _minPoolSize = DEFAULT_MIN_POOL_SIZE;
    private int _maxPoolSize = DEFAULT_MAX_POOL_SIZE;
    private int _maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;

    private boolean _isRunning = false;
    /**
     * Never reset, so the not-running warning appears at most once per router even across
     * restarts.
     */
    private boolean _warningMessageLogged = false;

    /**
     * Allowed ranges are 1 to 10000 for pool sizes and 1000 to 1000000 for queue size.
     */
    public static class DefaultValueLimits {
        public static final Integer MIN_ALLOWED_POOL_SIZE = 1;
        public static final Integer MAX_ALLOWED_POOL_SIZE = 10000;
        public static final Integer MAX_ALLOWED_QUEUE_SIZE = 1000000;
        public static final Integer MIN_ALLOWED_QUEUE_SIZE = 1000;
    }

    public EventRouter() {
    }

    /**
     * If any read fails, fields assigned before the failure keep their new values and the rest
     * keep their previous ones. For example, if the third read throws, the pool sizes come from
     * the table and the queue size stays 200000.
     */
    public void initialize() {
        try {
            Subsystem subsystem = EventProcessingSubsystem.getSubsystemInstance();
            _minPoolSize = subsystem.getIntegerConfigurationSetting(EventProcessingSubsystem.EVENT_QUEUE_SETTINGS, MINTHREADSIZE_PARAMETER);
            _maxPoolSize = subsystem.getIntegerConfigurationSetting(EventProcessingSubsystem.EVENT_QUEUE_SETTINGS, MAXTHREADSIZE_PARAMETER);
            _maxQueueSize = subsystem.getIntegerConfigurationSetting(EventProcessingSubsystem.EVENT_QUEUE_SETTINGS, MAXQUEUESIZE_PARAMETER);
        } catch (Exception eParameters) {
            _logger.error("Unable to Initialize Event Queue Processor Parameters (loading defaults): " + eParameters.getMessage());
        }
    }

    public void start() throws Exception {
        // The queue is created only once and is reused on later starts. A queue size changed after
        // the first start therefore takes effect only in a new router.
        if (_workQueue == null) {
            _workQueue = new ArrayBlockingQueue<Runnable>(_maxQueueSize, true);
        }

        // A new pool is built on each start, so pool-size setters apply from the next start.
        _workerPool = new MonitoredThreadPoolExecutor("TWEventProcessor", _minPoolSize, _maxPoolSize, DEFAULT_THREAD_LIFE, TimeUnit.MINUTES, _workQueue);

        _isRunning = true;
    }

    public int getQueueSize() {
        // Requires a started pool; after shutdown the pool reference is null.
        return _workerPool.getQueue().size();
    }

    public void shutdown() throws Exception {
        _logger.info("Clearing Event Queue - " + getQueueSize() + " Entries Will Be Discarded");
        // Cleared before shutdown, so waiting entries are dropped, as the log line reports.
        _workerPool.getQueue().clear();

        _logger.info("Shutting Down Event Queue...");
        _workerPool.shutdown();
        _logger.info("Event Queue Shut Down...");
        // Released so that the next start builds a fresh pool on the retained, now empty queue.
        _workerPool = null;

        _isRunning = false;
    }

    public void broadcastEvent(SubscriptionStatus subscriberStatus, BrilabexEvent event) {
        if (_isRunning) {
            // Each subscribed thing gets its own task; with three subscribers one event becomes
            // three EventInstance runs, each of which may be rejected independently.
            for (Thing thingReference : subscriberStatus.getSubscribedThings()) {
                addEvent(thingReference, event);
            }
        } else if (!_warningMessageLogged) {
            _logger.warn("WARNING: EventProcessing Subsystem is Not Running - cannot process events");
            _warningMessageLogged = true;
        }
    }

    public void addEvent(Thing handlerThing, BrilabexEvent event) {
        if (_isRunning) {
            EventInstance eventInstance = new EventInstance(handlerThing, event);
            try {
                _workerPool.execute(eventInstance);
            } catch (RejectedExecutionException eRejected) {
                eRejected.printStackTrace(System.out);
                _logger.error("CRITICAL ERROR: EventRouter is over capacity - events being rejected " + eRejected.getMessage());
            } catch (Exception eExecute) {
                eExecute.printStackTrace(System.out);
                _logger.error("CRITICAL ERROR: EventRouter unable to execute event: " + eExecute.getMessage());
            }
        } else if (!_warningMessageLogged) {
            _logger.warn("WARNING: EventProcessing Subsystem is Not Running - cannot process events");
            _warningMessageLogged = true;
        }
    }

    public boolean isRunning() {
        return _isRunning;
    }

    public int getMinThreadPoolSize() {
        return _minPoolSize;
    }

    public void setMinThreadPoolSize(int newval) {
        _minPoolSize = newval;
    }

    public int getMaxThreadPoolSize() {
        return _maxPoolSize;
    }

    public void setMaxThreadPoolSize(int newval) {
        _maxPoolSize = newval;
    }

    public int getMaxEventQueueSize() {
        return _maxQueueSize;
    }

    public void setMaxEventQueueSize(int newval) {
        _maxQueueSize = newval;
    }

    /**
     * Both metrics methods require a started pool.
     */
    protected InfoTable getSubsystemPerformanceMetrics() throws Exception {
        return _workerPool.getBrilabexMetrics();
    }

    protected void resetsubsystemPerformanceMetrics() {
        _workerPool.resetBrilabexMetrics();
    }
}
