/*
 * Exposes a VTQ struct to scripts as a read-only object with the properties value, quality and
 * time. get builds each property from the struct on demand as the value's JSON-serialized form,
 * the quality's enum name, or the time, and then wraps it. put and delete are ignored, so scripts
 * cannot change the VTQ.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.types.primitives.structs.VTQ;

import java.util.HashSet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public class VTQAdapter extends NativeJavaObject
{
	/**
	 * getIds returns this array, so a for-in loop enumerates these three names; _idProperties
	 * holds the same names for the lookups in get and has.
	 */
	protected static final String[] DEFAULT_PROPERTIES = new String[] {"value", "quality", "time"};
	protected static HashSet<String> _idProperties = new HashSet<String>();
	static {
		_idProperties.add("value");
		_idProperties.add("quality");
		_idProperties.add("time");
	}

	protected Object[] _ids = DEFAULT_PROPERTIES;

	public VTQAdapter(Scriptable scope, Object javaObject, Class staticType) {
		super(scope, javaObject, staticType);
	}

	private VTQ getVTQ() {
		return (VTQ)javaObject;
	}

	@Override
	public void delete(String name) {
		// Intentionally do nothing.
	}

	@Override
	public Object get(String name, Scriptable start) {
		try {
			if(_idProperties.contains(name)) {

				Object value = null;
				if(name.equals("value")) {
					// The value is exposed in its JSON-serialized form rather than as the
					// primitive object itself.
					value = getVTQ().getValue().getJSONSerializedValue();
				} else if(name.equals("quality")) {
					value = getVTQ().getQuality().name();
				} else if(name.equals("time")) {
					value = getVTQ().getTime();
				}
				Context cx = Context.getCurrentContext();
				return cx.getWrapFactory().wrap(cx, this, value, null);
			}
		} catch(Exception ex) {
			Context.throwAsScriptRuntimeEx(ex);
		}

		// Any name outside the three properties returns NOT_FOUND, so the VTQ's Java methods
		// cannot be read through property access.
		return Scriptable.NOT_FOUND;
	}

	@Override
	public String getClassName() {
		return "BrilabexVTQObject";
	}
	
	@Override
	public Object[] getIds() {
		return _ids;
	}

	@Override
	public boolean has(String name, Scriptable start) {
		if (_idProperties.contains(name)) {
			return true;
		}

		return super.has(name, start);
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		// Intentionally do nothing; the VTQ is read-only from scripts.
	}

	@Override
	public String toString() {
		return javaObject.toString();
	}
}
