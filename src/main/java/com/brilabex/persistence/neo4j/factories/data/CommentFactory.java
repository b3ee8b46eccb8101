/*
 * Stores comments as typed graph nodes. Reading checks the node's type before filling a Comment,
 * and writing creates and types a new node when the comment's ID resolves to none.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.Comment;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

public class CommentFactory extends CollaborationEntryFactory<Comment> {

	@Override
	public Comment fromStorage(String id) throws Exception {

		Node node = NodeUtilities.getNodeFromID(id);

		// Nodes of any other type are rejected rather than read as comments.
		if (NodeUtilities.getNodeType(node) != RelationshipTypes.BrilabexRelationshipTypes.Comment) {
			throw new Exception("Not A Comment");
		}

		Comment comment = new Comment();
		comment.setID(id);

		readCollaborationEntryFromNeo(node, comment);

		return comment;
	
	}
		
	
	public String toStorage(Comment entity) throws Exception {

		Node node = NodeUtilities.getNodeFromID(entity.getID());

		// A new node takes its ID from the graph and gets the Comment type code; the entity is
		// updated in place, so the caller sees the new ID.
		if (node == null) {
			node = neo.createNode();
			entity.setID(NodeUtilities.getIDFromNode(node));

			writeTypeToNeo(node, RelationshipTypes.BrilabexRelationshipTypes.Comment);
		}

		writeCollaborationEntryToNeo(node, entity);

		return entity.getID();
	}
	
	
	public void deleteFromStorage(Comment entity) throws Exception {

		Node node = NodeUtilities.getNodeFromID(entity.getID());

		// Tag index entries are removed before the node is deleted.
		deleteDataTagsFromNeo(node);

		deleteNode(node);
	}

}
