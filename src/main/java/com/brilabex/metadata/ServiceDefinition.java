/*
 * Describes a callable service: its name and category, a collection of parameter field
 * definitions, a result field definition, open, private and local-only flags, a source, and an
 * aspect collection holding further switches such as async, remote and admin. Parameters and
 * result are nested definitions, so serialization delegates to their own toXML/toJSON and
 * fromXML/fromJSON. In XML they go under child elements named after relationship type constants;
 * in JSON they go under fixed keys. The readers fill the name and category, then the result and
 * parameters, and read the aspects last using the result's base type.
 */
package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;

public class ServiceDefinition extends NamedObject implements ICategorizedObject, IAspectContainer, Cloneable {

	/**
	 * Parameters start empty and the result starts as a field named Result of type NOTHING. The
	 * readers keep these defaults when the input supplies no result or parameters.
	 */
	protected FieldDefinitionCollection _parameters = new FieldDefinitionCollection();
    protected FieldDefinition _result = new FieldDefinition("Result","Result", BaseTypes.NOTHING);
    protected Boolean _isOpen = false;
    protected Boolean _isPrivate = false;
    protected Boolean _isLocalOnly = false;
	protected AspectCollection _aspects = new AspectCollection();

    protected String _category = "";
    protected String _sourceName = "";
    protected BrilabexRelationshipTypes _sourceType = BrilabexRelationshipTypes.Unknown;

    public ServiceDefinition() { }
    public ServiceDefinition(String name, String description) {
        super(name, description);
    }

    /**
     * Returns the held collection itself, and clone adds parameters into the new instance through
     * this getter.
     */
    public FieldDefinitionCollection getParameters() { return _parameters;}

    @Override
    public String getCategory() { return this._category; }
    @Override
    public void setCategory(String category) { this._category = category; }

    public Boolean isOpen() { return _isOpen; }
    public void setOpen(Boolean value) {_isOpen = value; }

    public Boolean isPrivate() { return _isPrivate; }
    public void setPrivate(Boolean value) {_isPrivate = value; }

    public Boolean isLocalOnly() { return _isLocalOnly; }
    public void setLocalOnly(Boolean value) {_isLocalOnly = value; }

    /**
     * Stores the output shape on the current result field, so a later setResultType replaces it
     * along with the field.
     */
    public void setOutputDataShape(DataShapeDefinition value) {
        _result.setLocalDataShape(value);
    }
    /**
     * Builds a new DataShapeDefinition from the current parameters on each call. Nothing is
     * cached, so every call reflects the parameters as they are at that moment.
     */
    public DataShapeDefinition getInputDataShape() {
         return new DataShapeDefinition(this.getParameters());
    }

    public void setParameters(FieldDefinitionCollection value) {
        _parameters = value;
    }

    public FieldDefinition getResultType() { return _result; }
    public void setResultType(FieldDefinition value) { _result = value; }

    @Override
    public ServiceDefinition clone() {
        // Copies the name, description, category, source and flags directly, and puts the aspect
        // entries into the copy's own collection. Each parameter is cloned into the copy's
        // parameter collection, so the copy does not hold the original parameter objects.
        ServiceDefinition copy = new ServiceDefinition();
        copy.setName(this.getName());
        copy.setDescription(this.getDescription());
        copy.setCategory(this.getCategory());
        copy.getAspects().putAll(this.getAspects());
        copy.setSourceName(this.getSourceName());
        copy.setSourceType(this.getSourceType());
        copy.setOpen(this.isOpen());
        copy.setPrivate(this.isPrivate());
        copy.setLocalOnly(this.isLocalOnly());
        for(FieldDefinition parameter : this.getParameters().values()) {
            copy.getParameters().addFieldDefinition(parameter.clone());
        }

        // If cloning the result throws, the exception is dropped and the copy keeps its default
        // Result field of type NOTHING.
        try {
            copy.setResultType(this.getResultType().clone());
        } catch(Exception ex) {}

        return copy;
    }

    public BrilabexRelationshipTypes getSourceType() { return _sourceType; }
    public void setSourceType(BrilabexRelationshipTypes value) { _sourceType = value; }
    public String getSourceName() { return _sourceName; }
    public void setSourceName(String value) { _sourceName = value; }

	@Override
	public void setAspects(AspectCollection value) { _aspects = value; }
	@Override
	public AspectCollection getAspects() { return _aspects; }

    /**
     * These six switches exist only as aspects under the keys shown, so they are written and read
     * by the aspect helpers, unlike the open, private and local-only fields.
     */
    public boolean isAsync() { return  getAspects().getBooleanAspect("isAsync"); }
    public boolean isRemote() { return getAspects().getBooleanAspect("isRemote"); }
    public boolean isAdminService() { return getAspects().getBooleanAspect("isAdmin"); }
    public boolean isRunAsUser() { return getAspects().getBooleanAspect("isUser"); }
    public boolean isEditable() { return getAspects().getBooleanAspect("isEditable"); }
    public boolean isAllowOverride() { return getAspects().getBooleanAspect("isAllowOverride"); }


    // XML METHODS
    public static ServiceDefinition fromXML(org.w3c.dom.Element element)  throws Exception {
        ServiceDefinition serviceDefinition = new ServiceDefinition();

        // read the name and category
        SerializationUtilities.readNameFromXML(element, serviceDefinition);
        SerializationUtilities.readCategoryFromXML(element, serviceDefinition);

        // Child elements are found by the names of the ResultType and ParameterDefinitions
        // constants, the same names toXML writes. A missing child leaves the default result or
        // parameters.
        org.w3c.dom.Element eResultFieldDefinition =
                XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ResultType.name());
        if(eResultFieldDefinition != null) {
            FieldDefinition fd = FieldDefinition.fromXML(eResultFieldDefinition);
            serviceDefinition.setResultType(fd);
        }

        org.w3c.dom.Element eFieldDefinitionCollection =
                XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ParameterDefinitions.name());
        if(eFieldDefinitionCollection != null) {
            FieldDefinitionCollection parameters = FieldDefinitionCollection.fromXML(eFieldDefinitionCollection);
            serviceDefinition.setParameters(parameters);
        }
        // Aspects come last because the reader is passed the result's base type, which is settled
        // only after the result element is applied. With no result element, that base type is
        // NOTHING.
        SerializationUtilities.readAspectsFromXML(element, serviceDefinition, serviceDefinition.getResultType().getBaseType());

        return serviceDefinition;
    }

    public org.w3c.dom.Element toXML(org.w3c.dom.Document doc, String name) throws Exception {
        org.w3c.dom.Element element = doc.createElement(name);
        SerializationUtilities.writeNameToXML(element, this);
        SerializationUtilities.writeCategoryToXML(element, this);
        SerializationUtilities.writeAspectsToXML(element, this);

        // Both children are written even when the result is the default NOTHING field and the
        // parameters are empty. This keeps the output shape the same for fromXML. The returned
        // element is not attached to doc.
        org.w3c.dom.Element eResult = getResultType().toXML(
                element.getOwnerDocument(), BrilabexRelationshipTypes.ResultType.name());
        element.appendChild(eResult);

        org.w3c.dom.Element eFieldDefinitionCollection = getParameters().toXML(
                element.getOwnerDocument(),
                BrilabexRelationshipTypes.ParameterDefinitions.name());
        element.appendChild(eFieldDefinitionCollection);

        return element;
    }

    //Json METHODS
    public static ServiceDefinition fromJSON(JSONObject jsonObject)  throws Exception {
        ServiceDefinition serviceDefinition = new ServiceDefinition();

        // read the name and category
        SerializationUtilities.readNameFromJSON(jsonObject, serviceDefinition);
        SerializationUtilities.readCategoryFromJSON(jsonObject, serviceDefinition);

        //get the type
        JSONObject jsonFieldDefinition = jsonObject.optJSONObject("resultType");
        if(jsonFieldDefinition != null) {
            FieldDefinition type = FieldDefinition.fromJSON(jsonFieldDefinition);
            serviceDefinition.setResultType(type);
        }

        JSONObject jsonFieldDefinitionCollection = jsonObject.optJSONObject("parameterDefinitions");
        if(jsonFieldDefinitionCollection != null) {
            FieldDefinitionCollection parameters = FieldDefinitionCollection.fromJSON(jsonFieldDefinitionCollection);
            serviceDefinition.setParameters(parameters);
        }
        // Read last for the same reason as in fromXML: the aspect reader needs the result's base
        // type.
        SerializationUtilities.readAspectsFromJSON(jsonObject, serviceDefinition, serviceDefinition.getResultType().getBaseType());

        return serviceDefinition;
    }

    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        // write the name, category and aspects
        SerializationUtilities.writeNameToJSON(jsonObject, this);
        SerializationUtilities.writeCategoryToJSON(jsonObject, this);
	    SerializationUtilities.writeAspectsToJSON(jsonObject, this);

        // Nested under the keys resultType and parameterDefinitions, which fromJSON reads back.
        JSONObject jsonFieldDefinition = getResultType().toJSON();
        jsonObject.put("resultType", jsonFieldDefinition);

        JSONObject jsonFieldDefinitionCollection = getParameters().toJSON();
        jsonObject.put("parameterDefinitions", jsonFieldDefinitionCollection);

        return jsonObject;
    }


    public static InfoTable createInfoTable() {
        // Defines eight columns for one service row. resultType and parameterDefinitions are
        // nested InfoTables, matching what toValueCollection puts.
        InfoTable it = new InfoTable();
        it.addField(new FieldDefinition("name", BaseTypes.STRING));
        it.addField(new FieldDefinition("description", BaseTypes.STRING));
        it.addField(new FieldDefinition("aspects", BaseTypes.INFOTABLE));
        it.addField(new FieldDefinition("sourceName", BaseTypes.STRING));
        it.addField(new FieldDefinition("sourceType", BaseTypes.STRING));
        it.addField(new FieldDefinition("category", BaseTypes.STRING));
        it.addField(new FieldDefinition("resultType", BaseTypes.INFOTABLE));
        it.addField(new FieldDefinition("parameterDefinitions", BaseTypes.INFOTABLE));
        return it;
    }

    @Override
    public ValueCollection toValueCollection() {
        // Adds the aspects, source, category, result and parameters to the inherited values.
        // MetadataUtilities turns the result and the parameters into InfoTables, and sourceType is
        // written by constant name, so it must not be null.
        ValueCollection values = super.toValueCollection();
        values.put("aspects", new InfoTablePrimitive(getAspects().toInfoTable()));

        values.put("sourceName", new StringPrimitive(getSourceName()));
        values.put("sourceType", new StringPrimitive(getSourceType().name()));
        values.put("category", new StringPrimitive(getCategory()));

        values.put("resultType", new InfoTablePrimitive( MetadataUtilities.createInfoTable(getResultType())));
        values.put("parameterDefinitions", new InfoTablePrimitive( MetadataUtilities.createInfoTable(getParameters())));
        return values;
    }
}
