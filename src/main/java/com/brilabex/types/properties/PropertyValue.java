/*
 * Holds a name together with a VTQ and flattens them into a ValueCollection keyed name, value,
 * time and quality. Built from a Property, it stores a clone, so later setters on that property
 * leave it unchanged; the name-and-VTQ constructor keeps the caller's VTQ reference.
 */
package com.brilabex.types.properties;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

/**
 * A named VTQ value of a property
 */
public class PropertyValue {

	String _name;
	VTQ _vtq;
	
	public PropertyValue(String name,VTQ vtq) {
		_name = name;
		_vtq = vtq;
	}
	
	public PropertyValue(Property property) {
		// Reads the name from the definition, so the property must have its definition set.
		_name = property.getPropertyDefinition().getName();
		_vtq = property.clone();
	}
	
	public VTQ getVTQ() {
		return _vtq;
	}
	
	public String getName() {
		return _name;
	}
	
	public ValueCollection toValueCollection() {
		ValueCollection values = new ValueCollection();
		values.put("name",new StringPrimitive(_name));
		values.put(VTQ.VALUE,new VariantPrimitive(getVTQ().getValue()));
		values.put(VTQ.TIME,new DatetimePrimitive(getVTQ().getTime()));
		values.put(VTQ.QUALITY,new StringPrimitive(getVTQ().getQuality().name()));
		return values;
	}
}
