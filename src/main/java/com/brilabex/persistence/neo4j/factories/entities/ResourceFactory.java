/*
 * Converts a Resource to and from a graph node, storing only the root fields and className;
 * loading returns an instance of the stored class built by ResourceUtilities.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.entities.utils.ResourceUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;

import org.neo4j.graphdb.Node;

public class ResourceFactory extends RootEntityFactory<Resource>
{
	@Override
	public Resource fromStorage(String id) throws Exception
	{
		Resource resource = new Resource();
		Node node = NodeUtilities.getNodeFromID(id);
		resource.setID(id);
		readRootEntityFromNeo(node, resource);

		// className has no default, so getProperty throws for a node without it; the instance
		// created at the end depends on this name.
		resource.setClassName((String) node.getProperty("className"));

		readPermissionsFromNeo(node, resource);

		// The caller receives an instance of the stored class, filled from this definition.
		return ResourceUtilities.createResourceInstance(resource);
	}

	@Override
	public String toStorage(Resource entity) throws Exception
	{
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if (node == null)
		{
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Resource);
		}

		writeRootEntityToNeo(node, entity);

		// This is the only property besides the root fields, so it alone decides which class is
		// instantiated on load.
		node.setProperty("className", entity.getClassName());

		return entity.getID();
	}
}
