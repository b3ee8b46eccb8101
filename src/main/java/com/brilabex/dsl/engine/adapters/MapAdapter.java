/*
 * Wraps a Java Map so scripts can read, write and delete its keys as properties. Written values
 * are converted through Rhino and then DSLConverter before they are stored. Keys are checked
 * before the Map's Java members on every lookup.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.dsl.engine.DSLConverter;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * Presents a Java Map to scripts: keys read and write as properties, and the Map's own Java
 * members serve as the fallback for names that are not keys.
 */
public class MapAdapter extends NativeJavaObject
{
	private static final long serialVersionUID = 1L;

	public MapAdapter(Scriptable scope, Object javaObject, Class staticType)
	{
		super(scope, javaObject, staticType);
	}

	@SuppressWarnings("unchecked")
	private Map<Object, Object> getMap()
	{
		return (Map<Object, Object>)javaObject;
	}

	@Override
	public void delete(String name)
	{
		try
		{
			// Removal uses the property name as a String key, so keys of other types cannot be
			// deleted from a script.
			getMap().remove(name);
		}
		catch (RuntimeException e)
		{
			Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		// A key shadows a Java member of the same name; for example, a key "size" gives its value,
		// not the size method.
		if(getMap().containsKey(name))
		{
			Context cx = Context.getCurrentContext();
			return cx.getWrapFactory().wrap(cx, this, getMap().get(name), null);
		}

		return super.get(name, start);
	}

	@Override
	public String getClassName()
	{
		return "BrilabexMapObject";
	}

	@Override
	public Object[] getIds()
	{
		// Enumeration gives the keys themselves, in the Map's own iteration order.
		return getMap().keySet().toArray();
	}

	@Override
	public boolean has(String name, Scriptable start)
	{
		// A name counts as present if it is a key or a Java member of the Map.
		return getMap().containsKey(name) || super.has(name, start);
	}

	@Override
	public void put(String name, Scriptable start, Object value)
	{
		try
		{
			Object oValue = Context.jsToJava(value, ScriptRuntime.ObjectClass);
			// Storing replaces any earlier value under the same key.
			getMap().put(name, DSLConverter.convert(oValue, start));
		}
		catch (Exception e)
		{
			Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public String toString()
	{
		return javaObject.toString();
	}
}
