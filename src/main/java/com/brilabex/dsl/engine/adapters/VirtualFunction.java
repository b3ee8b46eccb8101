package com.brilabex.dsl.engine.adapters;

import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A service of an entity as a script function: entity.ServiceName({param: value, ...}) runs the
 * service and gives back its result, a table for INFOTABLE results and the plain value otherwise.
 */
public class VirtualFunction extends BaseFunction
{
	private static final long serialVersionUID = 1L;

	protected IServiceProvider _serviceProvider;
	protected String _serviceName;

	public VirtualFunction(IServiceProvider serviceProvider, String serviceName)
	{
		_serviceProvider = serviceProvider;
		_serviceName = serviceName;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		try
		{
			ServiceDefinition serviceDefinition = _serviceProvider.getInstanceServiceDefinition(_serviceName);
			if(serviceDefinition == null)
				throw new Exception("Service [" + _serviceName + "] not found on " + _serviceProvider.getName());

			// Parameters missing from the argument object are left out of params.
			ValueCollection params = toValueCollection(serviceDefinition.getParameters(), args, scope);
			InfoTable result = _serviceProvider.processServiceRequest(_serviceName, params);

			FieldDefinition resultType = serviceDefinition.getResultType();
			// A result without a declared type is treated like INFOTABLE, and the whole table,
			// even null, is wrapped.
			if(resultType == null || resultType.getBaseType() == BaseTypes.INFOTABLE)
				return cx.getWrapFactory().wrap(cx, scope, result, null);
			// NOTHING, or a null table for a scalar result, gives undefined before getReturnValue
			// is reached.
			if(resultType.getBaseType() == BaseTypes.NOTHING || result == null)
				return Undefined.instance;

			return cx.getWrapFactory().wrap(cx, scope, result.getReturnValue(), null);
		}
		catch(Exception e)
		{
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}

	/**
	 * Reads the named fields from the script object in args[0], each converted to its field's
	 * base type. Fields the object does not hold, or holds as null or undefined, are left out.
	 */
	public static ValueCollection toValueCollection(FieldDefinitionCollection fields, Object[] args, Scriptable scope) throws Exception
	{
		ValueCollection values = new ValueCollection();

		// A missing or non-object first argument gives an empty collection; later arguments are
		// never read.
		if(args == null || args.length == 0 || !(args[0] instanceof Scriptable))
			return values;

		Scriptable source = (Scriptable)args[0];
		for(FieldDefinition field : fields.values())
		{
			// getProperty searches the prototype chain, so inherited properties count too.
			Object value = ScriptableObject.getProperty(source, field.getName());
			if(value == Scriptable.NOT_FOUND || value == null || value instanceof Undefined)
				continue;

			value = Context.jsToJava(value, ScriptRuntime.ObjectClass);
			value = DSLConverter.convert(value, scope);
			// Each value is converted to its field's base type, so the service receives the
			// declared types.
			values.put(field.getName(), BaseTypes.ConvertToPrimitive(value, field.getBaseType()));
		}

		return values;
	}

	@Override
	public String getFunctionName()
	{
		return _serviceName;
	}
}
