/*
 * Caches entity references in three nested levels: relationship type, then name, then an
 * EntityReferenceTypeMap that groups member names by each member's own type. Each level is created
 * on first access, so every getter and every add or remove call may insert empty entries, even
 * when only reading. Overloads that take an EntityReference split it into its type and name and
 * follow the same path as the type-and-name versions.
 */
package com.brilabex.entities.collections;

import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.entities.EntityReference;
import com.brilabex.relationships.RelationshipTypes;

/**
 * Defines a type of SimplifiedConcurrentHashMap that can be used to cache
 * EntityReferences by their relationship.
 */
public class EntityReferenceCache
		extends SimplifiedConcurrentHashMap<RelationshipTypes.BrilabexRelationshipTypes, EntityReferenceCollectionMap> {

	/**
	 * Returns an EntityReferenceCollectionMap from the cache
	 *
	 * @param type relationship type
	 *
	 * @return EntityReferenceCollectionMap
	 */
	public EntityReferenceCollectionMap getEntityReferenceCollectionMap(
			RelationshipTypes.BrilabexRelationshipTypes type) {
		// This first lookup takes no lock; only a miss takes the monitor on this cache.
		EntityReferenceCollectionMap map = this.get(type);

		if (map == null) {
			synchronized (this) {
				// Checks again under the lock so that two threads that both missed cannot each
				// install a map, which would leave one thread's members in a map the other then
				// replaces.
				map = this.get(type);
				if (map == null) {
					map = new EntityReferenceCollectionMap();
					this.put(type, map);
				}
			}
		}

		return map;
	}

	public EntityReferenceCollection getEntityReferenceCollection(RelationshipTypes.BrilabexRelationshipTypes type,
			String name) {
		// The returned collection is built fresh by EntityReferenceTypeMap.getEntityCollection, so
		// changing it does not change the cache; use addMember or removeMember instead.
		return getEntityReferenceCollectionMap(type).getEntityReferenceCollection(name);
	}

	public EntityReferenceCollection getEntityReferenceCollection(EntityReference reference) {
		return getEntityReferenceCollectionMap(reference.getType()).getEntityReferenceCollection(reference.getName());
	}

	public EntityReferenceTypeMap getEntityReferenceTypeMap(RelationshipTypes.BrilabexRelationshipTypes type,
			String name) {
		return getEntityReferenceCollectionMap(type).getEntityReferenceTypeMap(name);
	}

	public EntityReferenceTypeMap getEntityReferenceTypeMap(EntityReference reference) {
		return getEntityReferenceCollectionMap(reference.getType()).getEntityReferenceTypeMap(reference.getName());
	}

	public void addMember(RelationshipTypes.BrilabexRelationshipTypes type, String name, EntityReference member) {
		this.getEntityReferenceCollectionMap(type).getEntityReferenceTypeMap(name).addMember(member);
	}

	public void removeMember(RelationshipTypes.BrilabexRelationshipTypes type, String name, EntityReference member) {
		this.getEntityReferenceCollectionMap(type).getEntityReferenceTypeMap(name).removeMember(member);
	}

	public void addMembers(RelationshipTypes.BrilabexRelationshipTypes type, String name,
			EntityReferenceCollection members) {
		this.getEntityReferenceCollectionMap(type).getEntityReferenceTypeMap(name).addMembers(members);
	}

	public void removeMembers(RelationshipTypes.BrilabexRelationshipTypes type, String name,
			EntityReferenceCollection members) {
		this.getEntityReferenceCollectionMap(type).getEntityReferenceTypeMap(name).removeMembers(members);
	}

	public void addMember(EntityReference to, EntityReference member) {
		this.addMember(to.getType(), to.getName(), member);
	}

	public void removeMember(EntityReference to, EntityReference member) {
		this.removeMember(to.getType(), to.getName(), member);
	}

	public void addMembers(EntityReference to, EntityReferenceCollection members) {
		this.addMembers(to.getType(), to.getName(), members);
	}

	public void removeMembers(EntityReference to, EntityReferenceCollection members) {
		this.removeMembers(to.getType(), to.getName(), members);
	}

	public void removeAllMembers(EntityReference to) {
		// Drops the whole entry for that name rather than emptying it; a later lookup recreates an
		// empty one.
		getEntityReferenceCollectionMap(to.getType()).removeAllMembers(to.getName());
	}
}
