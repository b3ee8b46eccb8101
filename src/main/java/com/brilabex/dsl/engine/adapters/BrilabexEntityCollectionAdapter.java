package com.brilabex.dsl.engine.adapters;

import com.brilabex.dsl.engine.DSLProcessor;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;

/*
 * A BrilaBex entity collection of the general form
 * <EntryType><CollectionType> such as ThingCollection wraps as a BrilabexEntityCollectionAdapter,
 * providing access to an entity via the collection entitylist
 */
public class BrilabexEntityCollectionAdapter extends NativeJavaObject {

    private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLProcessor.class);
	
	/**
	 * Wraps a RootEntityCollection so that scripts can index it by entity name, as in
	 * collection[name].
	 */
	public BrilabexEntityCollectionAdapter(Scriptable scope, Object javaObject, Class staticType) {
		super(scope,javaObject,staticType);
	}

	private RootEntityCollection getList() {
		return (RootEntityCollection)javaObject;
	}

	@Override
	public Object get(String entityname, Scriptable start) {
		Context ctx = Context.getCurrentContext();
		try {
			//Track down the entity and wrap for use
			if(ThreadLocalContext.isTraceActive() && _logger.isDebugEnabled()) {
				_logger.debug("Getting entity collection member " + entityname + " from " + getList().getClass().getSimpleName());
			}
			// Each member is wrapped afresh through the current context's WrapFactory on every
			// read.
			return ctx.getWrapFactory().wrap(ctx, this, getList().get(entityname), null);
		}
		catch(Exception e) {
			// throwAsScriptRuntimeEx always throws; the throw keyword only lets the method end
			// without a return.
			throw Context.throwAsScriptRuntimeEx(e);
		}    	
	}

	@Override
	public String getClassName() {
		return "BrilabexThingCollectionObject";
	}

	@Override
	public Object[] getIds() {
		// The collection's keys give for-in the entity names.
		return getList().keySet().toArray();
	}	
	
	@Override
	public boolean has(String entityname, Scriptable start) {
		// The in operator matches get, because both look up the collection's keys.
		return getList().containsKey(entityname);
	}
	
	
	@Override
	public void put(String entityname, Scriptable start, Object value) {
		// Collections are read-only to scripts, so every assignment fails.
		throw Context.throwAsScriptRuntimeEx(new Exception("You cannot add to BrilaBex collections"));
	}
	

	@Override
	public String toString() {
		return javaObject.toString();
	}
}
