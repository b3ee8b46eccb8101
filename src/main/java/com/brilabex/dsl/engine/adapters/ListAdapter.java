/*
 * Wraps a Java List so scripts can use it like an array. Indexes read, write and delete elements
 * in place. The "length" property gives the current size, and enumeration gives the indexes.
 * Values written from scripts are converted to Java through DSLConverter before they are stored,
 * and list errors come back as script runtime errors.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.dsl.engine.DSLConverter;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * Presents a Java List to scripts with index access and a length property. Other names reach the
 * List's own Java members.
 */
public class ListAdapter extends NativeJavaObject
{
	private static final long serialVersionUID = 1L;

	public ListAdapter(Scriptable scope, Object javaObject, Class staticType)
	{
		super(scope, javaObject, staticType);
	}

	@SuppressWarnings("unchecked")
	private List<Object> getList()
	{
		return (List<Object>)javaObject;
	}

	@Override
	public boolean has(int index, Scriptable start)
	{
		// Only indexes from 0 to size-1 exist, so an index past the end reads as absent rather
		// than as a Java member.
		return index >= 0 && index < getList().size();
	}

	@Override
	public void delete(int index)
	{
		try
		{
			// Removing by position shifts later elements down: deleting index 1 of [a,b,c] leaves
			// [a,c] of length 2, with no hole.
			getList().remove(index);
		}
		catch (RuntimeException e)
		{
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public Object get(int index, Scriptable start)
	{
		Context cx = Context.getCurrentContext();
		try
		{
			// Each element is wrapped through the context's wrap factory, with this adapter as its
			// parent scope.
			return cx.getWrapFactory().wrap(cx, this, getList().get(index), null);
		}
		catch (RuntimeException e)
		{
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		if(name.equals("length"))
		{
			Context cx = Context.getCurrentContext();
			return cx.getWrapFactory().wrap(cx, this, getList().size(), null);
		}

		return super.get(name, start);
	}

	@Override
	public void put(int index, Scriptable start, Object value)
	{
		try
		{
			// An index equal to the size appends; any other index replaces that element.
			Object oValue = DSLConverter.convert(Context.jsToJava(value, ScriptRuntime.ObjectClass), start);
			// With size 3, index 3 appends and index 1 replaces, while index 5 makes set throw,
			// which turns into a script error.
			if(index == getList().size())
				getList().add(oValue);
			else
				getList().set(index, oValue);
		}
		catch (Exception e)
		{
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public String getClassName()
	{
		return "BrilabexListObject";
	}

	@Override
	public Object[] getIds()
	{
		// Enumeration lists only the indexes 0..size-1, not the List's Java members.
		Object[] ids = new Object[getList().size()];
		for(int i = 0; i < ids.length; i++)
			ids[i] = Integer.valueOf(i);
		return ids;
	}

	@Override
	public String toString()
	{
		return javaObject.toString();
	}
}
