/*
 * Maps a menu to and from a graph node, keeping its label and image URL as plain strings and its
 * items and group references as JSON array strings, beside the shared root entity fields. Loading
 * fills the root fields, the four menu properties and the permissions. Saving reuses the node
 * found by ID, or creates a typed node, which assigns the ID.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.navigation.Menu;
import com.brilabex.navigation.MenuItemCollection;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

public class MenuFactory extends RootEntityFactory<Menu>
{	
	//PUBLIC INTERFACE
	@Override
	public Menu fromStorage(String id) throws Exception
	{
		Menu menu = new Menu();
		Node node = NodeUtilities.getNodeFromID(id);
		menu.setID(id);
		readRootEntityFromNeo(node,menu);
		
		// A missing label loads as "???" and a missing image URL as an empty string.
		menu.setMenuLabel((String)node.getProperty("menuLabel","???"));
		menu.setImageURL((String)node.getProperty("imageURL",""));

		
		// The items and group references have no default: if either property is absent or holds
		// malformed JSON, loading throws.
		MenuItemCollection menuItems = MenuItemCollection.fromJSON(JSONUtilities.readJSONArray((String)node.getProperty("menuItems")));
		menu.setMenuItems(menuItems);

		EntityReferenceCollection groups = EntityReferenceCollection.fromJSON(JSONUtilities.readJSONArray((String)node.getProperty("groupReferences")));
		menu.setGroups(groups);
		
		readPermissionsFromNeo(node,menu);
		
		return menu;
	}
	
	@Override
	public String toStorage(Menu entity) throws Exception
	{
		// Create the database node
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if(node == null){
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Menu);
		}
		
		writeRootEntityToNeo(node, entity);
		node.setProperty("menuLabel", entity.getMenuLabel());
		node.setProperty("imageURL", entity.getImageURL());
		node.setProperty("menuItems", JSONUtilities.writeJSONArray(entity.getMenuItems().toJSON())); 

		node.setProperty("groupReferences", JSONUtilities.writeJSONArray(entity.getGroups().toJSON()));
		
		return entity.getID();
	}
}
