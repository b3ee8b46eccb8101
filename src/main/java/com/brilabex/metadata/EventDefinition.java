/*
 * Describes an event: a named object with a category, an optional data shape name, aspects, a
 * source name and type, and invocable, property-event and local-only flags. fromXML/toXML and
 * fromJSON/toJSON move the name, category, aspects and data shape name through
 * SerializationUtilities. For tabular listings, createInfoTable defines the columns and
 * toValueCollection produces one row under the same keys, so those two lists must stay in step.
 */
package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EventDefinition extends NamedObject implements ICategorizedObject, IAspectContainer {
    // Properties
    protected String _category = "";

    /**
     * Null until set. fromXML and fromJSON always set it, to an empty string when the source has
     * no data shape.
     */
    private String _dataShapeName = null;
    /**
     * These three flags are boxed, so the setters accept null and the is* getters can return it;
     * none of the serializers shown here reads or writes them.
     */
    protected Boolean _isInvocable = true;
    protected Boolean _isPropertyEvent = false;
    protected Boolean _isLocalOnly = false;
    protected AspectCollection _aspects = new AspectCollection();
    protected String _sourceName = "";
    /**
     * toValueCollection calls name() on this value, so it must not be set to null before a row is
     * built.
     */
    protected RelationshipTypes.BrilabexRelationshipTypes _sourceType = RelationshipTypes.BrilabexRelationshipTypes.Unknown;

	protected ServiceDefinition _serviceDefinition = null;

    // Constructors
    public EventDefinition() {
    }

    public EventDefinition(String name, String description) {
        super(name, description);
    }

    /*
     * Properties
     */
	public String getDataShapeName() { return this._dataShapeName; }

	public String getCategory() {
		return _category;
	}

	public void setCategory(String category) {
		this._category = category;
	}

    public void setDataShapeName(String value) { this._dataShapeName = value; }

    public RelationshipTypes.BrilabexRelationshipTypes getSourceType() { return this._sourceType; }
    public void setSourceType(RelationshipTypes.BrilabexRelationshipTypes value) { this._sourceType = value; }
    
    public String getSourceName() { return this._sourceName; }
    public void setSourceName(String value) { this._sourceName = value; }

    public void setAspects(AspectCollection value) { this._aspects = value; }
    public AspectCollection getAspects() { return this._aspects; }
    
    public Boolean isInvocable() { return this._isInvocable; }
    public void setInvocable(Boolean value) { this._isInvocable = value; }

    public Boolean isLocalOnly() { return this._isLocalOnly; }
    public void setLocalOnly(Boolean value) { this._isLocalOnly = value; }
    
    public Boolean isPropertyEvent() { return this._isPropertyEvent; }
    public void setPropertyEvent(Boolean value) { this._isPropertyEvent = value; }

    /**
     * Name, category and aspects are read first, then the dataShape attribute. DOM getAttribute
     * returns an empty string when the attribute is absent, so the data shape name becomes ""
     * rather than null. Source name, source type and the flags keep their defaults.
     */
    public static EventDefinition fromXML(Element element)  throws Exception {
        EventDefinition eventDefinition = new EventDefinition();
        
        SerializationUtilities.readNameFromXML(element, eventDefinition);
        SerializationUtilities.readCategoryFromXML(element, eventDefinition);
        SerializationUtilities.readAspectsFromXML(element, eventDefinition);
        
        String sDataShape = element.getAttribute("dataShape");
        eventDefinition.setDataShapeName(sDataShape);
		return eventDefinition;
	}
	
	public Element toXML(Document doc, String name) throws Exception {
        Element element = doc.createElement(name);
        
        SerializationUtilities.writeNameToXML(element, this);
        SerializationUtilities.writeCategoryToXML(element, this);
        SerializationUtilities.writeAspectsToXML(element, this);

        // An empty or null data shape name writes no attribute, which fromXML then reads back as
        // "".
        if(StringUtilities.isNonEmpty(getDataShapeName())) 
            element.setAttribute("dataShape", getDataShapeName());

		return element;
	}

    /*
     * JSON Serialization
     */
    public static EventDefinition fromJSON(Object object) throws Exception {
        // Any object other than a JSONObject fails this cast with ClassCastException.
        JSONObject jsonObject = (JSONObject)object;
        EventDefinition eventDefinition = new EventDefinition();
        
        SerializationUtilities.readNameFromJSON(jsonObject, eventDefinition);
        SerializationUtilities.readCategoryFromJSON(jsonObject, eventDefinition);
        // Aspects are read with BaseTypes.STRING passed as the type argument.
        SerializationUtilities.readAspectsFromJSON(jsonObject, eventDefinition, BaseTypes.STRING);

        // optString returns "" when the key is missing, so the result matches the XML path.
        String dataShapeName = jsonObject.optString("dataShape");
        eventDefinition.setDataShapeName(dataShapeName);

        return eventDefinition;
    }
    
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();
        
        SerializationUtilities.writeNameToJSON(jsonObject, this);
        SerializationUtilities.writeCategoryToJSON(jsonObject, this);
        SerializationUtilities.writeAspectsToJSON(jsonObject, this);
        
        // Mirrors toXML: the key is written only for a non-empty data shape name.
        if(StringUtilities.isNonEmpty(getDataShapeName())) 
            jsonObject.put("dataShape", getDataShapeName());

        return jsonObject;
    }
    
    /**
     * Defines the columns for rows built by toValueCollection; "aspects" is a nested INFOTABLE and
     * "dataShape" has the DATASHAPENAME type.
     */
    public static InfoTable createInfoTable() {
    	InfoTable it = new InfoTable();
        it.addField(new FieldDefinition("name", BaseTypes.STRING));
        it.addField(new FieldDefinition("description", BaseTypes.STRING));
        it.addField(new FieldDefinition("aspects", BaseTypes.INFOTABLE));
        it.addField(new FieldDefinition("sourceName", BaseTypes.STRING));
        it.addField(new FieldDefinition("sourceType", BaseTypes.STRING));
        it.addField(new FieldDefinition("category", BaseTypes.STRING));
		it.addField(new FieldDefinition("dataShape", BaseTypes.DATASHAPENAME));
        return it;
    }
    
    public ValueCollection toValueCollection() {
        // Starts from the base class's values and adds the remaining columns named in
        // createInfoTable.
        ValueCollection values = super.toValueCollection();
        // getAspects() must not be null here; the collection is converted into a nested InfoTable.
        values.put("aspects", new InfoTablePrimitive(this.getAspects().toInfoTable()));
        values.put("sourceName", new StringPrimitive(this.getSourceName()));
        values.put("sourceType", new StringPrimitive(this.getSourceType().name()));
		values.put("category", new StringPrimitive(this.getCategory()));
		// The data shape name is wrapped as is, so a null name is passed into the StringPrimitive
		// unchanged.
		values.put("dataShape", new StringPrimitive(this.getDataShapeName()));
        return values;
    }
}
