package com.brilabex.persistence.neo4j.relationships;

import com.brilabex.relationships.RelationshipTypes;

import java.util.HashMap;

import org.neo4j.graphdb.DynamicRelationshipType;
import org.neo4j.graphdb.RelationshipType;

/** 
 * 
 * RelationshipTypes Wrapper Class for Neo4J graphdb use
 * 
 */

public class Neo4JRelationships {
	
	/**
	 * Only top-level entity collection types are registered, keyed by enum constant name. The
	 * Neo4j relationship type carries that same name.
	 */
	public static HashMap<String, RelationshipType> ENTITY_RELATIONSHIP_TYPES = new HashMap<String, RelationshipType> ();
	
	static {
		
		//loop through our relationship type list and create Neo types
		
		for (RelationshipTypes.BrilabexRelationshipTypes type : RelationshipTypes.BrilabexRelationshipTypes.values()) {
						
			if (type.isTopLevelEntityCollection()) {
				
				ENTITY_RELATIONSHIP_TYPES.put(type.name(), DynamicRelationshipType.withName(type.name()));
			}			
		}
	}

	
	/**
	 * Get the Neo4J relationship type for a top level entity collection type
	 * @param type
	 * @return
	 */
	public static RelationshipType getEntityRelationshipType (RelationshipTypes.BrilabexRelationshipTypes type) {
		
		// Returns null for any type that is not a top-level entity collection.
		return ENTITY_RELATIONSHIP_TYPES.get(type.name());
	}
}
