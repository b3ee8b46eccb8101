package com.brilabex.types.properties;

import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;

import org.joda.time.DateTime;

/**
 * Defines the Property type.  A property is a VTQ bound to a property definition
 */
public class Property extends VTQ {
	
	/**
	 * Definition of the property
	 */
	protected PropertyDefinition _propertyDefinition;
    
	/**
	 * Default constructor
	 */
	public Property() {
	}
	
	/**
	 * @param propertyDefinition the definition of the property
	 */
	public Property(PropertyDefinition propertyDefinition) {
		// The value starts at the definition's base type default. A null definition throws before
		// the field is set.
		super(propertyDefinition.getBaseType());
		_propertyDefinition = propertyDefinition;
	}
	
	/**
	 * A constructor that just provides a base type
	 * @param baseType
	 */
	public Property(BaseTypes baseType) {
		super(baseType);
	}
	
	public Property(IPrimitiveType value, DateTime time, QualityStatus quality) {
		super(value,time,quality);
	}
	
	public Property(IPrimitiveType value) {
		// Gives the same state as the value-only VTQ constructor: the current time and GOOD.
		super(value, new DateTime(), QualityStatus.GOOD);
	}

	/**
	 * Gets the definition of the property
	 * @return the property definition
	 */
	public PropertyDefinition getPropertyDefinition() {
		return _propertyDefinition;
	}
	
	/**
	 * Sets the definition of the property
	 * @param propertyDefinition the property definition
	 */
	public void setPropertyDefinition(PropertyDefinition propertyDefinition) {
		_propertyDefinition = propertyDefinition;
	}
	
	public boolean isFolded() {
		// An absent aspect counts as folded. A definition must be set, or this throws.
		return getPropertyDefinition().getAspects().getBooleanAspect("isFolded", true);
	}
	
	/**
	 * Writes the fields directly, bypassing the setters' null substitution, so a null time or
	 * quality is stored as given.
	 */
	public void initializeState(IPrimitiveType value, DateTime time, QualityStatus quality) {
		_value = value;
		_time = time;
		_quality = quality;
	}
}
