/*
 * Static helpers over the shared graph database: one starts a backup, the other follows an
 * outgoing relationship from the root node.
 */
package com.brilabex.persistence.neo4j.utils;

import com.brilabex.system.GraphDatabaseServiceManager;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;

public class GraphDatabaseUtilities {

	/**
	 * Backup the Graph database
	 * 
	 * @param mode
	 * @throws Exception
	 */
	public static void backup(String mode) throws Exception {

		GraphDatabaseServiceManager manager = GraphDatabaseServiceManager.getInstance();

		if (manager != null) {

			// valueOf throws IllegalArgumentException unless mode exactly matches a constant name;
			// a null manager skips the backup silently.
			GraphDatabaseServiceManager.DatabaseBackupEnum backupMode = GraphDatabaseServiceManager.DatabaseBackupEnum.valueOf(mode);

			manager.backup(backupMode);
		}
	}
	
	public static Node getRootNodeForRelationship(RelationshipType relationship) {
		Relationship rel = NodeUtilities.getRootNode().getSingleRelationship(relationship, Direction.OUTGOING);
		
		// Returns null when the root node has no such relationship.
		if(rel != null) {
			return rel.getEndNode();
		} else {
			return null;
		}
	}
	
}
