/*
 * Converts a LocalizationTable to and from a graph node, using only the shared root fields and
 * configuration data, plus permissions on load. Saving finds the node by ID or creates one.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.localization.LocalizationTable;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

/**
 * A localization table's tokens live in its configuration tables, stored as one JSON string.
 */
public class LocalizationTableFactory extends RootEntityFactory<LocalizationTable>
{
	@Override
	public LocalizationTable fromStorage(String id) throws Exception
	{
		LocalizationTable localizationTable = new LocalizationTable();
		Node node = NodeUtilities.getNodeFromID(id);
		localizationTable.setID(id);
		readRootEntityFromNeo(node, localizationTable);

		// Configuration data is read after the root fields, so it lands on an entity whose ID and
		// root fields are already set.
		readConfigurationDataFromNeo(node, localizationTable);
		readPermissionsFromNeo(node, localizationTable);

		return localizationTable;
	}

	@Override
	public String toStorage(LocalizationTable entity) throws Exception
	{
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if (node == null)
		{
			// A node is created only when none exists for the ID, so later saves update the same
			// node.
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.LocalizationTable);
		}

		writeRootEntityToNeo(node, entity);
		writeConfigurationDataToNeo(node, entity);

		return entity.getID();
	}
}
