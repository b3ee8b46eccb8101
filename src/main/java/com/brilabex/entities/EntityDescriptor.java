/*
 * Holds a flat, read-only description of an entity: its id, name, description and type, plus the
 * name and type of its parent collection. It is filled either from a live entity, looked up
 * directly, or from explicit values, and it can be turned into a ValueCollection of string
 * primitives.
 */
package com.brilabex.entities;

import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

public class EntityDescriptor {
	private String _name;
	private String _id;
	private String _description;
	private BrilabexRelationshipTypes _type;
	private String _parentName;
	private BrilabexRelationshipTypes _parentType;
	
	public EntityDescriptor(EntityReference entityReference) {
		// Resolves the reference to its entity first, so the descriptor reflects whatever the
		// entity manager currently returns for that name and type.
		this(entityReference.getReference());
	}
	
    public EntityDescriptor(RootEntity entity) {
    	_id = entity.getID();
    	_name = entity.getName();
    	_description = entity.getDescription();
    	_type = entity.getEntityType();
    	
    	// The parent type is the collection type of the manager registered for this entity's type,
    	// and the parent name is just that enum constant's name.
    	_parentType = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(_type).getCollectionType();
    	_parentName = _parentType.name();
    }
    
    public EntityDescriptor(String id, String name, String description, BrilabexRelationshipTypes type, String parentName, BrilabexRelationshipTypes parentType) {
    	_id = id;
    	_name = name;
    	_description = description;
    	_type = type;
    	_parentType = parentType;
    	_parentName = parentName;
    }
    
    public String getID() {
    	return _id;
    }
	
    public String getName() {
		return _name;
	}
	
	public String getDescription() {
		return _description;
	}

	public BrilabexRelationshipTypes getType() {
		return _type;
	}

	public String getParentName() {
		return _parentName;
	}	

	public BrilabexRelationshipTypes getParentType() {
		return _parentType;
	}
	
	/**
	 * Type, id, name and description are always written. The parent keys are added only when
	 * non-null, so rows built from the explicit constructor may lack them.
	 */
	public ValueCollection toValueCollection(){
		ValueCollection values = new ValueCollection();
		
		values.put("type", new StringPrimitive(getType().name()));
		values.put("id", new StringPrimitive(getID()));
		values.put("name", new StringPrimitive(getName()));
		values.put("description", new StringPrimitive(getDescription()));
		
		if (getParentType() != null) {
			values.put("parentType", new StringPrimitive(getParentType().name()));
		}
		
		if (getParentName() != null) {
			values.put("parentName", new StringPrimitive(getParentName()));
		}
		
		return values;
	}
}
