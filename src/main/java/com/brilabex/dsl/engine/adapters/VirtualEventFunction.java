/*
 * Makes a named event of an event provider callable from scripts. Each call resolves the event
 * definition and, if the event has a data shape, builds the event data from the shape's fields. It
 * then fires the event on the provider with the current time. Any failure is turned into a script
 * runtime error.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.collections.ValueCollection;

import org.joda.time.DateTime;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * An event of an entity as a script function: entity.EventName({field: value, ...}) fires the
 * event now, with the fields of the event's data shape taken from the object.
 */
public class VirtualEventFunction extends BaseFunction
{
	private static final long serialVersionUID = 1L;

	protected IEventProvider _eventProvider;
	protected String _eventName;

	public VirtualEventFunction(IEventProvider eventProvider, String eventName)
	{
		_eventProvider = eventProvider;
		_eventName = eventName;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		try
		{
			// The definition is looked up on every call, so changes to the provider's events apply
			// to later calls.
			EventDefinition eventDefinition = _eventProvider.getInstanceEventDefinition(_eventName);
			if(eventDefinition == null)
				throw new Exception("Event [" + _eventName + "] not found on " + _eventProvider.getName());

			ValueCollection eventData = new ValueCollection();
			// An event with no data shape fires with an empty collection, and any script arguments
			// are ignored.
			if(StringUtilities.isNonEmpty(eventDefinition.getDataShapeName()))
			{
				DataShapeDefinition dataShape = DataShapeManager.getInstance().getDataShapeDefinition(eventDefinition.getDataShapeName());
				if(dataShape == null)
					throw new Exception("Data shape [" + eventDefinition.getDataShapeName() + "] of event [" + _eventName + "] not found");

				// Only fields of the object in the first argument are read; fields it lacks, or
				// holds as null or undefined, are left out.
				eventData = VirtualFunction.toValueCollection(dataShape.getFields(), args, scope);
			}

			// The event is stamped with the time of the call, not a time supplied by the script.
			_eventProvider.fireEvent(eventDefinition, new DateTime(), eventData);
			return Undefined.instance;
		}
		catch(Exception e)
		{
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public String getFunctionName()
	{
		return _eventName;
	}
}
