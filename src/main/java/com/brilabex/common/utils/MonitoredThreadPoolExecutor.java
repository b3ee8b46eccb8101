package com.brilabex.common.utils;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class represents a {@link ThreadPoolExecutor} with the added benefit
 * of supplying a named implementation of a {@link ThreadFactory}.
 * @see MonitoredThreadPoolExecutor#MonitoredThreadPoolExecutor(String, int, int, long, TimeUnit, BlockingQueue)
 * @see MonitoredThreadPoolExecutor#MonitoredThreadPoolExecutor(String, int, int, long, TimeUnit, BlockingQueue, RejectedExecutionHandler)
 * @see ThreadFactory
 * @see ThreadPoolExecutor
 */
public class MonitoredThreadPoolExecutor extends ThreadPoolExecutor {
    public static final String METRICS_DATA_SHAPE = "BrilabexMetric";

	/**
	 * The totals are what the metrics report. The _last fields hold the executor's own counts as
	 * of the previous read.
	 */
	private long _totalSubmittedTasks = 0;
    private long _totalCompletedTasks = 0;
    private long _lastTotalSubmittedTasks = 0;
    private long _lastTotalCompletedTasks = 0;

	/**
	 * Constructs a new {@link MonitoredThreadPoolExecutor}, using the given
	 * thread name for the internal thread factory.
	 * @param name The name to use as the prefix for the threads in the
	 * 		internal {@link ThreadFactory}. This prefix will be appended with
	 * 		a hyphen followed by a unique numeric identifier.
	 * @param corePoolSize The number of threads to keep in the pool, even if
	 * 		they are idle, unless <var> allowCoreThreadTimeOut </var> is set
	 * @param maximumPoolSize The maximum number of threads to allow in the pool
	 * @param keepAliveTime when the number of threads is greater than the
	 * 		core, this is the maximum time that excess idle threads will wait
	 * 		for new tasks before terminating.
	 * @param unit The time unit for the <var>keepAliveTime</var> argument.
	 * @param workQueue the queue to use for holding tasks before they are exe-
	 * 		cuted. This queue will hold only the <tt> Runnable</tt> tasks
	 * 		submitted by the <tt> execute() </tt> method.
	 */
	public MonitoredThreadPoolExecutor(String name,
	                          int corePoolSize,
	                          int maximumPoolSize,
	                          long keepAliveTime,
	                          TimeUnit unit,
	                          BlockingQueue<Runnable> workQueue) {
		// Every thread in the pool comes from a NamedThreadFactory using this name as its prefix.
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				new NamedThreadFactory(name));
	}

	/**
	 * Constructs a new {@link MonitoredThreadPoolExecutor}, using the given
	 * thread name for the internal thread factory.
	 * @param name The name to use as the prefix for the threads in the
	 * 		internal {@link ThreadFactory}. This prefix will be appended with
	 * 		a hyphen followed by a unique numeric identifier.
	 * @param corePoolSize The number of threads to keep in the pool, even if
	 * 		they are idle, unless <var> allowCoreThreadTimeOut </var> is set
	 * @param maximumPoolSize The maximum number of threads to allow in the pool
	 * @param keepAliveTime when the number of threads is greater than the
	 * 		core, this is the maximum time that excess idle threads will wait
	 * 		for new tasks before terminating.
	 * @param unit The time unit for the <var>keepAliveTime</var> argument.
	 * @param workQueue the queue to use for holding tasks before they are exe-
	 * 		cuted. This queue will hold only the <tt> Runnable</tt> tasks
	 * 		submitted by the <tt> execute() </tt> method.
     * @param handler The handler to use when execution is blocked because the thread bounds and queue capacities
     *      are reached.
	 */
	public MonitoredThreadPoolExecutor(String name,
	                          int corePoolSize,
	                          int maximumPoolSize,
	                          long keepAliveTime,
	                          TimeUnit unit,
	                          BlockingQueue<Runnable> workQueue,
                              RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				new NamedThreadFactory(name), handler);
	}


	/**
	 * Returns the current Statistics of the ThreadPoolExecutor
	 * @return an InfoTable with the following entries:
	 * - corePoolSize the minimum number of threads in the pool
	 * - maxPoolSize the maximum number of threads that the pool may generate
	 * - curentPoolSize the number of threads currently in the pool
	 * - activeThreads the number of threads actively running tasks
	 * - queueSize the number of tasks in the queue waiting for execution
	 * - largestPoolSize the maximum number of threads that where present the pool at one time
	 * - submitedTaskCount the total number of tasks submitted since the last reset
	 * - completedTaskCount the total number of tasks completed since the last reset
	 * @see InfoTable
	 */
	public InfoTable getBrilabexMetrics() throws Exception {
		// The table has three columns, name, description and value, and each metric is added as
		// one row.
		InfoTable it = new InfoTable();
		
		
		FieldDefinition name = new FieldDefinition("name", "The name of the metric", BaseTypes.STRING);
		FieldDefinition description = new FieldDefinition("description", "A description of the metric", BaseTypes.STRING);
		FieldDefinition value = new FieldDefinition("value", "The value of the metric", BaseTypes.NUMBER);
		
		it.addField(name);
		it.addField(description);
		it.addField(value);

		int corePoolSize = getCorePoolSize();
		int maxPoolSize = getMaximumPoolSize();
		int poolSize = getPoolSize();
		int activeCount = getActiveCount();
        int queueSize = getQueue().size();
		int largestPoolSize = getLargestPoolSize();
        // The executor's counts never decrease and are approximate while tasks are running.
        long currentSubmittedTasks = getTaskCount();
        long currentComplettedTasks = getCompletedTaskCount();

        // Accumulate only the change since the previous read, so the totals restart from zero after a reset
        _totalSubmittedTasks += (currentSubmittedTasks - _lastTotalSubmittedTasks);
        _totalCompletedTasks += (currentComplettedTasks - _lastTotalCompletedTasks);
        _lastTotalSubmittedTasks = currentSubmittedTasks;
        _lastTotalCompletedTasks = currentComplettedTasks;

        it.addRow(BrilabexMetric.create("corePoolSize", "Core pool size", corePoolSize));
        it.addRow(BrilabexMetric.create("maxPoolSize", "Max threads that will be created", maxPoolSize));
		it.addRow(BrilabexMetric.create("curentPoolSize", "Threads currently in pool", poolSize));
		it.addRow(BrilabexMetric.create("activeThreads", "Active threads", activeCount));
        it.addRow(BrilabexMetric.create("queueSize", "Tasks awaiting execution", queueSize));
		it.addRow(BrilabexMetric.create("largestPoolSize", "Max number of threads that existed at one time", largestPoolSize));
        // These rows report the accumulated totals, not the raw executor counts.
        it.addRow(BrilabexMetric.create("submitedTaskCount", "Total number of tasks submitted", _totalSubmittedTasks));
        it.addRow(BrilabexMetric.create("completedTaskCount", "Total number of tasks completed", _totalCompletedTasks));

		return it;
	}

	/**
	 * The _last fields are kept on purpose, so the next read counts only tasks that arrive after
	 * the reset.
	 */
	public void resetBrilabexMetrics() {
		_totalSubmittedTasks = 0;
        _totalCompletedTasks = 0;
	}

	/**
	 * Implementation of a {@link ThreadFactory} internally used by the
	 * {@link MonitoredThreadPoolExecutor}. The has two notable differences from
	 * the default thread factory. <br/>
	 * First, the name of the thread is supplied. In addition, unique
	 * identifiers are appended to allow individual threads to be identifiable
	 * in diagnostic output and traces. <br/>
	 * Secondly, all threads are set as daemon threads, so they do not keep
	 * the JVM alive once all non-daemon threads have finished.
	 */
	private static class NamedThreadFactory implements ThreadFactory {
		private String name;
		private UniqueID counter;

		/**
		 * Constructs a ThreadFactory with the specified name.
		 * @param name The name to use as the prefix for each thread created
		 *       by the factory.
		 */
		public NamedThreadFactory(String name) {
			// The hyphen separates the prefix from the counter value.
			this.name = name + "-";
			counter = new UniqueID();
			// The first value drawn from the counter is discarded, so no thread gets it.
			counter.counter();
		}

		/**
		 * Constructs a new thread appending a unique identifier to the name
		 * prefix. Additionally, the thread is made a daemon.
		 * @param r runnable supplied to the thread
		 * @return a new {@link Thread} with a unique identifier for the thread
		 * name and is set up to be a daemon thread
		 */
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setName(name + counter.counter());
			// Daemon threads do not keep the JVM running, so queued or running tasks may be cut
			// off at exit.
			thread.setDaemon(true);

			return thread;
		}
	}
}
