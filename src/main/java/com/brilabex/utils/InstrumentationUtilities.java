/*
 * Times stretches of code with System.nanoTime and logs them at info level under an
 * INSTRUMENTATION marker. resetElapsed sets the start mark, and each logElapsedTime(message) logs
 * the time since that mark and then moves the mark to now, so a series of calls gives lap times.
 * If resetElapsed is never called, the start is 0 and the first figure is the raw nanoTime value.
 */
package com.brilabex.utils;

import com.brilabex.logging.LogUtilities;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class InstrumentationUtilities {

	protected static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(InstrumentationUtilities.class);
	
	/**
	 * The marker is built from this name when the class loads, so changing the field later changes
	 * the logged text but not the marker.
	 */
	public static String LOG_MARKER_NAME = "INSTRUMENTATION";
	
	private long _startTime = 0;
	private static Marker _logMarker = MarkerFactory.getMarker(LOG_MARKER_NAME);
	
	public static Marker getLogMarker() {
		return _logMarker;
	}

	public InstrumentationUtilities() {
		super();
	}
	
	public void resetElapsed() {
		_startTime = System.nanoTime();
	}	
	
	public void logElapsedTime(String message) {
		long start = _startTime;
		long end = System.nanoTime();	

		this.logElapsedTime(start, end, message);

		// Moving the mark forward makes the next call measure only the time since this one.
		_startTime = end;
		
	}
	
	public void logElapsedTime(long start, long end, String message) {
		long current = end;
		_elapsedNanos = current - start;
		// Integer division truncates, so 2,500,000 ns becomes 2 ms.
		_elapsedMillis = _elapsedNanos / 1000000;

		// The elapsed fields are updated even when info logging is off.
		if (_logger.isInfoEnabled()) {
			Object[] logParams = { LOG_MARKER_NAME, getElapsedNanos(), getElapsedMillis(), message };
			_logger.info(getLogMarker(), "{} [elapsed time: {} nanos, {} millis] {}", logParams);
		}		
		
	}	

	public void logSystemMessage(String message) {
		if (_logger.isInfoEnabled())
			_logger.info(getLogMarker(), message);
	}
	
	private long _elapsedNanos = 0;
	public long getElapsedNanos() {
		return _elapsedNanos;
	}
	
	private long _elapsedMillis = 0;
	public long getElapsedMillis() {
		return _elapsedMillis;
	}

}
