package com.brilabex.things;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.alerts.AlertConfigurationCollection;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.primitives.IPrimitiveType;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The four built-in metadata properties are local-only, read-only and marked isPersistent:false,
 * so the writers below do not emit them under ThingProperties.
 */
@BrilabexPropertyDefinitions(properties = {
        @BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"}),
})
@BrilabexEventDefinitions(events = {
        @BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
})
@BrilabexHandlerDefinitions(handlers = {
        @BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
        @BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler")
})
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IBindingProvider, IAlertProvider {

    // Builds the XML form of this thing under the element name given. Export mode writes the
    // instance shape with toXMLExport and omits every effective* element; non-export mode adds
    // them. Persistent properties are always written, in both modes.
    public Element toXMLGeneric(Document doc, String name, boolean isExport) throws Exception {

        Element element = doc.createElement(name);
        writeRootEntityToXML(element);

        element.setAttribute("thingTemplate", getThingTemplateName());
        element.setAttribute("identifier", getIdentifier());
        // This dereferences getThingTemplate(), so serializing needs the template object.
        // toJSONGeneric has the same need.
        element.setAttribute("effectiveThingPackage", this.getThingTemplate().getEffectiveThingPackageName());
        element.setAttribute("published", Boolean.toString(isPublished()));

        Element eThingShape;

        if(isExport) {
            eThingShape = this.getInstanceShape().toXMLExport(doc, RelationshipTypes.BrilabexRelationshipTypes.ThingShape.name());
        } else {
            eThingShape = this.getInstanceShape().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ThingShape.name());
        }
        element.appendChild(eThingShape);

        Element eLocalPropertyBindings = this.getLocalPropertyBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.PropertyBindings.name());
        element.appendChild(eLocalPropertyBindings);

        Element eRemotePropertyBindings = this.getRemotePropertyBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemotePropertyBindings.name());
        element.appendChild(eRemotePropertyBindings);

        Element eRemoteServiceBindings = this.getRemoteServiceBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemoteServiceBindings.name());
        element.appendChild(eRemoteServiceBindings);

        Element eRemoteEventBindings = this.getRemoteEventBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemoteEventBindings.name());
        element.appendChild(eRemoteEventBindings);

        Element eAlertConfigurationSettings = this.getAlertConfigurations().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.AlertConfigurations.name());
        element.appendChild(eAlertConfigurationSettings);

        Element eImplementedShapes = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ImplementedShapes.name());
        element.appendChild(eImplementedShapes);
        // Only the directly implemented shapes go here. The resolved set is written separately
        // under EffectiveImplementedShapes when not exporting.
        for (EntityReference implementedShape : getImplementedThingShapes()) {
            Element eImplementedShape = implementedShape.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ImplementedShape.name());

            eImplementedShapes.appendChild(eImplementedShape);
        }

        element.setAttribute("enabled", Boolean.toString(isEnabled()));

        if (!isExport) {
            Element eEffectiveShape = this.getExtendedShape().toXML(doc, "effectiveShape");
            element.appendChild(eEffectiveShape);

            Element eEffectiveAlertConfigurations = this.getEffectiveAlertConfiguration().toXML(doc, "effectiveAlertConfiguration");
            element.appendChild(eEffectiveAlertConfigurations);

            Element eEffectiveLocalPropertyBindings = this.getEffectiveLocalPropertyBindings().toXML(doc, "effectiveLocalPropertyBindings");
            element.appendChild(eEffectiveLocalPropertyBindings);

            Element eEffectiveRemotePropertyBindings = this.getEffectiveRemotePropertyBindings().toXML(doc, "effectiveRemotePropertyBindings");
            element.appendChild(eEffectiveRemotePropertyBindings);

            Element eEffectiveRemoteServiceBindings = this.getEffectiveRemoteServiceBindings().toXML(doc, "effectiveRemoteServiceBindings");
            element.appendChild(eEffectiveRemoteServiceBindings);

            Element eEffectiveRemoteEventBindings = this.getEffectiveRemoteEventBindings().toXML(doc, "effectiveRemoteEventBindings");
            element.appendChild(eEffectiveRemoteEventBindings);


            // The resulting element name is "EffectiveImplementedShapes", with a capital E, unlike
            // the other effective* element names. The JSON key is "effectiveImplementedShapes".
            // Readers must match each form exactly.
            Element eEffectiveImplementedShapes = doc.createElement("Effective" + RelationshipTypes.BrilabexRelationshipTypes.ImplementedShapes.name());
            element.appendChild(eEffectiveImplementedShapes);
            for (EntityReference implementedShape : this.getAllImplementedThingShapes()) {
                Element eImplementedShape = implementedShape.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ImplementedShape.name());

                eEffectiveImplementedShapes.appendChild(eImplementedShape);
            }
        }

        Element eThingProperties = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ThingProperties.name());
        element.appendChild(eThingProperties);

        for (PropertyDefinition pd : this.getInstancePropertyDefinitions().values()) {

            if (pd.isPersistent()) {

                // internalGetProperty must return a property for every persistent instance
                // definition, because the result is dereferenced with no check.
                ThingProperty prop = internalGetProperty(pd.getName());
                Element eThingProperty = doc.createElement(pd.getName());

                IPrimitiveType propValue = prop.getValue();

                // A persistent property whose value is null, or whose value gives no XML content,
                // still gets an empty element. The JSON writer drops such properties entirely.
                if (propValue != null) {

                    Node eContent = propValue.convertToXML(eThingProperty);
                    if (eContent != null) {
                        eThingProperty.appendChild(eContent);
                    }
                }
                eThingProperties.appendChild(eThingProperty);
            }
        }

        return element;
    }

    // Builds a new Thing from its JSON form. Every optional section that is absent becomes an
    // empty collection or shape, so no setter below ever receives null. The ID is always cleared.
    // "published" defaults to false and "enabled" defaults to true.
    public static Thing fromJSON(JSONObject jsonObject) throws Exception {

        Thing entity = new Thing();
        entity.readRootEntityFromJSON(jsonObject);

        String thingTemplateName = jsonObject.optString("thingTemplate");
        // An absent identifier becomes "" rather than null.
        String identifier = jsonObject.optString("identifier", "");
        String thingPackageName = "";

        entity.setPublished(jsonObject.optBoolean("published", false));

        if(StringUtilities.isNullOrEmpty(thingTemplateName)){
            thingTemplateName = "";
            thingPackageName = jsonObject.optString("thingPackage");
            if(StringUtilities.isNullOrEmpty(thingPackageName)) {
                thingPackageName = "";
            }
        }

        EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
        JSONObject jsonImplementedShapes = jsonObject.optJSONObject("implementedShapes");
        if (jsonImplementedShapes != null) {
            // org.json returns null from getNames for an empty object, so both null checks are
            // needed before looping.
            String[] keyNames = JSONObject.getNames(jsonImplementedShapes);
            if(keyNames != null) {
                for (String name : keyNames) {
                    // The key is only used to fetch the entry. getJSONObject throws a
                    // JSONException if a member is not an object, which aborts the whole parse.
                    JSONObject jsonImplementedShape = jsonImplementedShapes.getJSONObject(name);
                    // ThingShape is passed as the fallback relationship type for entries that do
                    // not state one.
                    EntityReference implementedShape = EntityReference.fromJSONWithDefault(jsonImplementedShape, RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
                    implementedShapes.addMember(implementedShape);
                }
            }
        }

        JSONObject jsonObjectInstanceShape = jsonObject.optJSONObject("thingShape");
        ThingShapeImplementation thingShape = new ThingShapeImplementation();
        // Without a "thingShape" section, the empty implementation created above is kept and still
        // gets wrapped at setInstanceShape.
        if (jsonObjectInstanceShape != null){
            thingShape = ThingShapeImplementation.fromJSON(jsonObjectInstanceShape);
        }

        LocalPropertyBindingCollection localPropertyBindingCollection = new LocalPropertyBindingCollection();
        JSONObject jsonLocalPropertyBindings = jsonObject.optJSONObject("propertyBindings");
        if (jsonLocalPropertyBindings != null){
            localPropertyBindingCollection = LocalPropertyBindingCollection.fromJSON(jsonLocalPropertyBindings);
        }

        RemotePropertyBindingCollection remotePropertyBindingCollection = new RemotePropertyBindingCollection();
        JSONObject jsonRemotePropertyBindings = jsonObject.optJSONObject("remotePropertyBindings");
        if (jsonRemotePropertyBindings != null){
            remotePropertyBindingCollection = RemotePropertyBindingCollection.fromJSON(jsonRemotePropertyBindings);
        }

        RemoteServiceBindingCollection remoteServiceBindingCollection = new RemoteServiceBindingCollection();
        JSONObject jsonRemoteServiceBindings = jsonObject.optJSONObject("remoteServiceBindings");
        if (jsonRemoteServiceBindings != null){
            remoteServiceBindingCollection = RemoteServiceBindingCollection.fromJSON(jsonRemoteServiceBindings);
        }

        RemoteEventBindingCollection remoteEventBindingCollection = new RemoteEventBindingCollection();
        JSONObject jsonRemoteEventBindings = jsonObject.optJSONObject("remoteEventBindings");
        if (jsonRemoteEventBindings != null){
            remoteEventBindingCollection = RemoteEventBindingCollection.fromJSON(jsonRemoteEventBindings);
        }

        AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
        JSONObject jsonAlertConfigurationSettings = jsonObject.optJSONObject("alertConfigurations");
        if (jsonAlertConfigurationSettings != null){
            alertConfigurationSettings = AlertConfigurationCollection.fromJSON(jsonAlertConfigurationSettings);
        }

        entity.setLocalPropertyBindings(localPropertyBindingCollection);
        entity.setRemotePropertyBindings(remotePropertyBindingCollection);
        entity.setRemoteServiceBindings(remoteServiceBindingCollection);
        entity.setRemoteEventBindings(remoteEventBindingCollection);
        entity.setAlertConfigurations(alertConfigurationSettings);
        entity.setThingTemplateName(thingTemplateName);
        entity.setIdentifier(identifier);
        entity.setInstanceShape(new ThingShapeInstance(thingShape));
        entity.setImplementedThingShapes(implementedShapes);
        // The ID is reset whatever readRootEntityFromJSON read, so a parsed thing never keeps the
        // ID from its input.
        entity.setID(null);
        // optBoolean accepts the string "true" or "false" as well as a boolean. This matters
        // because toJSONGeneric writes "enabled" as a string.
        entity.setEnabled(jsonObject.optBoolean("enabled", true));

        JSONObject jsonThingProperties = jsonObject.optJSONObject("thingProperties");
        if(jsonThingProperties != null){
            // Property values are applied last, after the template name, instance shape and
            // implemented shapes are set. If "thingProperties" is absent, setInitialValues is not
            // called at all.
            entity.setInitialValues(jsonThingProperties);
        }

        return entity;
    }

    // The export form omits the effective* sections and then has the configuration changes added
    // to it.
    @Override
    public JSONObject toJSONExport() throws Exception {
        JSONObject jsonObject = this.toJSONGeneric(true);
        writeConfigurationChangesToJSON(jsonObject);
        return jsonObject;
    }

    @Override
    public JSONObject toJSON() throws Exception {
        return this.toJSONGeneric(false);
    }

    // Shared JSON writer for toJSON and toJSONExport. The keys must stay in step with those read
    // by fromJSON: thingTemplate, identifier, published, thingShape, implementedShapes,
    // propertyBindings, remote*Bindings, alertConfigurations, enabled and thingProperties.
    public JSONObject toJSONGeneric(boolean isExport) throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        writeRootEntityToJSON(jsonObject);

        jsonObject.put("thingTemplate", getThingTemplateName());
        jsonObject.put("identifier", getIdentifier());
        // effectiveThingPackage is output only; fromJSON never reads it.
        jsonObject.put("effectiveThingPackage", this.getThingTemplate().getEffectiveThingPackageName());
        jsonObject.put("published", isPublished());

        JSONObject jsonInstanceShape = this.getInstanceShape().toJSON();
        jsonObject.put("thingShape", jsonInstanceShape);

        JSONObject jsonImplementedShapes = JSONUtilities.createJSON();
        for (EntityReference implementedShape : getImplementedThingShapes()) {
            JSONObject jsonImplementedShape = implementedShape.toJSON();
            // Shapes are keyed by name, so two references with the same name leave only the last
            // one. fromJSON ignores the key and reads each value.
            jsonImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);
        }
        jsonObject.put("implementedShapes", jsonImplementedShapes);

        JSONObject jsonLocalPropertyBindings = this.getLocalPropertyBindings().toJSON();
        jsonObject.put("propertyBindings", jsonLocalPropertyBindings);

        JSONObject jsonRemotePropertyBindings = this.getRemotePropertyBindings().toJSON();
        jsonObject.put("remotePropertyBindings", jsonRemotePropertyBindings);

        JSONObject jsonRemoteServiceBindings = this.getRemoteServiceBindings().toJSON();
        jsonObject.put("remoteServiceBindings", jsonRemoteServiceBindings);

        JSONObject jsonRemoteEventBindings = this.getRemoteEventBindings().toJSON();
        jsonObject.put("remoteEventBindings", jsonRemoteEventBindings);

        JSONObject jsonAlertConfigurationSettings = this.getAlertConfigurations().toJSON();
        jsonObject.put("alertConfigurations", jsonAlertConfigurationSettings);

        // "enabled" is written as the string "true" or "false", while "published" is written as a
        // JSON boolean. fromJSON reads both with optBoolean, which accepts either form.
        jsonObject.put("enabled", Boolean.toString(isEnabled()));

        if (!isExport) {
            JSONObject jsonEffectiveShape = this.getExtendedShape().toJSON();
            jsonObject.put("effectiveShape", jsonEffectiveShape);

            JSONObject jsonEffectiveAlertConfigurations = this.getEffectiveAlertConfiguration().toJSON();
            jsonObject.put("effectiveAlertConfiguration", jsonEffectiveAlertConfigurations);

            JSONObject jsonEffectiveLocalPropertyBindings = this.getEffectiveLocalPropertyBindings().toJSON();
            jsonObject.put("effectiveLocalPropertyBindings", jsonEffectiveLocalPropertyBindings);

            JSONObject jsonEffectiveRemotePropertyBindings = this.getEffectiveRemotePropertyBindings().toJSON();
            jsonObject.put("effectiveRemotePropertyBindings", jsonEffectiveRemotePropertyBindings);

            JSONObject jsonEffectiveRemoteServiceBindings = this.getEffectiveRemoteServiceBindings().toJSON();
            jsonObject.put("effectiveRemoteServiceBindings", jsonEffectiveRemoteServiceBindings);

            JSONObject jsonEffectiveRemoteEventBindings = this.getEffectiveRemoteEventBindings().toJSON();
            jsonObject.put("effectiveRemoteEventBindings", jsonEffectiveRemoteEventBindings);

            JSONObject jsonEffectiveImplementedShapes = JSONUtilities.createJSON();
            for (EntityReference implementedShape : this.getAllImplementedThingShapes()) {
                JSONObject jsonImplementedShape = implementedShape.toJSON();
                jsonEffectiveImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);
            }
            jsonObject.put("effectiveImplementedShapes", jsonEffectiveImplementedShapes);
        }

        JSONObject jsonThingProperties = JSONUtilities.createJSON();
        // Only persistent definitions are written. A property whose value, or serialized value, is
        // null is left out, so fromJSON sees no entry for it.
        for (PropertyDefinition pd : this.getInstancePropertyDefinitions().values()) {
            if (pd.isPersistent()) {

                ThingProperty prop = internalGetProperty(pd.getName());

                IPrimitiveType propValue = prop.getValue();

                if (propValue != null) {
                    Object value = propValue.getJSONSerializedValue();
                    if (value != null) {
                        jsonThingProperties.put(pd.getName(), value);
                    }
                }
            }
        }
        // An empty "thingProperties" object is still written when no persistent property has a
        // value.
        jsonObject.put("thingProperties", jsonThingProperties);

        return jsonObject;
    }
}
