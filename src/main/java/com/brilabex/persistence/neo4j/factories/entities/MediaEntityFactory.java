package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.media.MediaEntity;

import org.neo4j.graphdb.Node;

public class MediaEntityFactory extends RootEntityFactory<MediaEntity>
{	
	//PUBLIC INTERFACE
	@Override
	public MediaEntity fromStorage(String id) throws Exception
	{
		
		// Only root fields and permissions are loaded; the stored content property is never read
		// back here.
		MediaEntity mediaEntity = new MediaEntity();
		Node node = NodeUtilities.getNodeFromID(id);
		mediaEntity.setID(id);
		readRootEntityFromNeo(node,mediaEntity);
		
		
		readPermissionsFromNeo(node,mediaEntity);
		
		return mediaEntity;
	}
	
	@Override
	public String toStorage(MediaEntity entity) throws Exception
	{
		// Check to see if we're replacing an existing mediaEntity
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		if(node == null){
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.MediaEntity);
		}
		
		// Content is written from the imported bytes and then cleared from the entity, so after
		// saving the entity no longer holds the content.
		writeRootEntityToNeo(node, entity);
		
		// Handle the content
		// Set the bytes directly to the artifact.
		if(entity.getImportedContent() != null){
			node.setProperty("content", entity.getImportedContent());
		}
		// The imported content has been stored, so clear it from the entity.
		entity.clearImportedContent();
		
		return entity.getID();
	}
}
