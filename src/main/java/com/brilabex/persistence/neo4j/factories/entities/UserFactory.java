/*
 * Converts a User to and from a graph node. Loading reads the root fields, then the enabled flag,
 * password and mobile mashup with defaults. It then collects every property whose key carries the
 * persistent-value prefix, and finally reads configuration data and permissions. Saving writes the
 * same values, with one node property for each persistent value.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;

import org.neo4j.graphdb.Node;

/**
 * Stores a user's encrypted password, settings tables and persistent values. Each persistent value
 * is its own property, "PersistentValue." followed by its name, as User.SetPersistentValue writes
 * it.
 */
public class UserFactory extends RootEntityFactory<User>
{
	@Override
	public User fromStorage(String id) throws Exception
	{
		User user = new User();
		Node node = NodeUtilities.getNodeFromID(id);
		user.setID(id);
		readRootEntityFromNeo(node, user);

		// A node without these properties loads as an enabled user with an empty password and an
		// empty mashup.
		user.setEnabled((Boolean) node.getProperty("enabled", true));
		user.setPassword((String) node.getProperty("password", ""));
		user.setMobileMashup((String) node.getProperty("mobileMashup", ""));

		// For a key made of this prefix plus "theme", substring drops prefix.length() characters,
		// so the value is put under "theme".
		String prefix = User.PERSISTENT_PROPERTY_PREFIX + ".";
		for (String key : node.getPropertyKeys())
		{
			if (key.startsWith(prefix))
			{
				// Each stored value is a JSON string and is parsed back into a JSON object before
				// it is put in the map.
				user.getPersistentProperties().put(key.substring(prefix.length()), JSONUtilities.readJSON((String) node.getProperty(key)));
			}
		}

		readConfigurationDataFromNeo(node, user);
		readPermissionsFromNeo(node, user);

		return user;
	}

	@Override
	public String toStorage(User entity) throws Exception
	{
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if (node == null)
		{
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.User);
		}

		writeRootEntityToNeo(node, entity);

		node.setProperty("enabled", entity.isEnabled());
		node.setProperty("password", entity.getPassword());
		node.setProperty("mobileMashup", entity.getMobileMashup());

		// Each entry becomes its own node property under the prefix, which is how fromStorage
		// finds it again.
		for (String name : entity.getPersistentProperties().keySet())
		{
			node.setProperty(User.PERSISTENT_PROPERTY_PREFIX + "." + name, JSONUtilities.writeJSON(entity.getPersistentProperties().get(name)));
		}

		writeConfigurationDataToNeo(node, entity);

		return entity.getID();
	}
}
