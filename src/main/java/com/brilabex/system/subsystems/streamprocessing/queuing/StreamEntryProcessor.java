/*
 * Buffers stream entry messages in a bounded deque and hands them in blocks to processEntries,
 * which subclasses supply. initialize reads the settings and builds the queue; start schedules a
 * single-threaded checker that drains the queue when it grows past the size threshold or when the
 * wait time has passed; stop discards what is queued and ends scanning. queueStreamEntry is the
 * producer side and the checker is the consumer. Counts of queued and performed writes are
 * reported with the settings as metrics.
 */
package com.brilabex.system.subsystems.streamprocessing.queuing;

import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.streamprocessing.StreamProcessingSubsystem;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public abstract class StreamEntryProcessor
{
    public static final String MAXWAITTIME_PARAMETER = "maximumWaitTime";
    public static final String SIZETHRESHOLD_PARAMETER = "sizeThreshold";
    public static final String MAXBLOCKSIZE_PARAMETER = "maximumBlockSize";
    public static final String SCANRATE_PARAMETER = "scanRate";
    public static final String MAXQUEUESIZE_PARAMETER = "maximumQueueSize";
    public static final String RETENTIONPERIOD_PARAMETER = "retentionPeriod";
    public static final String ARCHIVE_PARAMETER = "archive";
    
    public static final int DEFAULT_WAIT_TIME = 2000;
    public static final int DEFAULT_SCAN_RATE = 5;
    public static final int DEFAULT_BLOCK_SIZE = 500;
    public static final int DEFAULT_MAX_BLOCK_SIZE = 2500;
    public static final int DEFAULT_MAX_QUEUE_SIZE = 250000;

    public static final int MAX_RETRY_COUNT = 5;
    
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StreamEntryProcessor.class);
    
    public static class DefaultValueLimits {
        public static final Integer MAX_ALLOWED_WAIT_TIME = 1000000;
        public static final Integer MIN_ALLOWED_WAIT_TIME = 500;
        public static final Integer MAX_ALLOWED_BLOCK_SIZE = 1000000;
        public static final Integer MIN_ALLOWED_BLOCK_SIZE = 50;
        public static final Integer MAX_ALLOWED_QUEUE_SIZE = 10000000;
        public static final Integer MIN_ALLOWED_QUEUE_SIZE = 100000;
        public static final Integer MAX_ALLOWED_SIZE_THRESHOLD = 100000;
        public static final Integer MIN_ALLOWED_SIZE_THRESHOLD = 100;
        public static final Integer MIN_ALLOWED_SCAN_TIME = 2;
    }

    /**
     * Bounded by _maxQueueSize when initialize creates it; null until then and again after stop.
     */
    protected LinkedBlockingDeque<StreamEntryMessage> _streamWriteQueue = null;
    /**
     * Epoch milliseconds of the last drain; the wait-time test measures from here.
     */
    private long _lastProcessingTime = 0;

    protected int _maxWaitTime = DEFAULT_WAIT_TIME;
    protected int _eventBlockSize = DEFAULT_BLOCK_SIZE;
    protected int _scanRate = DEFAULT_SCAN_RATE;
    protected int _maxBlockSize = DEFAULT_MAX_BLOCK_SIZE;
    protected int _maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;
    /**
     * Read by the checker thread on every scan and set through suspendProcessing and
     * resumeProcessing, so it is held in an AtomicBoolean.
     */
    protected AtomicBoolean _isProcessingSuspended = new AtomicBoolean(false);

    /**
     * Both counters are raised from different threads (callers of queueStreamEntry and the
     * checker) and zeroed by resetBrilabexMetrics.
     */
    protected AtomicLong _totalWritesQueued = new AtomicLong(0);
    protected AtomicLong _totalWritesPerformed = new AtomicLong(0);

    protected ScheduledExecutorService _scheduler;
    
    /**
     * Set true only at the end of start; while false, queueStreamEntry drops entries.
     */
    protected boolean _isRunning = false;   
    protected boolean _warningMessageLogged = false;
    

    public void initialize()
    {
        // Settings are read in turn; if one read throws, the fields already read keep their new
        // values and the rest keep their defaults.
        try
        {
            Subsystem subsystem = StreamProcessingSubsystem.getSubsystemInstance();
            _maxWaitTime = subsystem.getIntegerConfigurationSetting("StreamProcessorSettings",MAXWAITTIME_PARAMETER);
            _eventBlockSize = subsystem.getIntegerConfigurationSetting("StreamProcessorSettings",SIZETHRESHOLD_PARAMETER);
            _scanRate = subsystem.getIntegerConfigurationSetting("StreamProcessorSettings",SCANRATE_PARAMETER);
            _maxBlockSize = subsystem.getIntegerConfigurationSetting("StreamProcessorSettings",MAXBLOCKSIZE_PARAMETER);
            _maxQueueSize = subsystem.getIntegerConfigurationSetting("StreamProcessorSettings",MAXQUEUESIZE_PARAMETER);
        }
        catch (Exception eParameters)
        {
            _logger.error("Unable to Initialize Stream Entry Processor Parameters: " + eParameters.getMessage());
        }
        
        try
        {
            // The capacity is fixed here; a non-positive _maxQueueSize makes the constructor
            // throw, which is logged and leaves the queue null.
            _streamWriteQueue = new LinkedBlockingDeque<StreamEntryMessage>(_maxQueueSize);
        }
        catch (Exception eInitialize)
        {
            _logger.error("Unable to Initialize Stream Entry Processor: " + eInitialize.getMessage());
        }
    }

    /**
     * Receives each drained block on the checker thread; the base version does nothing, so
     * subclasses override it to write the entries. The entries are already off the queue when this
     * runs, and if it throws the block is not counted as performed.
     */
    public void processEntries(ArrayList<StreamEntryMessage> entries)
        throws Exception
    {
        
    }
    
    
    public void queueStreamEntry(StreamEntryMessage message)
    {
        if (_isRunning)
        {
            // offer does not block; when the deque is at capacity it returns false and the message
            // is dropped rather than waiting for space.
            if (_streamWriteQueue.offer(message))
            {
                _totalWritesQueued.incrementAndGet();
            }
            else
            {
                _logger.warn("Stream Queue Full - Stream Entry Discarded");
            }
        }
        else
        {
            // The warning is logged once per instance; later calls while not running drop entries
            // silently.
            if (!_warningMessageLogged)
            {
                _logger.warn("WARNING: StreamProcessing Subsystem is Not Running - cannot process stream entries");
                _warningMessageLogged = true;
            }
        }
    }

    public int getQueueSize()
    {
        return _streamWriteQueue.size();
    }

    public boolean isRunning()
    {
        return _isRunning;
    }
    
    public void start()
    {
        // A single thread means scans never overlap, so _lastProcessingTime is only touched by one
        // scan at a time.
        _scheduler = Executors.newScheduledThreadPool(1);
        _lastProcessingTime = System.currentTimeMillis();
        // With a fixed delay, each scan starts _scanRate milliseconds after the previous one
        // finishes, so a slow processEntries postpones later scans; the first runs at once.
        // initialize must have run first so the queue exists.
        _scheduler.scheduleWithFixedDelay(new StreamQueueChecker(),0,_scanRate, TimeUnit.MILLISECONDS);
        _isRunning = true;
    }
    
    public void stop()
    {
        _logger.info("Clearing Stream Queue - " + getQueueSize() + " Entries Will Be Discarded");
        
        _streamWriteQueue.clear();
        
        _logger.info("Shutting Down Stream Queue...");
        _scheduler.shutdown();
        _logger.info("Stream Queue Shut Down...");
        
        _scheduler = null;
        // With the queue set to null, start again needs initialize first.
        _streamWriteQueue = null;
        _isRunning = false;
    }

    public int getMaxWaitTime()
    {
        return _maxWaitTime;
    }

    public void setMaxWaitTime(int maxWaitTime)
    {
        _maxWaitTime = maxWaitTime;
    }

    public boolean isProcessingSuspended()
    {
        return _isProcessingSuspended.get();
    }

    public void suspendProcessing()
    {
        _isProcessingSuspended.set(true);
    }

    public void resumeProcessing()
    {
        _isProcessingSuspended.set(false);
    }    
    
    public int getEventBlockSize()
    {
        return _eventBlockSize;
    }

    public void setEventBlockSize(int blockSize)
    {
        _eventBlockSize = blockSize;
    }    
    
    public int getScanRate()
    {
        return _scanRate;
    }
    
    /**
     * The scan rate is only read by start, so a new value takes effect at the next start.
     */
    public void setScanRate(int scanRate)
    {
        _scanRate = scanRate;
    }        

    public int getMaxQueueSize()
    {
        return _maxQueueSize;
    }

    /**
     * The existing queue keeps the capacity it was built with; this value is reported by
     * getBrilabexMetrics and is replaced by initialize when its configuration read succeeds.
     */
    public void setMaxQueueSize(int queue)
    {
        _maxQueueSize = queue;
    }   

    public int getMaxBlockSize()
    {
        return _maxBlockSize;
    }

    public void setMaxBlockSize(int maxblock)
    {
        _maxBlockSize = maxblock;
    }   
    
    public InfoTable getBrilabexMetrics()
        throws Exception
    {
        // One row per setting and counter, built from the BrilabexMetric data shape; the queue
        // size is read live from the deque at call time.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("BrilabexMetric");
        
        it.addRow(BrilabexMetric.create(MAXWAITTIME_PARAMETER,"Maximum wait time before flushing stream buffer (milliseconds)",getMaxWaitTime()));
        it.addRow(BrilabexMetric.create(SIZETHRESHOLD_PARAMETER,"Maximum number of items accumulated before flushing stream buffer",getEventBlockSize()));
        it.addRow(BrilabexMetric.create(MAXBLOCKSIZE_PARAMETER,"Maximum number of stream writes processed in one block",getMaxBlockSize()));
        it.addRow(BrilabexMetric.create(SCANRATE_PARAMETER,"Rate stream queue is checked (milliseconds)",getScanRate()));
        it.addRow(BrilabexMetric.create(MAXQUEUESIZE_PARAMETER,"Maximum number of stream entries to queue",getMaxQueueSize()));
        it.addRow(BrilabexMetric.create("queueSize","Number of stream entries currently queued",_streamWriteQueue.size()));
        it.addRow(BrilabexMetric.create("totalWritesQueued","Number of stream entries that have been queued",_totalWritesQueued.get()));
        it.addRow(BrilabexMetric.create("totalWritesPerformed","Number of stream entries that have been performed",_totalWritesPerformed.get()));
        
        return it;
    }
    
    /**
     * Only the two counters are zeroed; queued entries and settings are left as they are.
     */
    public void resetBrilabexMetrics()
    {
        _totalWritesQueued.set(0);
        _totalWritesPerformed.set(0);
    }

    
    /**
     * Flushes a block of queued entries once the size threshold or the maximum wait time is exceeded.
     */
    class StreamQueueChecker extends TimerTask 
    {
        public StreamQueueChecker()
        {
            
        }
        
        /**
         * Runs on the scheduler thread for each scan; being a TimerTask, it is also a Runnable the
         * executor can schedule.
         */
        @Override
        public void run()
        {
            boolean processEntries = false;
            
            // While suspended the scan returns without touching _lastProcessingTime, so after
            // resume a block is drained on the first scan if the wait time has already passed.
            if (isProcessingSuspended())
            {
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("Stream processing is currently suspended...");
                }

                return;
            }
            
            long timeNow = System.currentTimeMillis();
           
            int entryCount = _streamWriteQueue.size();

            // The test is strictly greater: with the default threshold of 500, 501 queued entries
            // trigger a drain at once, while 500 wait for the time test.
            if (entryCount > _eventBlockSize)
            {
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("Stream Entry Block Size Threshold Reached...");
                }
                processEntries = true;
            }
            else if ((timeNow - _lastProcessingTime) > _maxWaitTime)
            {
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("Stream Entry Max Wait Time Reached...");
                }
                // This path fires even when the queue is empty, so processEntries can be called
                // with an empty list once per wait period, about every 2000 ms by default.
                processEntries = true;
            }

            if (processEntries)
            {
                ArrayList<StreamEntryMessage> entries = new ArrayList<StreamEntryMessage>();
                // At most _maxBlockSize entries are taken: with 3000 queued and a block size of
                // 2500, 2500 are drained and the remaining 500, not above the threshold of 500,
                // wait for the next timed flush.
                _streamWriteQueue.drainTo(entries,_maxBlockSize);

                // The timer restarts at the scan time before processing, so time spent in
                // processEntries counts toward the next wait.
                _lastProcessingTime = timeNow;

                if (_logger.isDebugEnabled())
                {
                    _logger.debug("Processing " + entries.size() + " Stream Entries on Thread " + Thread.currentThread().getId());
                }
                
                try
                {
                    processEntries(entries);
                    // Only reached when processEntries returns normally; on an exception only the
                    // exception is logged, and the drained entries are neither requeued nor
                    // counted.
                    _totalWritesPerformed.addAndGet(entries.size());
                }
                catch (Exception e)
                {
                    LogUtilities.logExceptionDetails(StreamEntryProcessor.class,e);
                }
            }
        }
    }
}
