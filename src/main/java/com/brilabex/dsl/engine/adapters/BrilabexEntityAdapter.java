/*
 * Wraps a platform entity as a Rhino object, so that scripts can read its services, events and
 * properties by name and assign its properties by name. A lookup in get checks for a service
 * first, then an event, then a property. It returns a callable wrapper or the wrapped property
 * value, and NOT_FOUND when no name matches. Writes in put accept only existing properties and
 * convert the script value to the property's base type, with special paths for infotables and for
 * JSON or QUERY targets. Failures are rethrown as script runtime errors, and debug tracing runs
 * only when the thread's trace flag is set and debug logging is enabled.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.dsl.engine.DSLProcessor;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;

/**
 * <PRE>
 * <CODE>BrilabexEntityAdapter</CODE> Wraps a BrilaBex entity for access in JavaScript.
 * Provides access to BrilaBex entity services and properties.
 * </PRE>
 */
public class BrilabexEntityAdapter extends NativeJavaObject {
	private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLProcessor.class);
	
	private static String ALERTS_COLLECTION = "Alerts";
	
	/**
	 * Names handed to for-in; when null, getIds reports none.
	 */
	protected Object[] _ids = null;
	
	public BrilabexEntityAdapter(Scriptable scope, Object javaObject, Class staticType) {
		super(scope,javaObject,staticType);
	}
	
	/**
	 * A no-op, so a script's delete on an entity member leaves the entity unchanged.
	 */
	@Override
	public void delete(String name) {
	 // Do Nothing
	 }

	public INamedObject getEntity() {
		return (INamedObject) javaObject;
	}

	/**
	 * The provider accessors cast without checking; get and put call each one only after the
	 * matching is...Provider test.
	 */
	public IPropertyProvider getPropertyProvider() {
		return (IPropertyProvider) javaObject;
	}

	public IServiceProvider getServiceProvider() {
		return (IServiceProvider) javaObject;
	}
	
	public IEventProvider getEventProvider() {
		return (IEventProvider) javaObject;
	}

	public boolean isPropertyProvider() {
		return (javaObject instanceof IPropertyProvider);
	}

	public boolean isServiceProvider() {
		return (javaObject instanceof IServiceProvider);
	}
	
	public boolean isEventProvider() {
		return (javaObject instanceof IEventProvider);
	}

	@Override
	public Object get(String entityname, Scriptable start) {
		Object value = Scriptable.NOT_FOUND;
		// Read once per call, so all trace messages of one lookup follow the same flag.
		boolean isTraceActive = ThreadLocalContext.isTraceActive();
		
		
		if(isTraceActive && _logger.isDebugEnabled()) {
			_logger.debug("Getting " + entityname + " from entity " + getEntity().getName());
		}

		try {		
			//Do we want to be looking for queries, configuration tables, or anything like that as properties?
			//essentially an array that is queried based on requirements
			if(entityname.equals(ALERTS_COLLECTION)) {

			}

			//Check first for services that have the same name as this
			ServiceDefinition def = null;
			// Services win over events and properties: a name defined both as a service and as a
			// property returns the function, never the property value.
			if(isServiceProvider()) {

				def = getServiceProvider().getInstanceServiceDefinition(entityname);
				if( def != null ) {
					if(isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("Found a service " + entityname + " in entity " + getEntity().getName());
					}

					// Returns a callable bound to the provider and the name; the service itself is
					// not run here.
					return new VirtualFunction(getServiceProvider(), entityname);
				}
			}			

			//Check next for events that have the same name as this
			EventDefinition eventdef = null;
			if(isEventProvider()) {

				eventdef = getEventProvider().getInstanceEventDefinition(entityname);
				if( eventdef != null ) {
					if(isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("Found an event " + entityname + " in entity " + getEntity().getName());
					}

					return new VirtualEventFunction(getEventProvider(), entityname);
				}
			}

			//Check (if a Properties Provider) for a property that has the given name
			if(isPropertyProvider() && getPropertyProvider().hasProperty(entityname)) {

				if(isTraceActive && _logger.isDebugEnabled()) {
					_logger.debug("Found a property " + entityname + " in entity " + getEntity().getName());
				}

				//get value from entity and convert to JavaScript value			 
				IPrimitiveType dv = getPropertyProvider().getPropertyValue(entityname);

				// A property whose value is null falls through, so the lookup ends in NOT_FOUND
				// and the script sees the property as absent.
				if( dv != null ) {
					if(isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("The value for property " + entityname + " in entity " + getEntity().getName() + " was " + dv.getStringValue());
					}

					value = dv.getValue();
					Context cx = Context.getCurrentContext();
					// The raw Java value goes through the current context's wrap factory, with
					// this adapter as scope, so that factory decides the value's script form.
					return cx.getWrapFactory().wrap(cx, this, value, null);
				}
			}

			//If a value was found, return it
			if(value != Scriptable.NOT_FOUND) {

				if(isTraceActive && _logger.isDebugEnabled()) {
					_logger.debug("Getting " + entityname + " in entity " + getEntity().getName() + " was unsuccessful - the name was not found");
				}

				return value;
			}
		}
		catch(Exception e) {
			// throwAsScriptRuntimeEx always throws, so a failure never reaches the NOT_FOUND
			// return below.
			Context.throwAsScriptRuntimeEx(e);
		}

		// Reached when no service, event or non-null property matches; the Java members of the
		// wrapped object are not looked up.
		return Scriptable.NOT_FOUND;
	}

	@Override
	public String getClassName() {
		return "BrilabexThingObject";
	}

	@Override
	public Object[] getIds() {
		// With _ids unset, for-in over an entity lists no names.
		return (_ids != null) ? _ids : new Object[0];
	}

	@Override
	public boolean has(String entitytype, Scriptable start) {		
		// Answers from NativeJavaObject's lookup of the wrapped class's Java members, not from the
		// service, event and property checks that get uses.
		return super.has(entitytype, start);
	}

	
	@Override
	public void put(String property, Scriptable start, Object value) {
		// Writes to a wrapped object that is not a property provider are ignored without error.
		if(isPropertyProvider()) {
			
			try {
				// Only existing properties can be written; an unknown name raises an exception
				// that reaches the script through the catch below.
				if(!getPropertyProvider().hasProperty(property)) 				
					throw new Exception("Property : [" + property + "] not found on " + getPropertyProvider().getName());
				
				boolean isTraceActive = ThreadLocalContext.isTraceActive();
						
				if(isTraceActive && _logger.isDebugEnabled()) {
					_logger.debug("Putting " + property + " on entity " + getEntity().getName());
				}

				//Create and set via base types translation there
				if(value instanceof InfoTable) {
						
					if(isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("In put " + property + " on entity " + getEntity().getName() + ", the value was an infotable");
					}
	
					InfoTable tableValue = (InfoTable)value;
					// An infotable assigned to an INFOTABLE property is stored whole.
					if(getPropertyProvider().getPropertyType(property) == BaseTypes.INFOTABLE) {

						if(isTraceActive && _logger.isDebugEnabled()) {
							_logger.debug("In put " + property + " on entity " + getEntity().getName() + ", the destination was also an infotable");
						}
						
						getPropertyProvider().setPropertyValue(property, new InfoTablePrimitive(tableValue));
					} else { 
						//otherwise, if the table has any rows
						if(tableValue.getRowCount() > 0) {
							//now get the fields from the datashape
							ArrayList<String> fields = tableValue.getDataShape().getFields().getNames();
							// For any other destination type, only the first field of the first
							// row is used. For example, a one-row table with count = 5 written to
							// a NUMBER property stores 5. A table with no rows or no fields leaves
							// the property unchanged and only logs.
							if(fields.size() > 0) {
								//get the first row
								Object infoValue = tableValue.getRow(0).getValue(fields.get(0));
								//Convert it to anything we may need to translate like NativeObject and NativeArray
								infoValue = DSLConverter.convert(infoValue, start);
								IPrimitiveType newValue = BaseTypes.ConvertToPrimitive(infoValue, getPropertyProvider().getPropertyType(property));							

								if(isTraceActive && _logger.isDebugEnabled()) {
									_logger.debug("In put " + property + " on entity " + getEntity().getName() + ", the converted value was " + newValue.getStringValue());
								}

								getPropertyProvider().setPropertyValue(property, newValue);
							}
							else {
								if(isTraceActive && _logger.isDebugEnabled()) {
									_logger.debug("In put " + property + " on entity " + getEntity().getName() + ", the value infotable had no fields");
								}
							}
						}
						else {
							if(isTraceActive && _logger.isDebugEnabled()) {
								_logger.debug("In put " + property + " on entity " + getEntity().getName() + ", the value infotable had no rows");
							}
						}
					}
				}
				else {
					// The target's declared base type drives every conversion below, so the stored
					// primitive matches the property's type.
					BaseTypes basetype = getPropertyProvider().getPropertyType(property);
					if(isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("In put " + property + " on entity " + getEntity().getName() + ", the field type was " + basetype.name());
					}


					// For JSON and QUERY targets, script objects and arrays are converted
					// structurally; any other value takes the generic conversion.
					if(basetype == BaseTypes.JSON || basetype == BaseTypes.QUERY) {						
						//If we were given a Native Object we need to convert it to a JSONObject
						if(value instanceof NativeObject) {
							JSONObject translation = JSONUtilities.NativeObjectToJSON((NativeObject)value, start);
	
							if(isTraceActive && _logger.isDebugEnabled()) {
								_logger.debug("In put " + property + " on entity " + getEntity().getName() + ", the JSONObject value was " + JSONUtilities.writeJSON(translation));
							}
							
							getPropertyProvider().setPropertyValue(property, new JSONPrimitive(translation));
						}	
						else if(value instanceof NativeArray) {
							getPropertyProvider().setPropertyValue(property, new JSONPrimitive(JSONUtilities.wrapJSONArray(JSONUtilities.NativeArrayToJSON((NativeArray)value, start))));
						}
						else {
							// The value is unwrapped to Java before DSLConverter runs, which is
							// the reverse of the order in the non-JSON branch below.
							Object infoValue = Context.jsToJava(value, ScriptRuntime.ObjectClass);
							 
							//Convert it to anything we may need to translate
							infoValue = DSLConverter.convert(infoValue, start);
	
							IPrimitiveType newValue = BaseTypes.ConvertToPrimitive(infoValue, basetype);														 							 							

							if(isTraceActive && _logger.isDebugEnabled()) {
								_logger.debug("In put " + property + " on entity " + getEntity().getName() + ", the converted value was " + newValue.getStringValue());
							}

							getPropertyProvider().setPropertyValue(property, newValue);		
						}
					}
					else {
						//Convert it to anything we may need to translate
						value = DSLConverter.convert(value, start);

						//Then convert to a java type
						IPrimitiveType newValue = BaseTypes.ConvertToPrimitive(Context.jsToJava(value, ScriptRuntime.ObjectClass), basetype);														 							 							

						if(isTraceActive && _logger.isDebugEnabled()) {
							_logger.debug("In put " + property + " on entity " + getEntity().getName() + ", the converted value was " + newValue.getStringValue());
						}

						getPropertyProvider().setPropertyValue(property, newValue);							
					}
				}
			}
			catch(Exception e) {
				// Conversion or setter failures become a script runtime error, so the script's
				// assignment fails visibly instead of being dropped.
				Context.throwAsScriptRuntimeEx(e);
			}
		}
	}	
	
	@Override
	public String toString() {
		// Delegates to the wrapped Java object's toString.
		return javaObject.toString();
	}
}
