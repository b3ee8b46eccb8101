/*
 * Maps a BlogEntry to and from a Neo4j node. fromStorage rejects nodes of any other type,
 * toStorage creates and types a node when the entry's ID finds none, and deleteFromStorage removes
 * the node's data tags before the node itself.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.blogs.BlogEntry;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.joda.time.DateTime;
import org.neo4j.graphdb.Node;

public class BlogEntryFactory extends CollaborationEntryFactory<BlogEntry> {

	public BlogEntry fromStorage(String id) throws Exception {
		Node node = NodeUtilities.getNodeFromID(id);
		if (NodeUtilities.getNodeType(node) != RelationshipTypes.BrilabexRelationshipTypes.BlogEntry) {
			throw new Exception("Not A Blog Entry");
		}
		BlogEntry blogEntry = new BlogEntry();
		blogEntry.setID(id);
		readCollaborationEntryFromNeo(node, blogEntry);
		// Nodes without the property read as not sticky.
		blogEntry.setSticky((Boolean) node.getProperty("isSticky", Boolean.valueOf(false)));
		// Nodes without lastUpdated fall back to the entry's timestamp, so
		// readCollaborationEntryFromNeo must run first to set it.
		blogEntry.setLastUpdated(new DateTime((Long) node
				.getProperty("lastUpdated", Long.valueOf(blogEntry.getTimestamp().getMillis()))));
		return blogEntry;
	}

	public String toStorage(BlogEntry entity) throws Exception {
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		// For a new node, the entity takes the node's ID as both its ID and its entry ID, and the
		// type is written only at creation.
		if (node == null) {
			node = this.neo.createNode();
			entity.setID(NodeUtilities.getIDFromNode(node));
			entity.setEntryID(entity.getID());
			writeTypeToNeo(node, RelationshipTypes.BrilabexRelationshipTypes.BlogEntry);
		}
		writeCollaborationEntryToNeo(node, entity);
		node.setProperty("isSticky", entity.isSticky());
		node.setProperty("lastUpdated", entity.getLastUpdated().getMillis());
		return entity.getID();
	}

	public void deleteFromStorage(BlogEntry entity) throws Exception {
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		deleteDataTagsFromNeo(node);
		deleteNode(node);
	}
}
