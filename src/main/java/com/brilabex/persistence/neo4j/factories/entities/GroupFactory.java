/*
 * Converts a Group to and from a graph node. Loading reads the shared root fields, rebuilds the
 * member map from the stored JSON array, then reads permissions. Saving finds or creates the node
 * by ID and writes the root fields and the members as a JSON array.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.groups.Group;

import org.neo4j.graphdb.Node;

/**
 * Stores a group's members as a JSON array in "members", the property Group.persistMembers
 * rewrites.
 */
public class GroupFactory extends RootEntityFactory<Group>
{
	@Override
	public Group fromStorage(String id) throws Exception
	{
		Group group = new Group();
		Node node = NodeUtilities.getNodeFromID(id);
		group.setID(id);
		readRootEntityFromNeo(node, group);

		EntityReferenceTypeMap members = new EntityReferenceTypeMap();
		// The null default means a node without a members property loads as a group with an empty
		// member map instead of failing.
		String jsonMembers = (String) node.getProperty("members", null);
		if (jsonMembers != null)
		{
			// User is passed as the default reference type when the array is read into a reference
			// collection.
			members.addMembers(EntityReferenceCollection.fromJSONWithDefault(JSONUtilities.readJSONArray(jsonMembers), RelationshipTypes.BrilabexRelationshipTypes.User));
		}
		group.setMembers(members);

		readPermissionsFromNeo(node, group);

		return group;
	}

	@Override
	public String toStorage(Group entity) throws Exception
	{
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if (node == null)
		{
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Group);
		}

		writeRootEntityToNeo(node, entity);

		// Only the map's entity collection is serialized, in the array form that fromStorage reads
		// back.
		node.setProperty("members", JSONUtilities.writeJSONArray(entity.getMembers().getEntityCollection().toJSON()));

		return entity.getID();
	}
}
