package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.entities.utils.DirectoryServiceUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.directoryservices.DirectoryService;

import org.neo4j.graphdb.Node;

/**
 * Stores the class name; whether the service is enabled and its priority are kept in its
 * configuration tables.
 */
public class DirectoryServiceFactory extends RootEntityFactory<DirectoryService>
{
	@Override
	public DirectoryService fromStorage(String id) throws Exception
	{
		DirectoryService directoryService = new DirectoryService();
		Node node = NodeUtilities.getNodeFromID(id);
		directoryService.setID(id);
		readRootEntityFromNeo(node, directoryService);

		directoryService.setClassName((String) node.getProperty("className"));

		// Configuration and permissions must be read before createInstance, since the new instance
		// is filled from this definition.
		readConfigurationDataFromNeo(node, directoryService);
		readPermissionsFromNeo(node, directoryService);

		// The caller receives an instance of the stored class, filled from this definition.
		return DirectoryServiceUtilities.createInstance(directoryService);
	}

	@Override
	public String toStorage(DirectoryService entity) throws Exception
	{
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if (node == null)
		{
			// A node is created only when none exists for this ID; later saves rewrite the same
			// node.
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.DirectoryService);
		}

		writeRootEntityToNeo(node, entity);

		// fromStorage reads className without a default, so it must always be written.
		node.setProperty("className", entity.getClassName());

		writeConfigurationDataToNeo(node, entity);

		return entity.getID();
	}
}
