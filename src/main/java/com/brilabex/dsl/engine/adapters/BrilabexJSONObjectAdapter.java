/*
 * Presents an org.json JSONObject to scripts as a plain object whose keys are its properties.
 * Reads wrap each value through the wrap factory, writes unwrap the script value with jsToJava
 * before storing it, delete removes the key, and getIds lists the keys so a for-in loop enumerates
 * them. get and has look only at keys, so the Java methods of JSONObject are not reachable by
 * name.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.common.utils.JSONUtilities;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class BrilabexJSONObjectAdapter extends NativeJavaObject 
{
	public BrilabexJSONObjectAdapter(Scriptable scope, Object javaObject, Class staticType)
	{
		super(scope, javaObject, staticType);
	}

	private JSONObject getJSONObject()
	{
		return (JSONObject)javaObject;
	}

	
	@Override
	public void delete(String name)
	{
		try
		{
			getJSONObject().remove(name);
		}
		catch (RuntimeException e)
		{
			Context.throwAsScriptRuntimeEx(e);
		}
	}
	
	@Override
	public Object get(String name, Scriptable start)
	{
		try 
		{
			// opt returns null for a missing key, which maps to NOT_FOUND so the script sees
			// undefined; a key holding JSONObject.NULL is not null and is wrapped like any other
			// value.
			Object value = getJSONObject().opt(name);
			if(value == null) 
			{
				return Scriptable.NOT_FOUND;			
			} 
			else 
			{
				Context cx = Context.getCurrentContext();
				return cx.getWrapFactory().wrap(cx, this, value, null);
			}
		} 
		catch(Exception ex) 
		{
			Context.throwAsScriptRuntimeEx(ex);
			return Scriptable.NOT_FOUND;
		}
	}
	
	@Override
	public String getClassName()
	{
		return "BrilabexJSONObjectAdapter";
	}

	@Override
	public Object[] getIds()
	{
		// getNames returns null for an object with no keys, so an empty array is substituted.
		String[] ids = JSONObject.getNames(getJSONObject());
		if(ids == null)
			ids = new String[0];
		
		return ids;
	}
	
	@Override
	public boolean has(String name, Scriptable start)
	{
		return getJSONObject().has(name);
	}

	@Override
	public void put(String name, Scriptable start, Object value)
	{
		try 
		{
			getJSONObject().put(name, Context.jsToJava(value, ScriptRuntime.ObjectClass));
		}
		catch (Exception e)
		{
			Context.throwAsScriptRuntimeEx(e);
		}
	}
	
	@Override
	public String toString()
	{
		return JSONUtilities.writeJSON((JSONObject)javaObject);
	}
	
}
