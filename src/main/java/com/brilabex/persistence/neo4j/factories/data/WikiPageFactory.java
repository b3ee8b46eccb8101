/*
 * Converts WikiPage objects to and from graph nodes. Both readers reject any node not typed
 * WikiPage and differ only in whether the page content is read. On a first save, the page's ID and
 * its entry ID are both set to the new node's ID, so the page refers to itself in the same way its
 * histories refer to it. Deletion clears data tags and then removes the node.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.wikis.WikiPage;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

public class WikiPageFactory extends CollaborationEntryFactory<WikiPage> {
	@Override
	public WikiPage fromStorage(String id) throws Exception {
		Node node = NodeUtilities.getNodeFromID(id);
		if (NodeUtilities.getNodeType(node) != RelationshipTypes.BrilabexRelationshipTypes.WikiPage) {
			throw new Exception("Not A Wiki Page");
		}

		WikiPage wikiPage = new WikiPage();
		wikiPage.setID(id);

		this.readCollaborationEntryFromNeo(node, wikiPage);
		return wikiPage;
	}
	
	/**
	 * Same type check and setup as fromStorage, but the content is left out. WikiEngine uses this
	 * when callers ask for pages without content.
	 */
	public WikiPage fromStorageWithoutContent(String id) throws Exception {
		
		Node node = NodeUtilities.getNodeFromID(id);
		if (NodeUtilities.getNodeType(node) != RelationshipTypes.BrilabexRelationshipTypes.WikiPage) {
			throw new Exception("Not A Wiki Page");
		}

		WikiPage wikiPage = new WikiPage();
		wikiPage.setID(id);

		this.readCollaborationEntryFromNeoWithoutContent(node, wikiPage);
		return wikiPage;
		
	}

	public String toStorage(WikiPage entity) throws Exception {
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if (node == null) {
			node = this.neo.createNode();

			entity.setID(NodeUtilities.getIDFromNode(node));
			// Setting the entry ID to the page's own ID lets search hits on the page and on its
			// histories resolve to the same page.
			entity.setEntryID(entity.getID());
			this.writeTypeToNeo(node, RelationshipTypes.BrilabexRelationshipTypes.WikiPage);
		}

		this.writeCollaborationEntryToNeo(node, entity);
		return entity.getID();
	}

	/**
	 * Removes only this page's node. Child pages and index entries are handled by
	 * WikiEngine.deleteWikiPageInternal.
	 */
	public void deleteFromStorage(WikiPage entity) throws Exception {
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		this.deleteDataTagsFromNeo(node);
		this.deleteNode(node);
	}
}
