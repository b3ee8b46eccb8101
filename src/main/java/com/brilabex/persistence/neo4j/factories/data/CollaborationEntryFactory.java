/*
 * Reads collaboration entries from graph nodes, layering content, entry ID, parent, title and
 * rating properties on top of the generic entry fields and tags handled by GenericEntryFactory.
 * Writing goes through writeCollaborationEntryToNeo, which CommentFactory calls from its own
 * toStorage.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.exceptions.NotImplementedException;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;

import org.neo4j.graphdb.Node;

public class CollaborationEntryFactory<T> extends GenericEntryFactory<CollaborationEntry> {

	/**
	 * Builds a fresh entry carrying the given ID, then fills it from the node with that ID.
	 */
	public CollaborationEntry fromStorage(String id) throws Exception {

		CollaborationEntry genericEntry = new CollaborationEntry();
		Node node = NodeUtilities.getNodeFromID(id);
		genericEntry.setID(id);
	
		readCollaborationEntryFromNeo(node, genericEntry);

		readTagsFromNeo(node, genericEntry);
		
		return genericEntry;
	
	}
		
	
	public String toStorage(CollaborationEntry entity) throws Exception {
		throw new NotImplementedException();
	}
	
	/**
	 * Missing string properties become empty strings and missing ratings become zero; ratingCount
	 * goes through Number, so any stored numeric type converts to int.
	 */
	public void readCollaborationEntryFromNeo(Node node, CollaborationEntry entity)
			throws Exception {
		readGenericEntryFromNeo(node, entity);
		
		entity.setContent((String)  node.getProperty("content", ""));
		entity.setEntryID((String)  node.getProperty("entryId", ""));
		
		//The parent ID may be stored under one of several property names
		String parentID = (String) node.getProperty("parentId", null);
		// The first non-null of parentId, parentWikiPageId and parentID wins; a node that has only
		// parentWikiPageId set yields that value.
		if(parentID == null) {
			parentID = (String) node.getProperty("parentWikiPageId", null);
		}
		
		if(parentID == null) {
			parentID = (String) node.getProperty("parentID", null);
		}
		
		entity.setParentID(parentID);
		entity.setTitle((String)  node.getProperty("title", ""));
		entity.setRatingAverage((Double) node.getProperty("ratingAverage", 0D));
		entity.setRatingCount(((Number)node.getProperty("ratingCount", 0)).intValue());			
	}
	
	public void readCollaborationEntryFromNeoWithoutContent(Node node, CollaborationEntry entity)
			throws Exception {
		readGenericEntryFromNeo(node, entity);
		
		entity.setContent((String)  node.getProperty("content", ""));
		entity.setEntryID((String)  node.getProperty("entryId", ""));
		
		//The parent ID may be stored under one of several property names
		String parentID = (String) node.getProperty("parentId", null);
		if(parentID == null) {
			parentID = (String) node.getProperty("parentWikiPageId", null);
		}
		
		if(parentID == null) {
			parentID = (String) node.getProperty("parentID", null);
		}
		
		entity.setParentID(parentID);
		entity.setTitle((String)  node.getProperty("title", ""));
		entity.setRatingAverage((Double) node.getProperty("ratingAverage", 0D));
		entity.setRatingCount(((Number)node.getProperty("ratingCount", 0)).intValue());			
	}

	/**
	 * Only parentId is written or removed here, so a write never changes the other two names.
	 * Content is written only when non-empty, so an empty value leaves any stored content in
	 * place.
	 */
	public void writeCollaborationEntryToNeo(Node node, CollaborationEntry entity)
			throws Exception {
		writeGenericEntryToNeo(node, entity);
		
		if(StringUtilities.isNonEmpty(entity.getContent())){
			node.setProperty("content", entity.getContent());
		}
		
		node.setProperty("entryId", entity.getEntryID());
		if(entity.getParentID() != null) {
			node.setProperty("parentId", entity.getParentID());
		} else {
			node.removeProperty("parentId");
		}
		node.setProperty("title", entity.getTitle());
		node.setProperty("ratingAverage" ,entity.getRatingAverage());
		node.setProperty("ratingCount" ,entity.getRatingCount());			
		
		if(StringUtilities.isNonEmpty(entity.getContent())){
			node.setProperty("content", entity.getContent());
		}	
		
	}
	
}
