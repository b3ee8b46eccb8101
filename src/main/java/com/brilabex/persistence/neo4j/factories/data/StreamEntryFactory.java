/*
 * Maps StreamEntry objects to and from graph nodes, using the data-shape definition and field list
 * the caller passes in. Reading finds the node by ID and fills a new entry through the inherited
 * data-entry reader. Writing reuses the node already stored under the entity's ID, or creates and
 * type-tags a new one, and then writes the fields. Deletion clears the node's data tags and then
 * removes the node.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.streams.StreamEntry;

import java.util.ArrayList;

import org.neo4j.graphdb.Node;

public class StreamEntryFactory extends DataEntryFactory<StreamEntry> {
	public static final String VALUES_ELEMENT = "Values";

	/**
	 * The entry keeps the caller's id, and the shape and field list are passed unchanged to the
	 * inherited reader, which decides which fields are filled.
	 */
	public StreamEntry fromStorage(String id, DataShapeDefinition td, ArrayList<FieldDefinition> fields) throws Exception {
		StreamEntry streamEntry = new StreamEntry();

		Node node = NodeUtilities.getNodeFromID(id);
		streamEntry.setID(id);
	
		readDataEntryFromNeo(node, streamEntry, td, fields);
		return streamEntry;
	}

	/**
	 * Returns the entity's ID after the write, so a first save returns the node ID that
	 * toStorageAsNode has just assigned.
	 */
	public String toStorage(StreamEntry entity, DataShapeDefinition td, ArrayList<FieldDefinition> fields) throws Exception {
		this.toStorageAsNode(entity, td, fields);
		return entity.getID();
	}

	public Node toStorageAsNode(StreamEntry entity, DataShapeDefinition td, ArrayList<FieldDefinition> fields) throws Exception {
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		// A null lookup means nothing is stored under this ID yet. A node is created and tagged
		// StreamEntry, and its node ID is written back to the entity so that later saves update
		// this node instead of making another.
		if (node == null) {
			node = this.neo.createNode();
			this.writeTypeToNeo(node, RelationshipTypes.BrilabexRelationshipTypes.StreamEntry);

			entity.setID(NodeUtilities.getIDFromNode(node));
		}

		this.writeDataEntryToNeo(node, entity, td, fields);
		return node;
	}

	public void deleteFromStorage(StreamEntry entity) throws Exception {
		Node entityNode = NodeUtilities.getNodeFromID(entity.getID());
		// The node's data tags are removed before the node itself is deleted.
		this.deleteDataTagsFromNeo(entityNode);
		entityNode.delete();
	}
}
