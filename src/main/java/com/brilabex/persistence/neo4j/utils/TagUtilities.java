package com.brilabex.persistence.neo4j.utils;

import com.brilabex.entities.RootEntity;
import com.brilabex.types.TagCollection;

/**
 * @Description: Utility class for writing tags to neo for models and data
 */
public class TagUtilities {

	/**
	 * Saves a tags object into neo for an entity as well as the model tag index.
	 *
	 * @param entity       The Brilabex entity we are tagging
	 * @param tags         The TagCollection instance to save
	 * @throws Exception
	 */
	public static void writeModelTags(RootEntity entity, TagCollection tags) throws Exception {
		// Resolves the node from the entity's ID and delegates to the node overload.
		writeModelTags(NodeUtilities.getNodeFromID(entity.getID()), tags);
	}

	/**
	 * Saves a tags object into neo for an entity as well as the model tag index.
	 *
	 * @param node		   The Brilabex node in our database we are tagging
	 * @param tags	 	   The TagCollection instance to save
	 * @throws Exception
	 */
	public static void writeModelTags(org.neo4j.graphdb.Node node, TagCollection tags) throws Exception {
		// The index is updated before the node property. If the index write throws, the node's
		// stored tags are left as they were.
		IndexUtilities.writeModelTagIndex(node, tags);
		NodeUtilities.setNodeTags(node, tags);
	}

	/**
	 * Saves a tags object into neo for a node as well as the data tag index.
	 *
	 * @param node		   The Brilabex node in our database we are tagging
	 * @param tags	 	   The TagCollection instance to save
	 * @throws Exception
	 */
	public static void writeDataTags(org.neo4j.graphdb.Node node, TagCollection tags) throws Exception {
		// Same ordering as writeModelTags, but it updates the data tag index instead of the model
		// one.
		IndexUtilities.writeDataTagIndex(node, tags);
		NodeUtilities.setNodeTags(node, tags);
	}


}
