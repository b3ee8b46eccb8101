/*
 * Persists a Thing as a graph node. fromStorage first parses the node's JSON-string properties:
 * implemented shapes, the shape, property, service and event bindings, and alert configurations.
 * It then builds the Thing with root fields, those collections, scalar settings, configuration
 * data and permissions, and returns the instance that ThingUtilities.createThingInstance makes
 * from it. toStorage finds or creates the node, writes the root fields and each collection as
 * JSON, and stores each persistent property's value, time and quality as three node properties.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.Thing;
import com.brilabex.things.alerts.AlertConfigurationCollection;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShapeInstance;

import org.neo4j.graphdb.Node;

public class ThingFactory extends RootEntityFactory<Thing> {

    @Override
    public Thing fromStorage(String id) throws Exception {

        Node node = NodeUtilities.getNodeFromID(id);

        EntityReferenceCollection implementedShapes= new EntityReferenceCollection();
        try{
        	// Any exception here, including a missing property, keeps the empty collection.
        	// Entries with no stated type default to the ThingShape relationship type.
        	implementedShapes = EntityReferenceCollection.fromJSONWithDefault(JSONUtilities.readJSONArray((String) node.getProperty("implementedShapes")), RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
        }
        catch (Exception eLoad){
        	// Keep the empty collection if the implemented shapes cannot be read
        }
        // "thingShape" has neither a default nor a try block, so a node without it makes the load
        // throw.
        ThingShapeImplementation thingShape = ThingShapeImplementation.fromJSON(JSONUtilities.readJSON((String) node.getProperty("thingShape")));

        // Bindings and alert configurations fall back to empty collections when not stored
        LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
        // The null default separates an absent binding set from a stored one; absent leaves the
        // empty collection created just above.
        String localPropertyBindingJSON = (String) node.getProperty("propertyBindings", null);

        if (localPropertyBindingJSON != null) {
            localPropertyBindings = LocalPropertyBindingCollection.fromJSON(JSONUtilities.readJSON(localPropertyBindingJSON));
        }

        RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
        String remotePropertyBindingJSON = (String) node.getProperty("remotePropertyBindings", null);

        if (remotePropertyBindingJSON != null) {
            remotePropertyBindings = RemotePropertyBindingCollection.fromJSON(JSONUtilities.readJSON(remotePropertyBindingJSON));
        }

        RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
        String remoteServiceBindingJSON = (String) node.getProperty("remoteServiceBindings", null);

        if (remoteServiceBindingJSON != null) {
            remoteServiceBindings = RemoteServiceBindingCollection.fromJSON(JSONUtilities.readJSON(remoteServiceBindingJSON));
        }

        RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
        String remoteEventBindingJSON = (String) node.getProperty("remoteEventBindings", null);

        if (remoteEventBindingJSON != null) {
            remoteEventBindings = RemoteEventBindingCollection.fromJSON(JSONUtilities.readJSON(remoteEventBindingJSON));
        }

        AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
        String alertConfigurationSettingsJSON = (String) node.getProperty("alertConfigurations", null);

        if (alertConfigurationSettingsJSON != null) {
            alertConfigurationSettings = AlertConfigurationCollection.fromJSON(JSONUtilities.readJSON(alertConfigurationSettingsJSON));
        }

        // Set all the parsed values on the actual instance
        Thing thing = new Thing();
        // Root fields are read into the new Thing before the parsed collections and scalar
        // settings are set on it.
        super.readRootEntityFromNeo(node, thing);
        thing.setLocalPropertyBindings(localPropertyBindings);
        thing.setRemotePropertyBindings(remotePropertyBindings);
        thing.setRemoteServiceBindings(remoteServiceBindings);
        thing.setRemoteEventBindings(remoteEventBindings);
        thing.setAlertConfigurations(alertConfigurationSettings);
        thing.setInstanceShape(new ThingShapeInstance(thingShape));
        thing.setImplementedThingShapes(implementedShapes);
        // The ID comes from the argument rather than from the node.
        thing.setID(id);
        thing.setThingTemplateName((String) node.getProperty("thingTemplate", ""));
        thing.setIdentifier((String) node.getProperty("identifier", ""));
        // When never stored, enabled defaults to true and published to false.
        thing.setEnabled((Boolean) node.getProperty("enabled", Boolean.TRUE));
        thing.setPublished((Boolean) node.getProperty("published", Boolean.FALSE));
        this.readConfigurationDataFromNeo(node, thing);
        this.readPermissionsFromNeo(node, thing);
        
        try {
        	// createThingInstance may return a different object, so the result is assigned back
        	// and becomes the value returned.
        	thing =  ThingUtilities.createThingInstance(thing);
        } catch (Exception ex) {
        	// Keep the thing but disable it when no instance can be created
        	_logger.error("Unable To Create Instance Of Thing " + thing.getName() + " : " + ex.getMessage());
        	// On failure the Thing built above is returned with enabled set to false, so the load
        	// still succeeds.
        	thing.setEnabled(false);
        }

        return thing;
    }

    @Override
    public String toStorage(Thing entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());

        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Thing);
        }
        // Copies the node's ID onto the entity, so the ID returned always names the node just
        // written, including a newly created one.
        entity.setID(NodeUtilities.getIDFromNode(node));
        super.writeRootEntityToNeo(node, entity);

        // Each collection is stored as a JSON object string, matching readJSON in fromStorage;
        // implemented shapes are stored as a JSON array.
        node.setProperty("thingShape", JSONUtilities.writeJSON(entity.getInstanceShape().toJSONExport()));
        node.setProperty("propertyBindings", JSONUtilities.writeJSON(entity.getLocalPropertyBindings().toJSON()));
        node.setProperty("remotePropertyBindings", JSONUtilities.writeJSON(entity.getRemotePropertyBindings().toJSON()));
        node.setProperty("remoteServiceBindings", JSONUtilities.writeJSON(entity.getRemoteServiceBindings().toJSON()));
        node.setProperty("remoteEventBindings", JSONUtilities.writeJSON(entity.getRemoteEventBindings().toJSON()));
        node.setProperty("alertConfigurations", JSONUtilities.writeJSON(entity.getAlertConfigurations().toJSON()));

        node.setProperty("thingTemplate", entity.getThingTemplateName());
        node.setProperty("enabled", entity.isEnabled());
        node.setProperty("published", entity.isPublished());
        node.setProperty("identifier", entity.getIdentifier());
        node.setProperty("implementedShapes",JSONUtilities.writeJSONArray(entity.getImplementedThingShapes().toJSON()))  ;
        writeConfigurationDataToNeo(node, entity);

        // Only persistent definitions are saved. A property named "temp" yields three keys from
        // createPersistentPropertyName("temp", …) with "value", "time" and "quality". A missing
        // property or null value is skipped, leaving any keys stored earlier untouched.
        for(PropertyDefinition propertyDefinition : entity.getInstancePropertyDefinitions().values()) {
		    if(propertyDefinition.isPersistent()) {
                ThingProperty prop = entity.internalGetProperty(propertyDefinition.getName());
	            if(prop != null && prop.getValue() != null) {
                    node.setProperty(ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "value"), prop.getValue().getSerializedValue());
                    // Time is stored as epoch milliseconds and quality as the enum constant's
                    // name.
                    node.setProperty(ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "time"), prop.getTime().getMillis());
                    node.setProperty(ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "quality"), prop.getQuality().name());
			    }
            }
        }
        return entity.getID();
    }
}
