/*
 * Maps a mashup to and from a graph node: its content as a plain string, its parameter definitions
 * as a JSON object and its related entities as a JSON array, beside the shared root entity fields.
 * On load, the related entities arrive as a flat reference collection that is regrouped into a
 * type map. On save, the map's flat collection is written back out, so the array form round-trips.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.mashups.Mashup;

import org.neo4j.graphdb.Node;

public class MashupFactory extends RootEntityFactory<Mashup>
{	
	//PUBLIC INTERFACE
	@Override
	public Mashup fromStorage(String id) throws Exception
	{
		
		Mashup mashup = new Mashup();
		Node node = NodeUtilities.getNodeFromID(id);
		
		mashup.setID(id);
		readRootEntityFromNeo(node,mashup);
		
		// A node without mashupContent loads an empty string.
		String mashupContent = (String)node.getProperty("mashupContent","");
		mashup.setMashupContent(mashupContent);

		EntityReferenceCollection relatedEntityCollection = new EntityReferenceCollection();
		// Any failure reading relatedEntities, including a missing property, is swallowed and
		// leaves the empty collection.
		try{
			relatedEntityCollection = EntityReferenceCollection.fromJSON(JSONUtilities.readJSONArray((String)node.getProperty("relatedEntities")));
		}
		catch(java.lang.Exception eRead){}


		// The flat list is added to a new type map, which is the form the mashup holds.
		EntityReferenceTypeMap relatedEntities = new EntityReferenceTypeMap();
		relatedEntities.addMembers(relatedEntityCollection);
		
		mashup.setRelatedEntities(relatedEntities);
		
		
		// Unlike related entities, a missing or malformed parameterDefinitions property makes
		// loading throw; it is written with toJSONExport and read with fromJSON.
		FieldDefinitionCollection fields = FieldDefinitionCollection.fromJSON(JSONUtilities.readJSON((String)node.getProperty("parameterDefinitions")));
		mashup.setParameters(fields);
		
		readPermissionsFromNeo(node,mashup);
		
		return mashup;
	}
	
	@Override
	public String toStorage(Mashup entity) throws Exception
	{
		// Create the database node
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if(node == null){
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Mashup);
		}
		
		writeRootEntityToNeo(node, entity);
		node.setProperty("mashupContent", entity.getMashupContent());
		node.setProperty("parameterDefinitions", JSONUtilities.writeJSON(entity.getParameters().toJSONExport()));
		node.setProperty("relatedEntities", JSONUtilities.writeJSONArray(entity.getRelatedEntities().getEntityCollection().toJSON()));	
		
		return entity.getID();
	}
}
