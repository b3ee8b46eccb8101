/*
 * Describes one field of a data shape: name and description from NamedObject, a base type, an
 * ordinal, an aspect collection and an optional local data shape. Most flags (hidden, required,
 * nullable, deleted, stream or data-table entry) are looked up by key in the aspects, and several
 * of them count only for INFOTABLE fields. XML and JSON carry the name, baseType, ordinal and
 * aspects; the local data shape is copied by clone but is not written by either serializer.
 */
package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Represents a field in a data shape
 */
public class FieldDefinition extends NamedObject implements IAspectContainer, Cloneable {
	// Properties
	protected BaseTypes _baseType = BaseTypes.STRING;
	/**
	 * Replaced rather than copied by setAspects and by the constructors that take aspects, so the
	 * caller's collection is shared.
	 */
	protected AspectCollection _aspects = new AspectCollection();
	/**
	 * Stored as int but exposed through Integer accessors, so setOrdinal(null) throws
	 * NullPointerException on unboxing.
	 */
	protected int _ordinal = 0;
	/**
	 * A nested shape that counts for hasDataShape when no "dataShape" aspect names a shape; clone
	 * deep-copies it.
	 */
	protected DataShapeDefinition _localDataShape = null;

	public FieldDefinition() {
	}
	
	public FieldDefinition(String name, String description) {
		super(name, description);
	}

	public FieldDefinition(String name, String description, BaseTypes baseType) {
		super(name, description);
		this._baseType = baseType;
	}

	/**
	 * Sets the inherited fields directly and uses the name as the description.
	 */
	public FieldDefinition(String name, BaseTypes baseType, AspectCollection aspects) {
		this._name = name;
		this._description = name;
		this._baseType = baseType;
		this._aspects = aspects;
	}

	public FieldDefinition(String name, String description, BaseTypes baseType, AspectCollection aspects) {
		this._name = name;
		this._description = description;
		this._baseType = baseType;
		this._aspects = aspects;
	}
	
    /**
     * Description defaults to the name; aspects stay the initial empty collection.
     */
    public FieldDefinition(String name, BaseTypes baseType) {
    	_name = name;
    	_description = name;
    	_baseType = baseType;
    	
	}
	public BaseTypes getBaseType() { return this._baseType; }
	public void setBaseType(BaseTypes value) { this._baseType = value; }
	
	public Integer getOrdinal() { return this._ordinal; }
	public void setOrdinal(Integer value) { this._ordinal = value; }

	// Shortcuts for reading standard aspects
	public Boolean isHidden() { return this.getAspects().getBooleanAspect("isHidden"); }
	/**
	 * These return the boxed aspect value as given, without a default for a missing aspect.
	 */
	public Boolean isRequired() { return this.getAspects().getBooleanAspect("isRequired"); }
	public Boolean isEntityDataShape() { return this.getAspects().getBooleanAspect("isEntityDataShape"); }
	
	public boolean isPrimaryKey() {
		return this.getAspects().getBooleanAspect("isPrimaryKey");
	}
	
	/**
	 * Null when no "defaultValue" aspect exists; hasDefaultValue uses the same lookup.
	 */
	public IPrimitiveType getDefaultValue() {
		return _aspects.get("defaultValue");
	}

	public boolean hasDefaultValue() {
		return (_aspects.get("defaultValue") != null);
	}
	
	public void setAspects(AspectCollection value) {
		this._aspects = value;
	}

	public AspectCollection getAspects() {
		return this._aspects;
	}
	
	public DataShapeDefinition getLocalDataShape() { return this._localDataShape; }
	public void setLocalDataShape(DataShapeDefinition value) { this._localDataShape = value; }
	
	/**
	 * Two checks: the key sets must be equal, and only then are the values compared through
	 * AspectCollection.matches. For example, {isHidden, isRequired} against {isHidden} fails at
	 * the key check, so matches is never called.
	 */
	public boolean aspectsMatch(AspectCollection aspects) {
		boolean match = false;
		Set<String> thisKeyset = this.getAspects().keySet();
		Set<String> otherKeyset = aspects.keySet();
		if(thisKeyset.equals(otherKeyset)) {
			if(this.getAspects().matches(aspects)) {
				match = true;
			}
		}
		return match;
	}
	
	/**
	 * The new INFOTABLE field names its shape through the "dataShape" aspect, which hasDataShape
	 * and getDataShapeName read.
	 */
	public static FieldDefinition createInfoTableFieldDefinition(String name, String description, String dataShape) {
		FieldDefinition field = new FieldDefinition(name, description, BaseTypes.INFOTABLE);
		field.getAspects().put("dataShape", new StringPrimitive(dataShape));
		return field;
	}
	
	/**
	 * Builds a new instance from the name and description, then copies the base type and ordinal,
	 * clones the aspects and deep-clones any local data shape. Changing the copy therefore leaves
	 * this field's aspects and nested shape untouched.
	 */
	public FieldDefinition clone() {
		FieldDefinition fd = new FieldDefinition(this.getName(), this.getDescription());
		fd.setBaseType(this.getBaseType());
		fd.setOrdinal(this.getOrdinal());
		fd.setAspects(_aspects.clone());
		
		if(this.getLocalDataShape() != null) {
			fd.setLocalDataShape(this.getLocalDataShape().clone());
		}
		return fd;
	}

	/**
	 * Only INFOTABLE fields count; such a field is true if it has a "dataShape" aspect or a local
	 * data shape. A STRING field with a "dataShape" aspect still returns false.
	 */
	public boolean hasDataShape() {
		if (this.getBaseType() == BaseTypes.INFOTABLE) {
			String aspectDataShape = this.getAspects().getStringAspect("dataShape");
			if (aspectDataShape != null)
				return true;
			else if (this.getLocalDataShape() != null)
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * A missing aspect or a non-INFOTABLE base type gives false.
	 */
	public boolean isStreamEntry() {
		if (this.getBaseType() == BaseTypes.INFOTABLE) {
			Boolean isStreamEntry = this.getAspects().getBooleanAspect("isStreamEntry");
			return (isStreamEntry != null ? isStreamEntry : false);
		}
		else
			return false;
	}

	public boolean isNullable() {
		// A missing aspect counts as false; isDeleted does the same.
		Boolean isNullable = this.getAspects().getBooleanAspect("isNullable");
		return (isNullable != null ? isNullable : false);
	}

	public boolean isDeleted() {
		Boolean isDeleted = this.getAspects().getBooleanAspect("isDeleted");
		return (isDeleted != null ? isDeleted : false);
	}

	public void setDeleted(boolean value) {
		// Written into the current aspect collection, so clones made earlier do not see the
		// change.
		this.getAspects().put("isDeleted", new BooleanPrimitive(value));
	}

	/**
	 * Like isStreamEntry: INFOTABLE only, and a missing aspect means false.
	 */
	public boolean isDataTableEntry() {
		if (this.getBaseType() == BaseTypes.INFOTABLE) {
			Boolean isDataTableEntry = this.getAspects().getBooleanAspect("isDataTableEntry");
			return (isDataTableEntry != null ? isDataTableEntry : false);
		}
		else
			return false;
	}

	/**
	 * Returns null for any non-INFOTABLE field, even when a "dataShape" aspect is present.
	 */
	public String getDataShapeName() {
		if (this.getBaseType() == BaseTypes.INFOTABLE)
			return this.getAspects().getStringAspect("dataShape");
		else
			return null;
	}

	public static FieldDefinition fromXML(Element element)  throws Exception {
        FieldDefinition field = new FieldDefinition();
        
        SerializationUtilities.readNameFromXML(element, field);
        
        // A missing attribute reads as "", which valueOf rejects, so the error names the field and
        // shows the empty value.
        String sBaseType = element.getAttribute("baseType");
        try {
            field.setBaseType(BaseTypes.valueOf(sBaseType));
    	}
		catch(Exception eType) {
            throw new Exception("Invalid Base Type for field " + field.getName() + " [" + sBaseType + "]");
    	}

        // The ordinal is parsed as a double and truncated, so "3.0" gives 3 and "2.7" gives 2; a
        // missing or unparsable value falls back to 0.
        String sOrdinal = element.getAttribute("ordinal");
        try {
        	field.setOrdinal(new Double(Double.parseDouble(sOrdinal)).intValue());
    	}
		catch(Exception ex) {
        	field.setOrdinal(0);
    	}
        
        // Aspects are read last because the reader receives the base type parsed above.
        SerializationUtilities.readAspectsFromXML(element, field, field.getBaseType());
        
        return field;
	}
	
	public Element toXML(Document doc, String name) throws Exception {
        Element element = doc.createElement(name);
        
        SerializationUtilities.writeNameToXML(element, this);
        element.setAttribute("baseType", this.getBaseType().name());
        // Written as a plain integer string, which the double-parsing reader in fromXML accepts.
        element.setAttribute("ordinal",  Integer.toString(this.getOrdinal().intValue()));
        SerializationUtilities.writeAspectsToXML(element, this);

        return element;
	}

	/**
	 * XML Method for export purposes
	 */
	public Element toXMLExport(Document doc, String name) throws Exception {
		// Produces the same output as toXML.
		return this.toXML(doc, name);
	}

	/**
	 * JSON Method for export purposes
	 */
	public JSONObject toJSONExport() throws Exception {
		return this.toJSON();
	}

    /*
     * JSON Serialization
     */
    public static FieldDefinition fromJSON(Object object) throws Exception {
        // Non-JSONObject input fails this cast with ClassCastException.
        JSONObject jsonObject = (JSONObject)object;
        FieldDefinition field = new FieldDefinition();
        
        SerializationUtilities.readNameFromJSON(jsonObject, field);

        try {
        	// optInt yields 0 when "ordinal" is absent.
        	field.setOrdinal(jsonObject.optInt("ordinal", 0));
    	}
		catch(Exception ex) {
        	field.setOrdinal(0);
    	}
        
        // getString throws when "baseType" is missing, and that exception is not rewrapped because
        // this line is outside the try.
        String sBaseType = jsonObject.getString("baseType");
        try {
            field.setBaseType(BaseTypes.valueOf(sBaseType));
    	}
		catch(Exception ex) {
            throw new Exception("Invalid Base Type for field " + field.getName() + " [" + sBaseType + "]");
    	}

        // As in fromXML, aspects are read after the base type so that the type can be passed in.
        SerializationUtilities.readAspectsFromJSON(jsonObject, field, field.getBaseType());

        return field;
    }
    
    
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();
        
        SerializationUtilities.writeNameToJSON(jsonObject, this);
        jsonObject.put("baseType", this.getBaseType().name());
        jsonObject.put("ordinal", this.getOrdinal());
        SerializationUtilities.writeAspectsToJSON(jsonObject, this);

        return jsonObject;
    }
    
    /**
     * Extends the base values with the base type's enum name and the ordinal as a number.
     */
    public ValueCollection toValueCollection() {
        ValueCollection values = super.toValueCollection();
		values.put("baseType", new StringPrimitive(this.getBaseType().name()));
		values.put("ordinal", new NumberPrimitive(this.getOrdinal()));
        return values;
    }
}
