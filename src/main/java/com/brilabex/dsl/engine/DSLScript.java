package com.brilabex.dsl.engine;

import com.brilabex.dsl.engine.adapters.BrilabexWrapFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

public class DSLScript {

	/**
	 * This mutable default is read only when a DSLScript is constructed, so changing it later does
	 * not alter existing instances.
	 */
	public static int OPTIMIZATION_LEVEL = 0;
	public static final String PARAMETERS = "parameters";
	public static final String LOGGER = "logger";
	public static final String ME = "me";
	public static final String PRINCIPAL = "principal";
	public static final String RESULT_VARIABLE_NAME = "result";
	
	protected String _name = null;
	protected String _language = "javascript";
	protected String _scriptContent = "";
	protected int _optimizationLevel = DSLScript.OPTIMIZATION_LEVEL;
	/**
	 * One factory per script. It must also be the factory installed on the context that runs the
	 * compiled script.
	 */
	protected BrilabexWrapFactory _wrapFactory = new BrilabexWrapFactory();
	
	/**
	 * Slight optimization so this preparation doesn't have to be done 
	 * on each execution
	 */
	Scriptable _preparedScope;
	Script _compiledScript;	
	
	/**
	 * Constructor
	 * 
	 * @param name The name for the script used for reporting issues
	 */
	public DSLScript(String name) {
		_name = name;
	}
	
	/**
	 * Set the content of the script
	 */
	public void setScriptContent(String value) {
		_scriptContent = value;
	}

	/**
	 * Get the optimization level that should be used 
	 * with this script.  Will default to the global
	 * optimization level unless the value is changed
	 * for the script
	 */
	public int getOptimizationLevel() {
		return _optimizationLevel;
	}
	
	/**
	 * Set the optimization level
	 */
	public void setOptimizationLevel(int value) {
		_optimizationLevel = value;
	}
	
	/**
	 * Prepare the execution time data scope for the script
	 * and compile the script content
	 */
	protected Scriptable prepareScope(Context ctx) {
		ScriptableObject scope = DSLScopeBuilder.createExpandedScope(ctx);
		
		// The name and a starting line of 0 appear in error reports, so a fault on the script's
		// third line is reported as line 2.
		_compiledScript = ctx.compileString(_scriptContent, _name, 0, null);
		
		// The content is dropped after compiling, so preparation must run once, after
		// setScriptContent.
		_scriptContent = null;	//no longer need it at this point
		
		return scope;

	}
	
	/**
	 * Prepare for execution
	 */
	public void prepareProcessor() {

		// Context.enter binds a context to this thread. The exit in finally keeps enter and exit
		// paired even if compiling throws.
		Context _context = Context.enter();
		try {
			// Both are set before prepareScope: the factory shapes how the scope builder wraps
			// collections on the first build, and the optimization level governs the compile.
			_context.setWrapFactory(_wrapFactory);
			_context.setOptimizationLevel(getOptimizationLevel());

			_preparedScope = prepareScope(_context);
		}
		finally {
			Context.exit();
		}
		
	}
	
	/**
	 * Get the prepared scope
	 */
	public Scriptable getPreparedScope() {
		return _preparedScope;
	}

	/**
	 * Get the compiled script
	 */
	public Script getCompiledScript() {
		return _compiledScript;
	}
	
	/**
	 * Get the wrapfactory that was initialized for this script
	 * which will be the one initialized in the context used to
	 * compile and run
	 */
	public WrapFactory getWrapFactory() {
		return _wrapFactory;
	}
}
