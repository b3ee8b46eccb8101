/*
 * Turns a source name into an entity by checking things first and users second, and classifies an
 * entity by the node type stored under its ID.
 */
package com.brilabex.entities.utils;

import com.brilabex.entities.RootEntity;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.managers.UserManager;

public class ContributionUtilities {

	public static RootEntity findSource(String source)
	{
		RootEntity sourceEntity = ThingUtilities.findThingDirect(source);
		
		// The user manager is asked only when no thing matches, so a name held by both resolves to
		// the thing.
		if(sourceEntity==null)
			sourceEntity = UserManager.getInstance().getEntityDirect(source);
			
		return sourceEntity;
	}
	
	public static BrilabexRelationshipTypes getSourceType(RootEntity entity)
	{
		if(entity!=null)
		{
			return NodeUtilities.getNodeType(NodeUtilities.getNodeFromID(entity.getID()));
		}
		// A null entity gives Unknown and does not touch the node store.
		return BrilabexRelationshipTypes.Unknown;
	}
	
}
