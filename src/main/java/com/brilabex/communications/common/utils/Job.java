package com.brilabex.communications.common.utils;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Work with its own unique ID that expires once it has been idle (not touched) for longer than its
 * timeout. Whoever waits for it is released once it is signalled.
 */
public class Job {
	private String _id = UUID.randomUUID().toString();
	private int _timeout;
	/**
	 * Set at creation, so a job that is never touched expires timeout ms after it was made.
	 */
	private long _lastActivityTime = System.currentTimeMillis();
	private CountDownLatch _done = new CountDownLatch(1);

	/**
	 * @param timeout idle time in milliseconds before the job expires
	 */
	public Job(int timeout) {
		_timeout = timeout;
	}

	public String getId() {
		return _id;
	}

	public int getTimeout() {
		return _timeout;
	}

	/**
	 * Takes effect at the next isExpired check without restarting the idle time.
	 */
	public void setTimeout(int value) {
		_timeout = value;
	}

	/**
	 * Records activity, which restarts the idle time
	 */
	public void touch() {
		_lastActivityTime = System.currentTimeMillis();
	}

	public boolean isExpired() {
		// Strictly greater: with timeout 5000 and the last touch at t, the job is expired from
		// t+5001 ms, not at t+5000.
		return System.currentTimeMillis() - _lastActivityTime > _timeout;
	}

	/**
	 * Releases every waiting thread, now and later
	 */
	public void signal() {
		_done.countDown();
	}

	public boolean signaled() {
		return _done.getCount() == 0;
	}

	/**
	 * @return false if the job was not signalled within the timeout
	 */
	public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		return _done.await(timeout, unit);
	}
}
