/*
 * Reads, writes and deletes WikiHistory nodes. Reading rejects any node whose stored type is not
 * WikiHistory. Writing reuses the node stored under the entity's ID, or creates one, assigns its
 * ID to the entity and tags its type, and then writes the collaboration fields. Deletion clears
 * data tags and then removes the node.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.wikis.WikiHistory;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

public class WikiHistoryFactory extends CollaborationEntryFactory<WikiHistory> {
	@Override
	public WikiHistory fromStorage(String id) throws Exception {
		Node node = NodeUtilities.getNodeFromID(id);

		// A wiki page ID passed here fails with this message, so WikiEngine.getWikiHistoryByID
		// logs the failure and returns null.
		if (NodeUtilities.getNodeType(node) != RelationshipTypes.BrilabexRelationshipTypes.WikiHistory) {
			throw new Exception("Not A Wiki History Entry");
		}

		WikiHistory wikiHistory = new WikiHistory();
		wikiHistory.setID(id);

		this.readCollaborationEntryFromNeo(node, wikiHistory);
		
		return wikiHistory;
	}

	public String toStorage(WikiHistory entity, String parentId) throws Exception {
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		// A null lookup means this history has not been stored yet. The new node's ID becomes the
		// entity's ID, and that ID is the one returned.
		if (node == null) {
			node = this.neo.createNode();

			entity.setID(NodeUtilities.getIDFromNode(node));
			this.writeTypeToNeo(node, RelationshipTypes.BrilabexRelationshipTypes.WikiHistory);
		}
		
		this.writeCollaborationEntryToNeo(node, entity);
		return entity.getID();
	}
	
	public void deleteFromStorage(WikiHistory entity) throws Exception {
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		this.deleteDataTagsFromNeo(node);
		this.deleteNode(node);
	}
}
