/*
 * Converts a ThingTemplate to and from a Neo4j node. fromStorage first parses every JSON-held
 * part: implemented shapes, the thing-shape implementation, the four binding collections and the
 * alert configurations. It then builds the template and fills in the root fields, the wrapped
 * shape, package and base-template names, shared configuration tables, configuration data and both
 * permission sets. toStorage creates the node when the id has none, copies the node's id back onto
 * the entity, and writes the same parts under matching keys. The returned id therefore identifies
 * the node that was actually written.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.alerts.AlertConfigurationCollection;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.collections.ConfigurationTableCollection;

import org.neo4j.graphdb.Node;

public class ThingTemplateFactory extends RootEntityFactory<ThingTemplate> {

	@Override
	public ThingTemplate fromStorage(String id) throws Exception {
		Node node = NodeUtilities.getNodeFromID(id);
		
		// Any failure while reading "implementedShapes", including a missing property or malformed
		// JSON, is swallowed and leaves this empty collection. The ThingShape relationship type is
		// passed to fromJSONWithDefault as its default.
		EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
		try {
			implementedShapes = EntityReferenceCollection.fromJSONWithDefault(JSONUtilities.readJSONArray((String) node.getProperty("implementedShapes")), RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
		} catch (Exception eLoad) {
		}
		
		// "thingShape" has no default and no catch, so a missing or unparsable value aborts the
		// whole load. toStorage writes it from getInstanceShape().toJSONExport(), and it is
		// wrapped back into a ThingShapeInstance below.
		ThingShapeImplementation thingShape = ThingShapeImplementation.fromJSON(JSONUtilities.readJSON((String) node.getProperty("thingShape")));
		
		// Each binding collection, and the alert configurations, falls back to an empty collection
		// when its property is absent.
		LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
		String localPropertyBindingJSON = (String) node.getProperty("propertyBindings", null);
		if (localPropertyBindingJSON != null)
			localPropertyBindings = LocalPropertyBindingCollection.fromJSON(JSONUtilities.readJSON(localPropertyBindingJSON));

		RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
		String remotePropertyBindingJSON = (String) node.getProperty("remotePropertyBindings", null);
		if (remotePropertyBindingJSON != null)
			remotePropertyBindings = RemotePropertyBindingCollection.fromJSON(JSONUtilities.readJSON(remotePropertyBindingJSON));
		
		RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
		String remoteServiceBindingJSON = (String) node.getProperty("remoteServiceBindings", null);
		if (remoteServiceBindingJSON != null)
			remoteServiceBindings = RemoteServiceBindingCollection.fromJSON(JSONUtilities.readJSON(remoteServiceBindingJSON));
		
		RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
		String remoteEventBindingJSON = (String) node.getProperty("remoteEventBindings", null);
		if (remoteEventBindingJSON != null)
			remoteEventBindings = RemoteEventBindingCollection.fromJSON(JSONUtilities.readJSON(remoteEventBindingJSON));
		
		AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
		String alertConfigurationSettingsJSON = (String) node.getProperty("alertConfigurations", null);
		if (alertConfigurationSettingsJSON != null)
			alertConfigurationSettings = AlertConfigurationCollection.fromJSON(JSONUtilities.readJSON(alertConfigurationSettingsJSON));
		
		// The template is created only after all parsing succeeds, so any exception above leaves
		// no partly built object.
		ThingTemplate thingTemplate = new ThingTemplate();
		
		readRootEntityFromNeo(node, thingTemplate);
		
		thingTemplate.setInstanceShape(new ThingShapeInstance(thingShape));
		thingTemplate.setImplementedThingShapes(implementedShapes);
		
		thingTemplate.setID(id);
		thingTemplate.setLocalPropertyBindings(localPropertyBindings);
		thingTemplate.setRemotePropertyBindings(remotePropertyBindings);
		thingTemplate.setRemoteServiceBindings(remoteServiceBindings);
		thingTemplate.setRemoteEventBindings(remoteEventBindings);
		thingTemplate.setAlertConfigurations(alertConfigurationSettings);
		
		// The package and base-template names default to empty strings when the node lacks them.
		thingTemplate.setThingPackageName((String)node.getProperty("thingPackage", ""));
		
		thingTemplate.setBaseThingTemplateName((String)node.getProperty("baseThingTemplate", ""));
		
		// "sharedConfigurationTables" is optional on read; toStorage always writes it.
		ConfigurationTableCollection sharedConfigurationData = new ConfigurationTableCollection();
		String jsonContent = (String) node.getProperty("sharedConfigurationTables", null);
		if (jsonContent != null) {
			sharedConfigurationData = ConfigurationTableCollection.fromJSON(JSONUtilities.readJSON(jsonContent));
		}

		thingTemplate.setSharedConfigurationData(sharedConfigurationData);
		
		// Configuration data is read through the shared helper that pairs with
		// writeConfigurationDataToNeo in toStorage.
		readConfigurationDataFromNeo(node, thingTemplate);			
		
		readPermissionsFromNeo(node, thingTemplate);
		// Permissions and instance permissions are read separately. toStorage writes both: the
		// permissions through writeRootEntityToNeo, then the instance permissions.
		readInstancePermissionsFromNeo(node, thingTemplate);
	
		return thingTemplate;
	}

	@Override
	public String toStorage(ThingTemplate entity) throws Exception {
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		
		if(node == null) {
			node = this.createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
		} 

		// For a newly created node this puts the generated id onto the entity.
		// writeRootEntityToNeo and the return value then both use the node's id.
		entity.setID(NodeUtilities.getIDFromNode(node));
		
		writeRootEntityToNeo(node, entity);
		
		node.setProperty("thingShape",JSONUtilities.writeJSON(entity.getInstanceShape().toJSONExport()));
		node.setProperty("thingPackage", entity.getThingPackageName());
		node.setProperty("baseThingTemplate", entity.getBaseThingTemplateName());		
		node.setProperty("propertyBindings", JSONUtilities.writeJSON(entity.getLocalPropertyBindings().toJSON()));
		node.setProperty("remotePropertyBindings", JSONUtilities.writeJSON(entity.getRemotePropertyBindings().toJSON()));
		node.setProperty("remoteServiceBindings", JSONUtilities.writeJSON(entity.getRemoteServiceBindings().toJSON()));
		node.setProperty("remoteEventBindings", JSONUtilities.writeJSON(entity.getRemoteEventBindings().toJSON()));
		node.setProperty("alertConfigurations", JSONUtilities.writeJSON(entity.getAlertConfigurations().toJSON()));
		
		writeConfigurationDataToNeo(node, entity);
		
		// Implemented shapes are written as a JSON array with writeJSONArray, to match
		// readJSONArray in fromStorage. Other parts are JSON objects.
		node.setProperty("implementedShapes", JSONUtilities.writeJSONArray(entity.getImplementedThingShapes().toJSON()));
		
		writeInstancePermissionsToNeo(node, entity);
			
		node.setProperty("sharedConfigurationTables",JSONUtilities.writeJSON(entity.getSharedConfigurationData().toJSON()));
		
		return entity.getID();
	}
}
