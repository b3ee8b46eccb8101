/*
 * Lets scripts use an org.json JSONArray like a script array. Integer indexes are checked against
 * the array length, read through the wrap factory and removed with delete, while the name length
 * reports the element count. Every other name resolves to the Java members of JSONArray.
 */
package com.brilabex.dsl.engine.adapters;

import org.json.JSONArray;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public class BrilabexJSONArrayAdapter extends NativeJavaObject 
{
	public BrilabexJSONArrayAdapter(Scriptable scope, Object javaObject, Class staticType)
	{
		super(scope, javaObject, staticType);
	}

	private JSONArray getJSONArray()
	{
		return (JSONArray)javaObject;
	}

	
	@Override
	public boolean has(int index, Scriptable start)
	{
		// Index i exists only when 0 <= i < length(); for a 2-element array, indexes 0 and 1 are
		// present and 2 is not.
		if(index < 0 || index >= getJSONArray().length())
			return false;
		else
			return true;
	}
	
	@Override
	public void delete(int index)
	{
		try
		{
			getJSONArray().remove(index);
		}
		catch (RuntimeException e)
		{
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}

	
	@Override
	public Object get(String name, Scriptable start)
	{
		//"length" is answered from the wrapped array, everything else by the Java object
		try {
			if(name.equals("length")) {

				Context cx = Context.getCurrentContext();
				// The int length goes through the wrap factory; because BrilabexWrapFactory turns
				// off Java primitive wrapping, the script receives a plain number.
				return cx.getWrapFactory().wrap(cx, this, getJSONArray().length(), null);
				
			} else {
				return super.get(name, start);
			}
		} catch(Exception ex) {
			Context.throwAsScriptRuntimeEx(ex);
		}
		
		return Scriptable.NOT_FOUND;
	}
	
	@Override
	public Object get(int index, Scriptable start) {
		Context cx = Context.getCurrentContext();
		try
		{
			// Elements are wrapped again, so nested JSONObject and JSONArray values get their own
			// adapters under BrilabexWrapFactory.
			return cx.getWrapFactory().wrap(cx, this, getJSONArray().get(index), null);
		} catch (Exception e)
		{
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}
	
	@Override
	public String getClassName()
	{
		return "ThingowrxJSONArrayAdapter";
	}

	@Override
	public Object[] getIds()
	{
		// Returns no ids, so a for-in loop over the array yields nothing even though indexed reads
		// work.
		return new Object[0];
	}
	
	@Override
	public String toString()
	{
		return javaObject.toString();
	}
	
}
