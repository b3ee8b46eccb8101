/*
 * Maps data table entries to nodes: values go through DataEntryFactory's binary layout, and the
 * entry key is stored as a plain property. toStorage reuses the node found by ID or creates and
 * types a new one, and returns the ID.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.datatables.DataTableEntry;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import java.util.ArrayList;

import org.neo4j.graphdb.Node;

public class DataTableEntryFactory extends DataEntryFactory<DataTableEntry>  {


	public DataTableEntry fromStorage(String id,DataShapeDefinition td, ArrayList<FieldDefinition> fields) throws Exception {

		DataTableEntry dataTableEntry = new DataTableEntry();
		Node node = NodeUtilities.getNodeFromID(id);
		
		dataTableEntry.setID(id);
		readDataEntryFromNeo(node, dataTableEntry, td, fields);
		
		// The key property is read with no default, so an entry node without one fails here.
		dataTableEntry.setKey((String) node.getProperty("key"));
		
		return dataTableEntry;		
	}

	public String toStorage(DataTableEntry entity, DataShapeDefinition td,ArrayList<FieldDefinition> fields) throws Exception {
		
		Node node = NodeUtilities.getNodeFromID(entity.getID());

		// A new node is typed as DataTableEntry, and its graph ID replaces the entity's ID.
		if (node == null) {
			node = neo.createNode();			
			writeTypeToNeo(node, RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);
			entity.setID(NodeUtilities.getIDFromNode(node));
		}

		writeDataEntryToNeo(node, entity, td, fields);

		node.setProperty("key", entity.getKey());
		// The key is also written as the name property.
		node.setProperty("name", entity.getKey());
		
		return entity.getID();
	}

	/**
	 * Tag index entries are removed first, then the node is deleted directly.
	 */
	public void deleteFromStorage(DataTableEntry entity) throws Exception {
		Node entityNode = NodeUtilities.getNodeFromID(entity.getID());
		deleteDataTagsFromNeo(entityNode);
		entityNode.delete();
	}
}
