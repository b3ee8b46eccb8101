/*
 * Chooses the script-side wrapper that each Java value gets when Rhino wraps it through this
 * factory. Rows, tables, JSON objects and arrays, entities, maps, lists and VTQ structs get their
 * own adapters, XML values and Joda DateTime become native script XML and Date objects, and all
 * other values get a default NativeJavaObject. The adapters pass nested values back through the
 * context's wrap factory, so the same dispatch applies at every depth.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.XMLPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;
import org.w3c.dom.Document;

public class BrilabexWrapFactory extends WrapFactory 
{
	public BrilabexWrapFactory()
	{
		// With primitive wrapping off, Strings, Numbers and Booleans reach scripts as script
		// primitives rather than wrapped Java objects.
		setJavaPrimitiveWrap(false);
	}
	
	@Override
	public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class staticType)
	{
		// The tests run in order and the first match wins, so ValueCollection and InfoTable are
		// chosen before the general Map and List checks.
		if(javaObject instanceof ValueCollection)
			return new BrilabexValueCollectionAdapter(scope, javaObject, staticType);
		else if(javaObject instanceof InfoTable)
			return new BrilabexInfoTableAdapter(scope, javaObject, staticType);
		else if(javaObject instanceof JSONObject)
			return new BrilabexJSONObjectAdapter(scope, javaObject, staticType);
		else if(javaObject instanceof JSONArray)
			return new BrilabexJSONArrayAdapter(scope, javaObject, staticType);
		else if(javaObject instanceof RootEntity)
		{
			// An entity without an ID gets only the default Java wrapper rather than the entity
			// adapter.
			if(((RootEntity)javaObject).getID() != null)
			{
				return new BrilabexEntityAdapter(scope, javaObject, staticType);
			}
			else
			{
				return new NativeJavaObject(scope, javaObject, staticType);
			}
		}
		else if(javaObject instanceof RootEntityCollection)
			return new BrilabexEntityCollectionAdapter(scope, javaObject, staticType);
		else if(javaObject instanceof Map)
			return new MapAdapter(scope, javaObject, staticType);
		else if(javaObject instanceof List)
			return new ListAdapter(scope, javaObject, staticType);
		else if(javaObject instanceof VTQ)
			return new VTQAdapter(scope, javaObject, staticType);
		else if(javaObject instanceof XMLPrimitive)
		{
			// The XML primitive's value is passed to the script XML constructor, so scripts
			// receive a native XML object and not the Java wrapper.
			Object[] args = {((XMLPrimitive)javaObject).getValue()};
			return cx.newObject(scope, "XML", args);
		}
		else if(javaObject instanceof Document)
		{
			Object[] args = {javaObject};
			return cx.newObject(scope, "XML", args);
		}
		else if(javaObject instanceof DateTime)
		{
			// The DateTime's epoch milliseconds build a script Date; for example, 0 ms gives the
			// Date at the Unix epoch.
			Object[] args = {new Long(((DateTime)javaObject).getMillis())};
			return cx.newObject(scope, "Date", args);
		}
		
		return new NativeJavaObject(scope, javaObject, staticType);
	}	
}
