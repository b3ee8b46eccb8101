package com.brilabex.system.globals;

import com.brilabex.entities.RootEntity;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

/**
 * Root entity whose entity type is always Globals; it adds no fields or behaviour of its own.
 */
public class GlobalSettings extends RootEntity {
	/**
	 * Constructor
	 */
	public GlobalSettings()
	{
	}
	
	/**
	 * Returns the relationship type of this Entity
	 * @return the Globals relationship type
	 */
	@Override
	public BrilabexRelationshipTypes  getEntityType() {
		return BrilabexRelationshipTypes.Globals;
	}
}
