/*
 * Adds the owning thing's name to a PropertyValue; toValueCollection builds the parent's name,
 * value, time and quality entries, then adds a thingName entry.
 */
package com.brilabex.types.properties;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

/**
 * A property value that also carries the name of its thing
 */
public class ThingPropertyValue extends PropertyValue {

	String _thingName;
	
	public ThingPropertyValue(String thingName,String name,VTQ vtq) {
		super(name,vtq);
		_thingName = thingName;
	}
	
	public ThingPropertyValue(String thingName,Property property) {
		// The parent clones the property and reads its definition's name, so the definition must
		// be set before this call.
		super(property);	
		_thingName = thingName;
	}
	
	public String getThingName() {
		return _thingName;
	}
	
	@Override
	public ValueCollection toValueCollection() {
		ValueCollection values = super.toValueCollection();
		values.put("thingName",new StringPrimitive(_thingName));
		return values;
	}
}
