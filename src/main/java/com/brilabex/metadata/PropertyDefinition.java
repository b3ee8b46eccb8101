/*
 * Describes one property: a typed field definition plus a category, a source name and relationship
 * type, a local-only flag, and settings read from its aspect collection. The static fromXML and
 * fromJSON readers set the name and category first, then the base type and ordinal, and read the
 * aspects last because the aspect reader is passed the base type. toXML and toJSON write the same
 * pieces back. createInfoTable gives the column layout that toValueCollection fills for one row.
 */
package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;

public class PropertyDefinition extends FieldDefinition implements ICategorizedObject,  Cloneable {

    /**
     * Source name and type default to an empty string and Unknown rather than null.
     * toValueCollection calls name() on the source type, so setting it to null would fail there.
     */
    protected String _sourceName = "";
    protected BrilabexRelationshipTypes _sourceType = BrilabexRelationshipTypes.Unknown;
    protected String _category = "";
    protected Boolean _isLocalOnly = false;

    public PropertyDefinition() { }
    public PropertyDefinition(String name, String description) {
        super(name, description);
    }
    public PropertyDefinition(String name, String description, BaseTypes type) {
        super(name, description, type);
    }

    @Override
    public String getCategory() { return this._category; }
    @Override
    public void setCategory(String category) { this._category = category; }

    /**
     * Persistence, built-in and read-only are not stored in fields. Each call looks up the boolean
     * aspect under its key in the inherited aspect collection.
     */
    public Boolean isPersistent() {
        return getAspects().getBooleanAspect("isPersistent");
    }
    public Boolean isBuiltIn() {
        return getAspects().getBooleanAspect("isBuiltIn");
    }
    public Boolean isReadOnly() {
        return getAspects().getBooleanAspect("isReadOnly");
    }
    public Integer getCacheTime() {
        return getAspects().getIntegerAspect("cacheTime");
    }
    /**
     * Maps the dataChangeType aspect string to the enum by exact constant name. A missing aspect
     * (valueOf on null throws) or an unknown name falls back to VALUE instead of failing.
     */
    public DataChangeType getDataChangeType() {
        String stringType = getAspects().getStringAspect("dataChangeType");
        try {
            return DataChangeType.valueOf(stringType);
        } catch(Exception eParse) {
            return DataChangeType.VALUE;
        }
    }
    /**
     * A missing threshold aspect reads as 0.0, so the result is never null.
     */
    public Double getDataChangeThreshold() {
        Double threshold = getAspects().getDoubleAspect("dataChangeThreshold");
        if( threshold == null)
            threshold = new Double(0.0f);
        return threshold;
    }

    public String getExpression() {
        return getAspects().getStringAspect("expression");
    }

    @Override
    public PropertyDefinition clone() {
        // Builds a new instance from the name and description, then sets the base type, the aspect
        // collection's clone, the category and the local-only flag.
        PropertyDefinition pd = new PropertyDefinition(this.getName(), this.getDescription());
        pd.setBaseType(this.getBaseType());
        pd.setAspects(this._aspects.clone());
        pd.setCategory(this.getCategory());
        pd.setLocalOnly(this.isLocalOnly());
        return pd;
    }

    public BrilabexRelationshipTypes getSourceType() { return _sourceType; }
    public void setSourceType(BrilabexRelationshipTypes value) { _sourceType = value; }
    public String getSourceName() { return _sourceName; }
    public void setSourceName(String value) { _sourceName = value; }

    public Boolean isLocalOnly() { return _isLocalOnly; }
    public void setLocalOnly(Boolean value) { _isLocalOnly = value; }


    // XML SERIALIZATION
    public static PropertyDefinition fromXML(org.w3c.dom.Element element)  throws Exception {
        PropertyDefinition propertyDefinition = new PropertyDefinition();

        // read the name and category
        SerializationUtilities.readNameFromXML(element, propertyDefinition);
        SerializationUtilities.readCategoryFromXML(element, propertyDefinition);

        //get the base type
        String sBaseType = element.getAttribute("baseType");
        try {
            // BaseTypes.valueOf needs an exact constant name. An empty or unknown baseType
            // attribute is rethrown as an Exception naming the property and the bad value.
            propertyDefinition.setBaseType(BaseTypes.valueOf(sBaseType));
        } catch(Exception ex) {
            throw new Exception("Invalid Base Type for parameter " + propertyDefinition.getName() + " [" + sBaseType + "]");
        }

        //get the ordinal
        String sOrdinal = element.getAttribute("ordinal");
        try {
            // The ordinal is parsed as a double and truncated, so "3.0" and "3.9" both give 3. An
            // empty or non-numeric attribute is caught and the ordinal becomes 0.
            propertyDefinition.setOrdinal((new Double(Double.parseDouble(sOrdinal)).intValue()));
        } catch(Exception ex) {
            propertyDefinition.setOrdinal(0);
        }


        SerializationUtilities.readAspectsFromXML(element, propertyDefinition, propertyDefinition.getBaseType());
        return propertyDefinition;
    }

    @Override
    public org.w3c.dom.Element toXML(org.w3c.dom.Document doc, String name) throws Exception {
        org.w3c.dom.Element element = doc.createElement(name);
        SerializationUtilities.writeNameToXML(element, this);
        SerializationUtilities.writeCategoryToXML(element, this);
        SerializationUtilities.writeAspectsToXML(element, this);
        element.setAttribute("baseType", this.getBaseType().name());
        element.setAttribute("ordinal", Integer.toString(this.getOrdinal()));
        return element;
    }



	// JSON SERIALIZATION
    public static PropertyDefinition fromJSON(JSONObject jsonObject)  throws Exception {
        PropertyDefinition propertyDefinition = new PropertyDefinition();

        // read the name and category
        SerializationUtilities.readNameFromJSON(jsonObject, propertyDefinition);
        SerializationUtilities.readCategoryFromJSON(jsonObject, propertyDefinition);
        //Ordinal
        try {
            // optInt already returns 0 when ordinal is absent or not numeric; the catch sets the
            // same default.
            propertyDefinition.setOrdinal(jsonObject.optInt("ordinal", 0));
        } catch(Exception ex) {
            propertyDefinition.setOrdinal(0);
        }


        //get the base type
        String sBaseType = jsonObject.getString("baseType");
        // The getString call just above throws the JSON library's exception when baseType is
        // missing, before this try. Only a present but unknown name gets the message built here.
        try {
            propertyDefinition.setBaseType(BaseTypes.valueOf(sBaseType));
        } catch(Exception ex) {
            throw new Exception("Invalid Base Type for parameter " + propertyDefinition.getName() + " [" + sBaseType + "]");
        }

        SerializationUtilities.readAspectsFromJSON(jsonObject, propertyDefinition, propertyDefinition.getBaseType());
        return propertyDefinition;
    }

    @Override
    public JSONObject toJSON() throws Exception {
        // Produces the keys fromJSON reads, with baseType as the enum constant name and ordinal as
        // an int.
        JSONObject jsonObject = JSONUtilities.createJSON();

        // write the name, category and aspects
        SerializationUtilities.writeNameToJSON(jsonObject, this);
        SerializationUtilities.writeCategoryToJSON(jsonObject, this);
        SerializationUtilities.writeAspectsToJSON(jsonObject, this);

        //Base Type
        jsonObject.put("baseType", this.getBaseType().name());

        //Ordinal
        jsonObject.put("ordinal", this.getOrdinal());

        return jsonObject;
    }


    public static InfoTable createInfoTable() {
        // Defines ten columns for one property row. toValueCollection puts eight of these keys
        // itself and starts from the inherited collection.
        InfoTable it = new InfoTable();
        it.addField(new FieldDefinition("name", BaseTypes.STRING));
        it.addField(new FieldDefinition("description", BaseTypes.STRING));
        it.addField(new FieldDefinition("aspects", BaseTypes.INFOTABLE));
        it.addField(new FieldDefinition("sourceName", BaseTypes.STRING));
        it.addField(new FieldDefinition("sourceType", BaseTypes.STRING));
        it.addField(new FieldDefinition("category", BaseTypes.STRING));
        it.addField(new FieldDefinition("baseType", BaseTypes.BASETYPENAME));
        it.addField(new FieldDefinition("ordinal", BaseTypes.INTEGER));
        it.addField(new FieldDefinition("isPersistent", BaseTypes.BOOLEAN));
        it.addField(new FieldDefinition("isReadOnly", BaseTypes.BOOLEAN));
        return it;
    }

    @Override
    public ValueCollection toValueCollection() {
        // Adds entries to the FieldDefinition values: the aspects as a nested InfoTable, the enums
        // as their constant names, and the persistent and read-only flags taken from the aspect
        // lookups.
        ValueCollection values = super.toValueCollection();
        values.put("aspects", new InfoTablePrimitive(getAspects().toInfoTable()));

        values.put("sourceName", new StringPrimitive(getSourceName()));
        values.put("sourceType", new StringPrimitive(getSourceType().name()));
        values.put("category", new StringPrimitive(getCategory()));
        values.put("baseType", new StringPrimitive(getBaseType().name()));
        values.put("ordinal", new IntegerPrimitive(getOrdinal()));
        values.put("isPersistent", new BooleanPrimitive(isPersistent()));
        values.put("isReadOnly", new BooleanPrimitive(isReadOnly()));
        return values;
    }

}
