/*
 * Converts a Log to and from a graph node: the shared root fields, the log level string, and
 * permissions on load.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.logging.Log;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

/**
 * Stores a log's level in "logLevel", the property Log.SetLogLevel updates.
 */
public class LogFactory extends RootEntityFactory<Log>
{
	@Override
	public Log fromStorage(String id) throws Exception
	{
		Log log = new Log();
		Node node = NodeUtilities.getNodeFromID(id);
		log.setID(id);
		readRootEntityFromNeo(node, log);

		// A node without logLevel loads with the level that a newly constructed Log already has,
		// instead of throwing.
		log.setLogLevel((String) node.getProperty("logLevel", log.getLogLevel()));

		readPermissionsFromNeo(node, log);

		return log;
	}

	@Override
	public String toStorage(Log entity) throws Exception
	{
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if (node == null)
		{
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Log);
		}

		writeRootEntityToNeo(node, entity);

		node.setProperty("logLevel", entity.getLogLevel());

		return entity.getID();
	}
}
