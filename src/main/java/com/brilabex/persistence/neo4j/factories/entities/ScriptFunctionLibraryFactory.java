/*
 * Loading reads the root fields, the class name, the function definitions and permissions. Saving
 * finds or creates the node by ID and writes everything except permissions.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.scriptfunctionlibraries.FunctionDefinitionCollection;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;

import org.neo4j.graphdb.Node;

/**
 * Stores the library's class name and its function definitions as one JSON string.
 */
public class ScriptFunctionLibraryFactory extends RootEntityFactory<ScriptFunctionLibrary>
{
	@Override
	public ScriptFunctionLibrary fromStorage(String id) throws Exception
	{
		ScriptFunctionLibrary library = new ScriptFunctionLibrary();
		Node node = NodeUtilities.getNodeFromID(id);
		library.setID(id);
		readRootEntityFromNeo(node, library);

		library.setClassName((String) node.getProperty("className"));
		// Neither className nor functionDefinitions has a default, so a node missing either makes
		// getProperty throw; the JSON string is parsed into a FunctionDefinitionCollection.
		library.setFunctionDefinitions(FunctionDefinitionCollection.fromJSON(JSONUtilities.readJSON((String) node.getProperty("functionDefinitions"))));

		readPermissionsFromNeo(node, library);

		return library;
	}

	@Override
	public String toStorage(ScriptFunctionLibrary entity) throws Exception
	{
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if (node == null)
		{
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.ScriptFunctionLibrary);
		}

		writeRootEntityToNeo(node, entity);

		node.setProperty("className", entity.getClassName());
		// The definitions are serialized as a whole on each save, replacing the previous string.
		node.setProperty("functionDefinitions", JSONUtilities.writeJSON(entity.getFunctionDefinitions().toJSON()));

		return entity.getID();
	}
}
