/*
 * Converts a ThingShape to and from one Neo4j node, where each metadata collection is kept as a
 * JSON string property. fromStorage finds the node by id and fills in the root-entity fields and
 * the class name. It then decodes the six instance-shape collections, the alert configurations and
 * the four binding collections, and reads permissions last. toStorage reuses the node for the
 * entity's id, or creates one tagged with the ThingShape relationship type, and then overwrites
 * every JSON property. Both methods must use the same property key for each part; local property
 * bindings, for example, are stored under "propertyBindings".
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.things.alerts.AlertConfigurationCollection;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShape;

import org.neo4j.graphdb.Node;

public class ThingShapeFactory extends RootEntityFactory<ThingShape> {

	@Override
	public ThingShape fromStorage(String id) throws Exception {
		ThingShape thingShape = new ThingShape();
		Node node = NodeUtilities.getNodeFromID(id);
		
		thingShape.setID(id);
		readRootEntityFromNeo(node, thingShape);
		
		// A node with no "className" property yields an empty class name rather than an error.
		thingShape.setClassName((String) node.getProperty("className", ""));
		
		// These six instance-shape properties are read without a default, and Neo4j's
		// getProperty(key) throws NotFoundException when a key is absent. Every one must therefore
		// exist on the node; toStorage writes all six.
		PropertyDefinitionCollection thingPropertyDefinitions = PropertyDefinitionCollection.fromJSON(JSONUtilities.readJSON((String)node.getProperty("propertyDefinitions")));
		thingShape.getInstanceShape().setPropertyDefinitions(thingPropertyDefinitions);
		
		ServiceDefinitionCollection thingServiceDefinitions = ServiceDefinitionCollection.fromJSON(JSONUtilities.readJSON((String)node.getProperty("serviceDefinitions")));
		thingShape.getInstanceShape().setServiceDefinitions(thingServiceDefinitions);
		
		EventDefinitionCollection thingEventDefinitions = EventDefinitionCollection.fromJSON(JSONUtilities.readJSON((String)node.getProperty("eventDefinitions")));
		thingShape.getInstanceShape().setEventDefinitions(thingEventDefinitions);
		
		ServiceImplementationCollection thingServiceImplementations = ServiceImplementationCollection.fromJSON(JSONUtilities.readJSON((String)node.getProperty("serviceImplementations")));
		thingShape.getInstanceShape().setServiceImplementations(thingServiceImplementations);
		
		ServiceMappingCollection thingServiceMappings = ServiceMappingCollection.fromJSON(JSONUtilities.readJSON((String)node.getProperty("serviceMappings")));
		thingShape.getInstanceShape().setServiceMappings(thingServiceMappings);

		SubscriptionCollection subscriptions = SubscriptionCollection.fromJSON(JSONUtilities.readJSON((String)node.getProperty("subscriptions")));
		thingShape.getInstanceShape().setSubscriptions(subscriptions);
		
		// Alert configurations and the four binding collections are optional. An absent property
		// leaves the freshly built empty collection in place, so a node with no
		// "alertConfigurations" still loads with zero alerts.
		AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
		String alertConfigurationSettingsJSON = (String) node.getProperty("alertConfigurations", null);
		if (alertConfigurationSettingsJSON != null) {
			alertConfigurationSettings = AlertConfigurationCollection.fromJSON(JSONUtilities.readJSON(alertConfigurationSettingsJSON));
		}
		thingShape.setAlertConfigurations(alertConfigurationSettings);
		
		// Local bindings are read from the key "propertyBindings", not "localPropertyBindings";
		// toStorage writes the same key.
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
		
		thingShape.setLocalPropertyBindings(localPropertyBindings);
		thingShape.setRemotePropertyBindings(remotePropertyBindings);
		thingShape.setRemoteServiceBindings(remoteServiceBindings);
		thingShape.setRemoteEventBindings(remoteEventBindings);
		
		// Permissions are read after all the JSON parts, so a parse failure above throws before
		// any permission lookup.
		readPermissionsFromNeo(node, thingShape);
		
		return thingShape;
	}

	@Override
	public String toStorage(ThingShape entity) throws Exception {
		// getNodeFromID can return null for an id with no node, and that case is handled by
		// creating a new node.
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		
		if(node == null) {
			node = this.createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
		}
		
		// The root-entity fields are written before the shape-specific properties, on the same
		// node.
		writeRootEntityToNeo(node, entity);
	
		node.setProperty("className", entity.getClassName());
		// Definitions and mappings are serialised with toJSONExport, while implementations,
		// subscriptions, alerts and bindings use toJSON. fromStorage decodes all of them with
		// fromJSON, so each form must stay readable by its fromJSON.
		node.setProperty("propertyDefinitions", JSONUtilities.writeJSON(entity.getInstanceShape().getPropertyDefinitions().toJSONExport()));
		node.setProperty("serviceDefinitions", JSONUtilities.writeJSON(entity.getInstanceShape().getServiceDefinitions().toJSONExport()));
		node.setProperty("eventDefinitions", JSONUtilities.writeJSON(entity.getInstanceShape().getEventDefinitions().toJSONExport()));
		node.setProperty("serviceMappings", JSONUtilities.writeJSON(entity.getInstanceShape().getServiceMappings().toJSONExport()));
		node.setProperty("serviceImplementations", JSONUtilities.writeJSON(entity.getInstanceShape().getServiceImplementations().toJSON()));
		node.setProperty("subscriptions", JSONUtilities.writeJSON(entity.getInstanceShape().getSubscriptions().toJSON()));
		node.setProperty("alertConfigurations", JSONUtilities.writeJSON(entity.getAlertConfigurations().toJSON()));
		node.setProperty("propertyBindings", JSONUtilities.writeJSON(entity.getLocalPropertyBindings().toJSON()));
		node.setProperty("remotePropertyBindings", JSONUtilities.writeJSON(entity.getRemotePropertyBindings().toJSON()));
		node.setProperty("remoteServiceBindings", JSONUtilities.writeJSON(entity.getRemoteServiceBindings().toJSON()));
		node.setProperty("remoteEventBindings", JSONUtilities.writeJSON(entity.getRemoteEventBindings().toJSON()));
		
		// The returned id is the one held by the entity; this method does not read it back from
		// the node.
		return entity.getID();
	}
}
