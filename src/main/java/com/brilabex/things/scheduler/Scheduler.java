package com.brilabex.things.scheduler;

import com.brilabex.logging.LogUtilities;

import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;

/**
 * Wrapper class that contains the Quartz scheduler instance.  Proivdes start and stop functionality 
 * for the Quartz scheduling.
 */
public class Scheduler {

    /** handle to the quartz scheduler */
    private static org.quartz.Scheduler _scheduler;

    /** singleton instance */
    private static Scheduler singleton;

    /**
     * Logger instance for Scheduler
     */
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(
            Scheduler.class);

    /**
     * Singleton constructor.
     */
    private Scheduler() {
    }

    /**
     * Start the scheduler service.
     */
    public void start() {

        // construct the scheduler factory
        StdSchedulerFactory sf = new StdSchedulerFactory();

        // Failures are only logged. getScheduler may then return null, or a scheduler that was
        // never started.
        try {

            // start the scheduler
            _scheduler = sf.getScheduler();
            _scheduler.start();

        } catch (SchedulerException e) {
            _logger.error("Unable To Create Scheduler: " + e.getMessage());
        }
    }

    /**
     * Stop the scheduler service.
     *
     * @throws Exception
     */
    public void stop() throws Exception {

        // Requires a prior start(). Only SchedulerException is caught here.
        try {

            // shutdown the scheduler
            _scheduler.shutdown();

            // delay to allow scheduler threads to clean up
            _logger.info("Cleaning up scheduler threads...");
            // Fixed one second pause after shutdown before the reference is dropped.
            Thread.sleep(1000);
            _logger.info("Scheduler shutdown...");

            // release the reference to the scheduler
            _scheduler = null;

        } catch (SchedulerException e) {
            _logger.error("Unable To Shutdown Scheduler: " + e.getMessage());
        }
    }

    /**
     * Accessor for scheduler instance.
     */
    public org.quartz.Scheduler getScheduler() {
        // Null before start() and after stop().
        return _scheduler;
    }

    /**
     * Retrieves a singleton instance of the scheduler manager
     *
     * @return scheduler manager instance
     */
    public static synchronized Scheduler getInstance() {
        // Synchronized, so concurrent first calls create only one instance.
        if (null == singleton) {
            singleton = new Scheduler();
        }
        return singleton;
    }
}
