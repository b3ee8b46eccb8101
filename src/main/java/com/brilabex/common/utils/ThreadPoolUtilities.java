package com.brilabex.common.utils;

public class ThreadPoolUtilities {
	/**
	 * @return the calling thread's stack, one frame per line, for diagnostics
	 */
	public static String getCurrentThreadCallStack() {
		StringBuilder stack = new StringBuilder("Call stack of thread " + Thread.currentThread().getName() + ":");
		// The first frames usually belong to getStackTrace and to this method, not to the caller.
		for (StackTraceElement frame : Thread.currentThread().getStackTrace())
			stack.append("\n\tat ").append(frame);
		return stack.toString();
	}
}
