/*
 * Converts a ThingPackage to and from a graph node using the root fields and className, plus
 * permissions on load.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.thingpackages.ThingPackage;

import org.neo4j.graphdb.Node;

/**
 * Only the class name is stored; the package's shape and handlers are built from that class when
 * it is initialized.
 */
public class ThingPackageFactory extends RootEntityFactory<ThingPackage>
{
	@Override
	public ThingPackage fromStorage(String id) throws Exception
	{
		ThingPackage thingPackage = new ThingPackage();
		Node node = NodeUtilities.getNodeFromID(id);
		thingPackage.setID(id);
		readRootEntityFromNeo(node, thingPackage);

		// className has no default, so getProperty throws if the node lacks it.
		thingPackage.setClassName((String) node.getProperty("className"));

		readPermissionsFromNeo(node, thingPackage);

		return thingPackage;
	}

	@Override
	public String toStorage(ThingPackage entity) throws Exception
	{
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		// The node is created only when the ID has none yet; otherwise the same node is
		// overwritten.
		if (node == null)
		{
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.ThingPackage);
		}

		writeRootEntityToNeo(node, entity);

		node.setProperty("className", entity.getClassName());

		return entity.getID();
	}
}
