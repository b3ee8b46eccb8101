/*
 * Turns an entity-reference map into sets of resolved entities, with one static method per entity
 * kind. Each method takes the references stored under its relationship type, resolves each with
 * getReference, drops null results and adds the rest to a new HashSet. Duplicates collapse
 * according to the entities' equals and hashCode.
 */
package com.brilabex.system.dependencies;

import com.brilabex.datashape.DataShape;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;

import java.util.HashSet;

/**
 * Has no state; the four methods differ only in relationship type key and cast.
 */
public class DependencyUtilities
{
	public static HashSet<Thing> getDependentThings(EntityReferenceTypeMap dependencies)
	{
		HashSet<Thing> dependentEntities = new HashSet<Thing>();

		for (EntityReference dependency : dependencies.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Thing))
		{
			// The cast assumes every reference under the Thing key resolves to a Thing; any other
			// type throws ClassCastException.
			Thing entity = (Thing) dependency.getReference();
			
			// References whose getReference returns null are skipped rather than added.
			if (entity != null)
			{
				dependentEntities.add(entity);
			}
		}
		
		// A new set on each call; it is empty when no reference resolves.
		return dependentEntities;
	}
	
	public static HashSet<DataShape> getDependentDataShapes(EntityReferenceTypeMap dependencies)
	{
		HashSet<DataShape> dependentEntities = new HashSet<DataShape>();

		for (EntityReference dependency : dependencies.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.DataShape))
		{
			DataShape entity = (DataShape) dependency.getReference();
			
			if (entity != null)
			{
				dependentEntities.add(entity);
			}
		}
		
		return dependentEntities;
	}
	
	public static HashSet<ThingShape> getDependentThingShapes(EntityReferenceTypeMap dependencies)
	{
		HashSet<ThingShape> dependentEntities = new HashSet<ThingShape>();

		for (EntityReference dependency : dependencies.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.ThingShape))
		{
			ThingShape entity = (ThingShape) dependency.getReference();
			
			if (entity != null)
			{
				dependentEntities.add(entity);
			}
		}
		
		return dependentEntities;
	}
	
	public static HashSet<ThingTemplate> getDependentThingTemplates(EntityReferenceTypeMap dependencies)
	{
		HashSet<ThingTemplate> dependentEntities = new HashSet<ThingTemplate>();

		for (EntityReference dependency : dependencies.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate))
		{
			ThingTemplate entity = (ThingTemplate) dependency.getReference();
			
			if (entity != null)
			{
				dependentEntities.add(entity);
			}
		}
		
		return dependentEntities;
	}
}
