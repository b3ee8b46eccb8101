/*
 * Binds one InfoTable and one method name into a function that scripts can call. Each call finds
 * the public InfoTable method with that name by reflection and builds its arguments from the
 * script arguments, position by position. It then invokes the method on the table and wraps the
 * result for the script. Failures come back as script runtime errors.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.types.InfoTable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * One of the InfoTable's script functions (AddRow, Filter, ToJSON, ...) bound to a table. A call
 * runs the InfoTable method of that name: script objects become the JSONObject arguments, other
 * arguments are converted to the method's parameter types.
 */
public class BaseFunction extends org.mozilla.javascript.BaseFunction
{
	private static final long serialVersionUID = 1L;

	protected InfoTable _infoTable;
	protected String _functionName;

	public BaseFunction(InfoTable infoTable, String functionName)
	{
		_infoTable = infoTable;
		_functionName = functionName;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		try
		{
			Method method = null;
			// getMethods also lists inherited public methods. Overloads are not told apart: the
			// first method with the name, in the order getMethods returns them, is used.
			for(Method candidate : InfoTable.class.getMethods())
			{
				if(candidate.getName().equals(_functionName))
				{
					method = candidate;
					break;
				}
			}
			if(method == null)
				throw new Exception("Invalid InfoTable Function: " + _functionName);

			Class<?>[] parameterTypes = method.getParameterTypes();
			Object[] parameters = new Object[parameterTypes.length];
			for(int i = 0; i < parameterTypes.length; i++)
			{
				// Fewer script arguments than parameters is an error, while extra script arguments
				// are ignored; for example, three arguments to a two-parameter method use only the
				// first two.
				if(args == null || i >= args.length)
					throw new Exception("Missing Argument For " + _functionName);

				// JSONObject parameters go through DSLConverter with the call's scope, while every
				// other type uses Rhino's own conversion.
				if(parameterTypes[i] == JSONObject.class)
					parameters[i] = DSLConverter.convert(args[i], scope);
				else
					parameters[i] = Context.jsToJava(args[i], parameterTypes[i]);
			}

			Object result = method.invoke(_infoTable, parameters);
			// Scripts get undefined from void methods rather than a wrapped null.
			if(method.getReturnType() == Void.TYPE)
				return Undefined.instance;

			return cx.getWrapFactory().wrap(cx, scope, result, null);
		}
		catch(InvocationTargetException e)
		{
			// Unwrapping the reflection wrapper lets the script see the exception the InfoTable
			// method itself threw.
			throw Context.throwAsScriptRuntimeEx(e.getCause());
		}
		catch(Exception e)
		{
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public String getFunctionName()
	{
		return _functionName;
	}
}
