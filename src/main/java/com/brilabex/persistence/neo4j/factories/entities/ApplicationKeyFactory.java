/*
 * Maps an application key to and from one graph node, with its key ID, client name, IP whitelist
 * and user name reference stored as string properties beside the shared root entity fields.
 * Loading builds a new key, fills the inherited root fields, the four key properties and the
 * permissions. Saving reuses the node found by ID, or first creates a typed node, which also
 * assigns the ID.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.applicationkeys.ApplicationKey;

import org.neo4j.graphdb.Node;

public class ApplicationKeyFactory extends RootEntityFactory<ApplicationKey>
{
	//PUBLIC INTERFACE
	@Override
	public ApplicationKey fromStorage(String id) throws Exception
	{
		ApplicationKey applicationKey = new ApplicationKey();
		Node node = NodeUtilities.getNodeFromID(id);
		applicationKey.setID(id);
		readRootEntityFromNeo(node,applicationKey);

		applicationKey.setKeyID((String) node.getProperty("keyId"));
		applicationKey.setClientName((String) node.getProperty("clientName"));
        // ipWhitelist is the only property read with a default, so a node without it loads an
        // empty whitelist; a missing keyId, clientName or userNameReference makes getProperty
        // throw.
        applicationKey.setIPWhitelist((String) node.getProperty("ipWhitelist", ""));
		applicationKey.setUserNameReference((String) node.getProperty("userNameReference"));

		readPermissionsFromNeo(node,applicationKey);

		return applicationKey;
	}
	
	@Override
	public String toStorage(ApplicationKey entity) throws Exception
	{
		// Check for the node already being made
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		
		if(node == null){
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.ApplicationKey);
		}
		
		writeRootEntityToNeo(node, entity);

		node.setProperty("clientName",entity.getClientName());
		node.setProperty("userNameReference",entity.getUserNameReference());
		node.setProperty("keyId",entity.getKeyID());
        node.setProperty("ipWhitelist",entity.getIPWhitelist());

		return entity.getID();
	}
}
