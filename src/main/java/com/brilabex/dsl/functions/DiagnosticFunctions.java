package com.brilabex.dsl.functions;

import com.brilabex.webservices.context.ThreadLocalContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Toggles per-thread tracing through ThreadLocalContext.
 */
public class DiagnosticFunctions {
	/** Enables the diagnostic tracer. Returns true if it was enabled before this call, false otherwise. 
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object enableDiagnosticTrace(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 0) {
			throw new Exception("Invalid Number of Arguments in enableDiagnosticTrace");
		}

		// Returning the previous state lets a script restore the earlier setting after a traced
		// section.
		boolean wasTracing = ThreadLocalContext.isTraceActive();
		ThreadLocalContext.setTraceActive(true);

		return wasTracing;
	}

	/** Disables the diagnostic tracer. Returns true if it was enabled before this call, false otherwise. 
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object disableDiagnosticTrace(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 0) {
			throw new Exception("Invalid Number of Arguments in disableDiagnosticTrace");
		}

		boolean wasTracing = ThreadLocalContext.isTraceActive();
		ThreadLocalContext.setTraceActive(false);

		return wasTracing;
	}
}
