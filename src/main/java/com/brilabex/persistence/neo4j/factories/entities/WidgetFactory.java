/*
 * Converts a Widget to and from a graph node. Loading reads the root fields and permissions;
 * saving finds the node by ID, creates it if absent, and writes the root fields.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.widgets.Widget;

import org.neo4j.graphdb.Node;

/**
 * A widget has nothing beyond the shared root entity fields and permissions.
 */
public class WidgetFactory extends RootEntityFactory<Widget>
{
	@Override
	public Widget fromStorage(String id) throws Exception
	{
		Widget widget = new Widget();
		Node node = NodeUtilities.getNodeFromID(id);
		widget.setID(id);
		readRootEntityFromNeo(node, widget);
		readPermissionsFromNeo(node, widget);
		return widget;
	}

	@Override
	public String toStorage(Widget entity) throws Exception
	{
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if (node == null)
		{
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Widget);
		}

		writeRootEntityToNeo(node, entity);

		return entity.getID();
	}
}
