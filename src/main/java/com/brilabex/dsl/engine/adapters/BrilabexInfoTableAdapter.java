/*
 * Exposes an InfoTable to Rhino scripts as a row-indexed object whose field names read and write
 * the first row. An integer index maps onto the table's row list: has checks bounds, get wraps the
 * row through the context's wrap factory, put replaces a row and delete removes it. A name in
 * BUILTIN_FUNCTIONS returns a BaseFunction bound to the table, a name defined as a field reads or
 * writes row 0, and any other name falls back to the wrapped Java object's members. Writing a
 * field into an empty table first adds a blank row so that row 0 exists.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.dsl.engine.DSLProcessor;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;

public class BrilabexInfoTableAdapter extends NativeJavaObject
{
	/**
	 * get checks these names before any field lookup, so a field that shares one of these names
	 * cannot be read by property access; it resolves to the function instead.
	 */
	public static final HashSet<String> BUILTIN_FUNCTIONS = new HashSet<String>(Arrays.asList(new String[] {"AddField", "AddRow", "RemoveField", "RemoveRow", "RemoveAllRows", "RowCount", "Sort", "Filter", "Find", "Delete", "ToJSON"}));
	/**
	 * Each logging call below is guarded by both the thread's trace flag and the debug level, so
	 * no message string is built unless tracing is active.
	 */
	private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLProcessor.class);
	
	public BrilabexInfoTableAdapter(Scriptable scope, Object javaObject, Class staticType)
	{
		super(scope, javaObject, staticType);
	}

	public InfoTable getInfoTable()
	{
		return (InfoTable)javaObject;
	}

	@Override
	public boolean has(int index, Scriptable start) {
		// Only indexes of existing rows are reported as present; with 3 rows, indexes 0 to 2 exist
		// while -1 and 3 do not.
		if(index < 0 || index >= getInfoTable().getRows().size())
			return false;
		else
			return true;
	}

	@Override
	public void delete(int index) {

		try
		{
			// Any runtime exception from the removal, such as a bad index, is rethrown as a script
			// runtime exception so the script sees an ordinary error.
			getInfoTable().getRows().remove(index);
		}
		catch (RuntimeException e)
		{
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public Object get(int index, Scriptable start) {

		Context cx = Context.getCurrentContext();
		try
		{
			// Each row is passed back through the wrap factory, so with BrilabexWrapFactory a row
			// reaches the script as a BrilabexValueCollectionAdapter.
			return cx.getWrapFactory().wrap(cx, this, getInfoTable().getRows().get(index), null);
		}
		catch (RuntimeException e)
		{
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}
	
	@Override
	public boolean has(String name, Scriptable start)
	{
		// Members of the wrapped Java object take priority; only when none matches is the name
		// checked against the field definitions, which exist even when the table has no rows.
		if(super.has(name, start)) {
			return true;
		} else {
			return getInfoTable().getField(name) != null;
		}
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		// Builtin names are resolved first, before tracing and field lookup, and each access
		// creates a new BaseFunction bound to this table.
		if(BUILTIN_FUNCTIONS.contains(name)) {
			return new BaseFunction(getInfoTable(), name);
		}

		boolean isTraceActive = ThreadLocalContext.isTraceActive();
		if (isTraceActive && _logger.isDebugEnabled())
			_logger.debug("Getting field " + name + " from infotable");
		
		// A defined field resolves against row 0 only; a table with no rows yields null rather
		// than NOT_FOUND, so the script sees null for a known field instead of undefined.
		if(getInfoTable().getField(name) != null) {			
			
			Context cx = Context.getCurrentContext();
			try
			{
				if(getInfoTable().getRowCount() <= 0)
				{
					if (isTraceActive && _logger.isDebugEnabled())
						_logger.debug("In get, field " + name + " was found, but the table had no rows");
				
					return null;
				}
				else
				{
					if (isTraceActive && _logger.isDebugEnabled())
						_logger.debug("In get, field " + name + " was found with a value of " + getInfoTable().getRows().get(0).getStringValue(name));
					//resolve the field from the first row of the infotable
					return cx.getWrapFactory().wrap(cx, this, getInfoTable().getRows().get(0).getValue(name), null);
				}
			}
			catch (RuntimeException e)
			{
				throw Context.throwAsScriptRuntimeEx(e);
			}
		} else {
			if (isTraceActive && _logger.isDebugEnabled())
				_logger.debug("Field " + name + " was not found");
			
			// Names that are neither builtins nor fields resolve to the Java members of the
			// InfoTable.
			return super.get(name, start);
		}
	}

	
	@Override
	public void put(String name, Scriptable start, Object value) {

		boolean isTraceActive = ThreadLocalContext.isTraceActive();
		if (isTraceActive && _logger.isDebugEnabled())
			_logger.debug("Putting field " + name + " with a value of " + value);
		
		// Only names defined as fields can be written; any other name, including a Java member of
		// the table, is rejected below with an Invalid Field Name script error.
		FieldDefinition fieldDefinition = getInfoTable().getField(name);
		if(fieldDefinition != null)
		{
			if (isTraceActive && _logger.isDebugEnabled())
				_logger.debug("In put, field " + name + " was of type " + fieldDefinition.getBaseType().name());
		
			try
			{				
				//Zero rows means we need to add one
				if(getInfoTable().getRowCount() <= 0)
				{
					if (isTraceActive && _logger.isDebugEnabled())
						_logger.debug("In put of " + name + ", the table had no rows, so a row is being added");
				
					// The new row starts empty; only the field being assigned is filled in below.
					ValueCollection values = new ValueCollection();
					getInfoTable().addRow(values);					
				}
				
				// An InfoTable value is stored in an InfoTablePrimitive only when the field's base
				// type is INFOTABLE; any other type raises an exception that the catch below turns
				// into a script error.
				if(value instanceof InfoTable)
				{
					if (isTraceActive && _logger.isDebugEnabled())
						_logger.debug("In put of " + name + ", the value being assigned was an InfoTable");
					
					InfoTable table = (InfoTable)value;
					if(fieldDefinition.getBaseType() == BaseTypes.INFOTABLE)
						getInfoTable().getRow(0).put(fieldDefinition.getName(), new InfoTablePrimitive(table));
					else
						throw new Exception("Unable To Assign InfoTable To Field " + name);
				}
				else 
				{
					BaseTypes baseType = fieldDefinition.getBaseType();
					// JSON and QUERY fields accept script objects and arrays converted to
					// org.json; an array is passed through wrapJSONArray so the field still holds
					// a JSONPrimitive.
					if (baseType == BaseTypes.JSON || baseType == BaseTypes.QUERY) {
						if(value instanceof NativeObject) {

							if (isTraceActive && _logger.isDebugEnabled())
								_logger.debug("In put of " + name + ", the value being assigned was a NativeObject");
							
							JSONObject jsonObject = JSONUtilities.NativeObjectToJSON((NativeObject)value, start);

							if (isTraceActive && _logger.isDebugEnabled())
								_logger.debug("In put of " + name + ", the value being assigned was converted to " + JSONUtilities.writeJSON(jsonObject));
														
							getInfoTable().getRow(0).put(fieldDefinition.getName(), new JSONPrimitive(jsonObject));
						} else if (value instanceof NativeArray) {

							if (isTraceActive && _logger.isDebugEnabled())
								_logger.debug("In put of " + name + ", the value being assigned was a NativeArray");
							
							JSONArray jsonArray = JSONUtilities.NativeArrayToJSON((NativeArray)value, start);

							if (isTraceActive && _logger.isDebugEnabled())
								_logger.debug("In put of " + name + ", the value being assigned was converted to " + jsonArray.toString(4));
							
							getInfoTable().getRow(0).put(fieldDefinition.getName(), new JSONPrimitive(JSONUtilities.wrapJSONArray(jsonArray)));
						} else {
							// Any other value is unwrapped with jsToJava, passed through
							// DSLConverter, and converted for the field's base type; the cast
							// expects a JSONPrimitive, and a ClassCastException would surface as a
							// script error through the catch.
							Object o = Context.jsToJava(value, ScriptRuntime.ObjectClass);

							if (isTraceActive && _logger.isDebugEnabled())
								_logger.debug("In put of " + name + ", the value being assigned was a generic Object");
							
							o = DSLConverter.convert(o,  start);
							
							JSONPrimitive primitive = (JSONPrimitive)BaseTypes.ConvertToPrimitive(o, baseType);
							
							if (isTraceActive && _logger.isDebugEnabled())
								_logger.debug("In put of " + name + ", the value being assigned was converted to " + JSONUtilities.writeJSON(primitive.getValue()));
							
							getInfoTable().getRow(0).put(fieldDefinition.getName(), primitive);
						}
					} else {
						if (isTraceActive && _logger.isDebugEnabled())
							_logger.debug("In put, trying to convert the value of " + name);
						
						// Non-JSON fields use the same unwrap, DSLConverter and ConvertToPrimitive
						// chain, keyed on the field's declared base type, so the stored primitive
						// always matches the field definition.
						Object o = Context.jsToJava(value, ScriptRuntime.ObjectClass);
						o = DSLConverter.convert(o,  start);

						IPrimitiveType primitive = BaseTypes.ConvertToPrimitive(o, baseType);

						if (isTraceActive && _logger.isDebugEnabled())
							_logger.debug("In put, the value is being assigned from an InfoTable to an InfoTable");
						
						getInfoTable().getRow(0).put(fieldDefinition.getName(), primitive);
					}
				}
			}
			catch (Exception e)
			{
				throw Context.throwAsScriptRuntimeEx(e);
			}
		}
		else
		{
			throw Context.throwAsScriptRuntimeEx(new Exception("Invalid Field Name: " + name));
		}
	}

	@Override
	public void put(int index, Scriptable start, Object value) 
	{
		boolean isTraceActive = ThreadLocalContext.isTraceActive();
		if (isTraceActive && _logger.isDebugEnabled())
			_logger.debug("Putting row " + index + " to table with a value of " + value);
		
		try
		{
			// The script value is unwrapped and cast to ValueCollection, so anything other than a
			// row fails the cast; set replaces an existing row and does not append, so the index
			// must already lie within the row list.
			getInfoTable().getRows().set(index, (ValueCollection)Context.jsToJava(value, ScriptRuntime.ObjectClass));
		}
		catch(RuntimeException e)
		{
			Context.throwAsScriptRuntimeEx(e);
		}			
	}
	
	@Override
	public String getClassName()
	{
		return "BrilabexInfoTableObject";
	}

	@Override
	public Object[] getIds()
	{
		// No ids are reported, so a for-in loop over the table enumerates nothing even though rows
		// and fields can be read.
		return new Object[0];
	}
	
	@Override
	public String toString()
	{
		// Delegates to the InfoTable's own string form.
		return javaObject.toString();
	}
}
