/*
 * Models a mashup entity that holds a raw content string, a set of parameter definitions and
 * references to related things, thing shapes and thing templates, and converts it to and from XML
 * and JSON. All related references live in one type-keyed map, and the three typed getters read
 * one slice of it each. The static fromXML and fromJSON methods build a fresh instance: root
 * entity fields first, then parameters, content and the three reference groups, which are merged
 * into a new map that replaces the default one. The three annotated services resolve each
 * reference by name through the matching manager singleton and return the full entities as rows of
 * a RootEntityList info table.
 */
package com.brilabex.ux.mashups;

import static com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.ParameterDefinitions;
import static com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.Thing;
import static com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.ThingShape;
import static com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.ThingShapes;
import static com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate;
import static com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates;
import static com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes.Things;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Mashup extends ServiceProviderEntity {

    /**
     * These four values are regular-expression patterns with braces and brackets escaped for
     * String.replaceAll, mapping the legacy double-brace localization markers to double-bracket
     * markers.
     */
    public static String LEGACY_LOCALIZATION_PREFIX = "\\{\\{";
    public static String LEGACY_LOCALIZATION_SUFFIX = "\\}\\}";
    public static String LOCALIZATION_PREFIX = "\\[\\[";
    public static String LOCALIZATION_SUFFIX = "\\]\\]";

    /**
     * Starts as an empty collection, and the readers only replace it when definitions are present,
     * so a mashup read without them still writes an empty collection in toXML and toJSON.
     */
    protected FieldDefinitionCollection _parameterCollection = new FieldDefinitionCollection();

    /**
     * Kept as an unparsed string: toXML parses it as JSON before writing, while toJSON writes the
     * string as it is.
     */
    protected String _mashupContent = "";
    /**
     * One map holds references of every related type; setRelatedEntities swaps the whole map, so
     * all three typed getters see the new contents at once.
     */
    protected EntityReferenceTypeMap _relatedEntities = new EntityReferenceTypeMap();

    public Mashup() {

    }

    @Override
    public void initializeEntity() throws Exception {
        super.initializeEntity();
    }

    public String getMashupContent() {
        return _mashupContent;
    }

    public void setMashupContent(String value) {
        // The check and the marker rewrite run on the content held before this call, and the
        // stored result is then value exactly as passed in.
        if (_mashupContent.contains(LEGACY_LOCALIZATION_SUFFIX)) {
            _mashupContent = _mashupContent.replaceAll(LEGACY_LOCALIZATION_PREFIX, LOCALIZATION_PREFIX).replaceAll(
                    LEGACY_LOCALIZATION_SUFFIX, LOCALIZATION_SUFFIX);
        }
        _mashupContent = value;
    }

    public void setRelatedEntities(EntityReferenceTypeMap value) {
        this._relatedEntities = value;
    }

    public EntityReferenceTypeMap getRelatedEntities() {
        return this._relatedEntities;
    }

    /**
     * Selects only the Thing-typed collection from the shared map; the thing shape and thing
     * template getters below do the same for their own types.
     */
    public EntityReferenceCollection getRelatedThings() {
        return _relatedEntities.getEntityCollection(BrilabexRelationshipTypes.Thing);
    }

    public EntityReferenceCollection getRelatedThingShapes() {
        return _relatedEntities.getEntityCollection(BrilabexRelationshipTypes.ThingShape);
    }

    public EntityReferenceCollection getRelatedThingTemplates() {
        return _relatedEntities.getEntityCollection(BrilabexRelationshipTypes.ThingTemplate);
    }

    /**
     * The mashup type is not a field of this class; it is read from the entity's aspects under the
     * key mashupType.
     */
    public String getMashupType() {
        return getAspects().getStringAspect("mashupType");
    }

    public FieldDefinitionCollection getParameters() {
        return _parameterCollection;
    }

    public void setParameters(FieldDefinitionCollection value) {
        _parameterCollection = value;
    }

    @BrilabexServiceDefinition(name = "GetRelatedThings", description = "Return a list of related things",
            category = "Relationships")
    @BrilabexServiceResult(name = "result", description = "Related entities", baseType = "INFOTABLE",
            aspects = { "dataShape:RootEntityList" })
    public InfoTable GetRelatedThings() throws Exception {
        // Each reference is resolved by name through the ThingManager singleton and the full
        // entity becomes one row, so the table has one row per related thing, in the collection's
        // iteration order.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
        ThingManager manager = ThingManager.getInstance();
        for (EntityReference relatedEntity : this.getRelatedThings()) {
            RootEntity entity = manager.getEntityDirect(relatedEntity.getName());
            ValueCollection values = entity.toValueCollection();

            // add the entity's values as a row
            it.addRow(values);
        }

        return it;
    }

    @BrilabexServiceDefinition(name = "GetRelatedThingTemplates",
            description = "Return a list of related thing templates", category = "Relationships")
    @BrilabexServiceResult(name = "result", description = "Related entities", baseType = "INFOTABLE",
            aspects = { "dataShape:RootEntityList" })
    public InfoTable GetRelatedThingTemplates() throws Exception {
        // Same pattern as GetRelatedThings, but references are resolved through
        // ThingTemplateManager.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
        ThingTemplateManager manager = ThingTemplateManager.getInstance();
        for (EntityReference relatedEntity : this.getRelatedThingTemplates()) {
            RootEntity entity = manager.getEntityDirect(relatedEntity.getName());
            ValueCollection values = entity.toValueCollection();

            // add the entity's values as a row
            it.addRow(values);
        }

        return it;
    }

    @BrilabexServiceDefinition(name = "GetRelatedThingShapes",
            description = "Return a list of related thing shapes", category = "Relationships")
    @BrilabexServiceResult(name = "result", description = "Related entities", baseType = "INFOTABLE",
            aspects = { "dataShape:RootEntityList" })
    public InfoTable GetRelatedThingShapes() throws Exception {
        // Same pattern as GetRelatedThings, but references are resolved through ThingShapeManager.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
        ThingShapeManager manager = ThingShapeManager.getInstance();
        for (EntityReference relatedEntity : this.getRelatedThingShapes()) {
            RootEntity entity = manager.getEntityDirect(relatedEntity.getName());
            ValueCollection values = entity.toValueCollection();

            // add the entity's values as a row
            it.addRow(values);
        }

        return it;
    }

    @Override
    public BrilabexRelationshipTypes getEntityType() {
        return BrilabexRelationshipTypes.Mashup;
    }

    /**
     * Reads the layout that toXML writes. Group element names come from the relationship enum
     * constant names, so renaming a constant changes the XML format on both sides; a missing group
     * element simply leaves that type with no references.
     */
    public static Mashup fromXML(Element element) throws Exception {
        Mashup entity = new Mashup();

        entity.readRootEntityFromXML(element);

        String mashupContent = XMLUtilities.getChildElementValueByTagNameWithNull(element, "mashupContent");
        entity.setMashupContent(mashupContent);

        // Parameters are replaced only when a ParameterDefinitions element exists; otherwise the
        // empty default collection stays.
        Element eFieldDefinitionCollection =
                XMLUtilities.getChildElementByTagName(element, ParameterDefinitions.name());
        if (eFieldDefinitionCollection != null) {
            FieldDefinitionCollection parameters = FieldDefinitionCollection.fromXML(eFieldDefinitionCollection);
            entity.setParameters(parameters);
        }

        EntityReferenceCollection relatedThings = new EntityReferenceCollection();
        EntityReferenceCollection relatedThingShapes = new EntityReferenceCollection();
        EntityReferenceCollection relatedThingTemplates = new EntityReferenceCollection();

        Element eRelatedThings = XMLUtilities.getChildElementByTagName(element, Things.name());
        if (eRelatedThings != null) {
            ArrayList<Element> eRelatedThingNames =
                    XMLUtilities.getChildElementsByTagName(eRelatedThings, Thing.name());
            // The text of each child element becomes one reference name; for example, Things
            // holding Thing elements A and B yields two Thing references, A then B.
            for (int i = 0; i < eRelatedThingNames.size(); i++) {
                relatedThings.add(new EntityReference(XMLUtilities.getNodeValue(eRelatedThingNames.get(i)),
                        BrilabexRelationshipTypes.Thing));
            }
        }

        Element eRelatedThingShapes = XMLUtilities.getChildElementByTagName(element, ThingShapes.name());
        if (eRelatedThingShapes != null) {
            ArrayList<Element> eRelatedThingShapeNames =
                    XMLUtilities.getChildElementsByTagName(eRelatedThingShapes, ThingShape.name());
            for (int i = 0; i < eRelatedThingShapeNames.size(); i++) {
                relatedThingShapes.add(new EntityReference(XMLUtilities.getNodeValue(eRelatedThingShapeNames.get(i)),
                        BrilabexRelationshipTypes.ThingShape));
            }
        }
        Element eRelatedThingTemplates = XMLUtilities.getChildElementByTagName(element, ThingTemplates.name());
        if (eRelatedThingTemplates != null) {
            ArrayList<Element> eRelatedThingTemplateNames =
                    XMLUtilities.getChildElementsByTagName(eRelatedThingTemplates, ThingTemplate.name());
            for (int i = 0; i < eRelatedThingTemplateNames.size(); i++) {
                relatedThingTemplates.add(new EntityReference(XMLUtilities.getNodeValue(eRelatedThingTemplateNames
                        .get(i)), BrilabexRelationshipTypes.ThingTemplate));
            }
        }

        // Add to RelatedEntities
        EntityReferenceTypeMap relatedEntities = new EntityReferenceTypeMap();
        // The merged map built here replaces the entity's default map entirely, so only references
        // read from this element remain.
        relatedEntities.addMembers(relatedThings);
        relatedEntities.addMembers(relatedThingShapes);
        relatedEntities.addMembers(relatedThingTemplates);
        entity.setRelatedEntities(relatedEntities);

        return entity;
    }

    /**
     * All three group elements are written even when a group is empty, and parameters are always
     * written, so fromXML finds every element it looks for.
     */
    @Override
    public Element toXML(Document doc, String name) throws Exception {
        Element element = doc.createElement(name);

        this.writeRootEntityToXML(element);

        Element eFieldDefinitionCollection =
                this.getParameters().toXML(doc, ParameterDefinitions.name());
        element.appendChild(eFieldDefinitionCollection);

        Element eRelatedThings = doc.createElement(Things.name());
        for (EntityReference item : this.getRelatedThings()) {
            Element eItem = doc.createElement(Thing.name());
            eItem.appendChild(doc.createTextNode(item.getName()));
            eRelatedThings.appendChild(eItem);
        }
        element.appendChild(eRelatedThings);

        Element eRelatedThingShapes = doc.createElement(ThingShapes.name());
        for (EntityReference item : this.getRelatedThingShapes()) {
            Element eItem = doc.createElement(ThingShape.name());
            eItem.appendChild(doc.createTextNode(item.getName()));
            eRelatedThingShapes.appendChild(eItem);
        }
        element.appendChild(eRelatedThingShapes);

        Element eRelatedThingTemplates = doc.createElement(ThingTemplates.name());
        for (EntityReference item : this.getRelatedThingTemplates()) {
            Element eItem = doc.createElement(ThingTemplate.name());
            eItem.appendChild(doc.createTextNode(item.getName()));
            eRelatedThingTemplates.appendChild(eItem);
        }
        element.appendChild(eRelatedThingTemplates);

        // write the mashup content to XML
        Element eMashupContent = doc.createElement("mashupContent");
        // Starts as an empty object so that content which is empty or not valid JSON is written as
        // an empty JSON object rather than stopping the export.
        JSONObject json = JSONUtilities.createJSON();
        try {
            // If parsing fails, the exception is dropped and json keeps the empty object; for
            // example, content "" or plain text is written as an empty object, so that content is
            // lost in XML output.
            json = JSONUtilities.readJSON(this.getMashupContent());
        } catch (Exception eParse) {
        }
        // A CDATA section lets the formatted JSON keep its quotes and angle brackets without XML
        // escaping.
        CDATASection content = doc.createCDATASection(JSONUtilities.writeJSONFormatted(json));
        eMashupContent.appendChild(content);
        element.appendChild(eMashupContent);

        return element;
    }

    /**
     * Reads the layout that toJSON writes. The keys are camel-case names (parameterDefinitions,
     * things, thingShapes, thingTemplates, mashupContent), not the enum-derived element names used
     * in XML.
     */
    public static Mashup fromJSON(JSONObject jsonObject) throws Exception {
        Mashup entity = new Mashup();

        entity.readRootEntityFromJSON(jsonObject);

        JSONObject jsonFieldDefinitionCollection = jsonObject.optJSONObject("parameterDefinitions");
        if (jsonFieldDefinitionCollection != null) {
            FieldDefinitionCollection parameters =
                    FieldDefinitionCollection.fromJSON(jsonFieldDefinitionCollection);
            entity.setParameters(parameters);
        }

        // A missing key gives an empty string, so content read by this path is never null.
        entity.setMashupContent(jsonObject.optString("mashupContent", ""));

        EntityReferenceCollection relatedThings = new EntityReferenceCollection();
        EntityReferenceCollection relatedThingShapes = new EntityReferenceCollection();
        EntityReferenceCollection relatedThingTemplates = new EntityReferenceCollection();

        JSONArray relatedThingNames = jsonObject.optJSONArray("things");
        if (relatedThingNames != null) {
            // Each array entry becomes one reference name; for example, "things": ["A", "B"]
            // yields two Thing references, A then B.
            for (int i = 0; i < relatedThingNames.length(); i++) {
                relatedThings.addMember(new EntityReference(relatedThingNames.getString(i),
                        BrilabexRelationshipTypes.Thing));
            }
        }

        JSONArray relatedThingShapeNames = jsonObject.optJSONArray("thingShapes");
        if (relatedThingShapeNames != null) {
            for (int i = 0; i < relatedThingShapeNames.length(); i++) {
                relatedThingShapes.addMember(new EntityReference(relatedThingShapeNames.getString(i),
                        BrilabexRelationshipTypes.ThingShape));
            }
        }

        JSONArray relatedThingTemplateNames = jsonObject.optJSONArray("thingTemplates");
        if (relatedThingTemplateNames != null) {
            for (int i = 0; i < relatedThingTemplateNames.length(); i++) {
                relatedThingTemplates.addMember(new EntityReference(relatedThingTemplateNames.getString(i),
                        BrilabexRelationshipTypes.ThingTemplate));
            }
        }

        // Add to RelatedEntities
        EntityReferenceTypeMap relatedEntities = new EntityReferenceTypeMap();
        // As in fromXML, a fresh map merging the three groups replaces the default map.
        relatedEntities.addMembers(relatedThings);
        relatedEntities.addMembers(relatedThingShapes);
        relatedEntities.addMembers(relatedThingTemplates);
        entity.setRelatedEntities(relatedEntities);

        return entity;
    }

    /**
     * Writes mashupContent as the stored string, without the JSON parsing toXML applies, so
     * content that is not valid JSON survives a JSON round trip but not an XML one.
     */
    @Override
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        this.writeRootEntityToJSON(jsonObject);

        // Parameters
        JSONObject jsonFieldDefinitionCollection = this.getParameters().toJSON();
        // Parameters are always written, so fromJSON always finds parameterDefinitions in this
        // output.
        jsonObject.put("parameterDefinitions", jsonFieldDefinitionCollection);

        // Related Things 
        JSONArray relatedThings = JSONUtilities.createJSONArray();
        for (EntityReference item : this.getRelatedThings()) {
            relatedThings.put(item.getName());
        }
        // Each related group is written as an array of names only; the relationship type is
        // implied by the key and restored by fromJSON.
        jsonObject.put("things", relatedThings);

        // Related Thing Shapes
        JSONArray relatedThingShapes = JSONUtilities.createJSONArray();
        for (EntityReference item : this.getRelatedThingShapes()) {
            relatedThingShapes.put(item.getName());
        }
        jsonObject.put("thingShapes", relatedThingShapes);

        // Related Thing Templates
        JSONArray relatedThingTemplates = JSONUtilities.createJSONArray();
        for (EntityReference item : this.getRelatedThingTemplates()) {
            relatedThingTemplates.put(item.getName());
        }
        jsonObject.put("thingTemplates", relatedThingTemplates);

        // Mashup Content
        jsonObject.put("mashupContent", this.getMashupContent());

        return jsonObject;
    }
}
