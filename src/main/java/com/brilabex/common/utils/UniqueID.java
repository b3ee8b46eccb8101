package com.brilabex.common.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread-safe counters: each instance counts on its own, globalCounter counts for the whole
 * process. Both start at 1.
 */
public class UniqueID {
	private static final AtomicInteger _globalCounter = new AtomicInteger(0);

	private final AtomicInteger _counter = new AtomicInteger(0);

	public int counter() {
		// incrementAndGet returns the new value, so the first call gives 1, never 0.
		return _counter.incrementAndGet();
	}

	public static int globalCounter() {
		return _globalCounter.incrementAndGet();
	}
}
