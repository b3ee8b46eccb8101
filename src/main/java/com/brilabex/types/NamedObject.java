/*
 * Holds a name and description for subclasses, accessed through the interface methods, and exports
 * both as a value collection of string primitives.
 */
package com.brilabex.types;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.Serializable;

public abstract class NamedObject implements INamedObject, Serializable {

	protected String _name;
	protected String _description;
	
	/**
	 * Both fields start as empty strings rather than null; the two-argument constructor stores
	 * whatever it is given.
	 */
	public NamedObject() {
		_name = "";
		_description = "";
	}
	
	public NamedObject(String name, String description) {
		this._name = name;
		this._description = description;
	}
	
	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setName(String value) {
		this._name = value;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public void setDescription(String value) {
		this._description = value;
	}

	
	/**
	 * Reads through the getters, so subclass overrides decide the exported values.
	 */
	public ValueCollection toValueCollection() {
		ValueCollection values = new ValueCollection();
		
		values.put("name", new StringPrimitive(getName()));
		values.put("description", new StringPrimitive(getDescription()));
		
		return values;
	}
}
