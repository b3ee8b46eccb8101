/*
 * Maps a data shape to and from a graph node, keeping its field definitions as one JSON string
 * beside the shared root entity fields. Loading fills the root fields, the field definitions and
 * the permissions. Saving reuses the node found by ID, or creates a typed node, which assigns the
 * ID.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.datashape.DataShape;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

public class DataShapeFactory extends RootEntityFactory<DataShape>
{	
	
	//PUBLIC INTERFACE
	@Override
	public DataShape fromStorage(String id) throws Exception
	{
		DataShape dataShape = new DataShape();
		Node node = NodeUtilities.getNodeFromID(id);
		dataShape.setID(id);
		readRootEntityFromNeo(node,dataShape);
		
		// No fallback: a missing or malformed fieldDefinitions property makes loading throw. Text
		// written with toJSONExport is read back with fromJSON, so the two forms must stay
		// compatible.
		FieldDefinitionCollection fields = FieldDefinitionCollection.fromJSON(JSONUtilities.readJSON((String)node.getProperty("fieldDefinitions")));
		dataShape.setFields(fields);
		
		readPermissionsFromNeo(node,dataShape);
		
		return dataShape;
	}
	
	@Override
	public String toStorage(DataShape entity) throws Exception
	{
		// Create the database node
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if(node == null){
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.DataShape);
		}
		
		writeRootEntityToNeo(node, entity);
		node.setProperty("fieldDefinitions", JSONUtilities.writeJSON(entity.getFields().toJSONExport()));
		
		return entity.getID();
	}
}
