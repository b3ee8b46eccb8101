package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.common.RESTAPIConstants.StatusCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TransferTracker defines the set of active transfer job instances.
 *
 */
public class TransferTracker {

	/**
	 * Logging
	 */
	private static Logger LOG = LoggerFactory.getLogger(TransferTracker.class);

	/**
	 * The first scan runs one second after construction and then every 250 ms, so an expired job
	 * is cancelled roughly within 250 ms of expiring.
	 */
	private static int INITIAL_DELAY = 1000;
	private static int FREQUENCY = 250;

	/**
	 * Thread used to track live and idle job instances.
	 */
	private ScheduledExecutorService monitor;

	/**
	 * Index on target fields comprised of the repository name and path.
	 */
	private ConcurrentHashMap<String, TransferJob> activeByTarget;

	/**
	 * Index on TID, the transaction identifier for a file transfer.
	 */
	private ConcurrentHashMap<String, TransferJob> activeByTid;

	/**
	 * Create a new transfer tracker.
	 */
	public TransferTracker() {
		LOG.info("Creating new Transfer Tracker");

		activeByTarget = new ConcurrentHashMap<String, TransferJob>();
		activeByTid = new ConcurrentHashMap<String, TransferJob>();

		monitor = Executors.newSingleThreadScheduledExecutor();
		// Only activeByTarget is scanned, and insert places every job in both indexes.
		monitor.scheduleAtFixedRate(new Inspector(activeByTarget), INITIAL_DELAY, FREQUENCY, TimeUnit.MILLISECONDS);
	}

	/**
	 * Stop the tracker, which clears the indexes and terminates the execution thread.
	 */
	public void stop() {

		// The indexes are cleared before shutdown, so a scan still running finds no jobs.
		activeByTarget.clear();
		activeByTid.clear();

		monitor.shutdown();
		try {
			if (!monitor.awaitTermination(10, TimeUnit.SECONDS)) {
				// Cancel currently executing tasks
				monitor.shutdownNow();
				// Wait a while for tasks to respond to being canceled
				if (!monitor.awaitTermination(60, TimeUnit.SECONDS)) {
					LOG.warn("TransferTracker did not shut down within 60 seconds. Attempting to force shutdown.");
				}
			}
		} 
		catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			monitor.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Get a file transfer job by TID.
	 * 
	 * @param tid	the transfer ID.
	 * @return file transfer job or null if not found.
	 */
	public TransferJob getJob(String tid) {
		return activeByTid.get(tid);
	}
	
	/**
	 * Get an unmodifiable list of all jobs.
	 * 
	 * @return an list of transfer jobs.
	 */
	public List<TransferJob> getJobs() {
		// The copy is a snapshot, so later inserts and removals do not show in the returned list.
		List<TransferJob> jobs = new ArrayList<TransferJob>(activeByTarget.values());
		return Collections.unmodifiableList(jobs);
	}

	/**
	 * Insert a job into the active list. A transfer job must be unique in the context of the TID and the
	 * target repository and path. If the job already exists, this method returns false and does NOT replace
	 * the existing job.
	 * 
	 * @param job	the job to insert.
	 * 
	 * @return true if the job was inserted or false on error.
	 */
	public boolean insert(TransferJob job) {
		boolean inserted = false;
		// The target put runs first. If it fails, short-circuit evaluation skips the TID put.
		// Between the two puts, the job is visible by target but not yet by TID.
		if( activeByTarget.putIfAbsent(key(job), job) == null && 
				activeByTid.putIfAbsent(job.getTid(), job) == null 
				) {
			inserted = true;
		}
		else {
			// Backout any changes made on failure, leaving existing jobs in place
			activeByTarget.remove(key(job), job);
			activeByTid.remove(job.getTid(), job);
		}
		return inserted;
	}
	
	/**
	 * Remove a job from the list.
	 * 
	 * @param job	the job to remove.
	 */
	public void remove(TransferJob job) {
		// Keys are recomputed from the job, so its target and TID must not change while it is
		// tracked, or the old entries stay behind.
		activeByTarget.remove(key(job));
		activeByTid.remove(job.getTid());
	}
	
	/**
	 * Create a key based on the target repository and path. Only one file transfer can affect a specific target.
	 * 
	 * @param job	the transfer job.
	 * 
	 * @return the resource key for the index.
	 */
	private String key(TransferJob job) {
		StringBuilder buf = new StringBuilder(job.getTargetRepo());
		buf.append(job.getTargetRepo());
		buf.append(':');
		buf.append(job.getTargetPath());
		return buf.toString();
	}

	/**
	 * A thread task used to monitor for expired jobs. Expired jobs are cancelled with a gateway timeout.
	 */
	private class Inspector implements Runnable {
		
		private Map<String, TransferJob> jobs;
		
		public Inspector(Map<String, TransferJob> jobs) {
			this.jobs = jobs;
		}

		@Override
		public void run() {
			// ConcurrentHashMap iteration tolerates concurrent inserts and removals. Cancelled
			// jobs are not removed here and stay tracked until remove() is called. An exception
			// escaping run() would stop all later scheduled scans.
			for( TransferJob job : jobs.values() ) {
				if( job.isExpired() ) {
					job.cancel(
							StatusCode.STATUS_GATEWAY_TIMEOUT, 
							"Transfer has been idle for longer than " + job.getTimeout() + " ms"
							);
				}
			}
		}
		
	}
}
