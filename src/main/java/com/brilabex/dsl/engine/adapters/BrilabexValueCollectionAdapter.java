/*
 * Gives scripts a ValueCollection row as an object whose property names are the row's keys. Reads
 * unwrap the stored primitive and wrap its value through the wrap factory, falling back to the
 * Java members when the key is absent or holds null. Writes keep the base type of an existing
 * entry, and for a new key pick a base type from the Java class of the converted value. getIds
 * lists the keys, so a for-in loop enumerates the row's columns.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.XMLPrimitive;

import java.util.Date;

import org.joda.time.DateTime;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.xmlimpl.XMLLibImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class BrilabexValueCollectionAdapter extends NativeJavaObject
{
	public BrilabexValueCollectionAdapter(Scriptable scope, Object javaObject, Class staticType)
	{
		super(scope, javaObject, staticType);
	}

	private ValueCollection getMap()
	{
		return (ValueCollection)javaObject;
	}

	@Override
	public void delete(String name)
	{
		try
		{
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
		IPrimitiveType primitive = getMap().get(name);
		if(primitive != null)
		{
			Object value = primitive.getValue();
			if(value != null)
			{
				Context cx = Context.getCurrentContext();
				return cx.getWrapFactory().wrap(cx, this, value, null);
			}
		}
		
		// An absent key or a null value falls through to the Java members of the ValueCollection.
		return super.get(name, start);
	}
	
	@Override
	public String getClassName()
	{
		return "BrilabexRowObject";
	}

	@Override
	public Object[] getIds()
	{
		return getMap().keySet().toArray();
	}
	
	@Override
	public boolean has(String name, Scriptable start)
	{
		// A key counts as present even when its primitive holds null, although get then falls back
		// to Java members.
		return getMap().containsKey(name) || super.has(name, start);
	}

	@Override
	public void put(String name, Scriptable start, Object value)
	{
		try 
		{
			//in case we are trying to grab a script object we need to convert
			Object oValue = Context.jsToJava(value, ScriptRuntime.ObjectClass);
			oValue = DSLConverter.convert(oValue,  start);
			
			//get existing value
			IPrimitiveType existingValue = getMap().get(name);
			// An existing column keeps its base type: writing the string "5" to a NUMBER entry is
			// passed to ConvertToPrimitive with NUMBER rather than turning the column into a
			// STRING.
			if(existingValue != null)
			{
				//set
				getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, existingValue.getBaseType()) );
			}
			else
			{
				//if boolean then must be bool
				if( oValue instanceof Boolean )
				{
					getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, BaseTypes.BOOLEAN) );
				}
				else if(oValue instanceof Number)
				{
					getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, BaseTypes.NUMBER) );
				}
				else if(oValue instanceof Integer)
				{
					getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, BaseTypes.INTEGER) );
				}
				else if( (oValue != null && oValue.getClass().getName().endsWith("NativeDate")) || oValue instanceof DateTime || oValue instanceof Date)
				{
					getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, BaseTypes.DATETIME) );
				}
				else if( oValue != null && oValue.getClass().getName().endsWith("XML"))
				{
					Node node = XMLLibImpl.toDomNode(oValue);
					Document doc = XMLUtilities.createDocument();
					doc.appendChild(doc.importNode(node, true));
					getMap().put(name, new XMLPrimitive(doc) );
				}
				else if( oValue instanceof Document)
				{
					getMap().put(name, new XMLPrimitive((Document)oValue) );
				}
				else if( oValue instanceof Node)
				{
					// A bare Node is deep-imported into a new Document because DOM does not allow
					// appending a node owned by a different document.
					Document doc = XMLUtilities.createDocument();
					doc.appendChild(doc.importNode((Node)oValue, true));
					getMap().put(name, new XMLPrimitive(doc) );
				}				
				else
				{
					//Just to string
					getMap().put(name, BaseTypes.ConvertToPrimitive(oValue, BaseTypes.STRING) );
				}
			}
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
