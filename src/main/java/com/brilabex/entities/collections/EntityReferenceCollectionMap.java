/*
 * Maps a name to an EntityReferenceTypeMap of its members, creating the type map on first access
 * so that add, remove and lookup calls never see a missing entry.
 */
package com.brilabex.entities.collections;

import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.entities.EntityReference;
import com.brilabex.relationships.RelationshipTypes;

public class EntityReferenceCollectionMap
		extends SimplifiedConcurrentHashMap<String, EntityReferenceTypeMap> {

	public EntityReferenceCollection getEntityReferenceCollection(String name) {
		return this.getEntityReferenceTypeMap(name).getEntityCollection();
	}

	public EntityReferenceCollection getEntityReferenceCollection(
			String name, RelationshipTypes.BrilabexRelationshipTypes type) {
		// Returns only members of the given type, or an empty collection when none of that type
		// were ever added.
		return this.getEntityReferenceTypeMap(name).getEntityCollection(type);
	}

	public EntityReferenceCollection getEntityReferenceCollection(
			EntityReference entityReference) {
		// Only the reference's name is used; its type does not select or filter the result.
		return this.getEntityReferenceCollection(entityReference.getName());
	}

	public EntityReferenceTypeMap getEntityReferenceTypeMap(String name) {
		EntityReferenceTypeMap entityReferenceTypeMap = this.get(name);

		if (entityReferenceTypeMap == null) {
			synchronized (this) {
				// Rechecks under the lock so that concurrent first callers for one name share a
				// single type map.
				entityReferenceTypeMap = this.get(name);
				if (entityReferenceTypeMap == null) {
					entityReferenceTypeMap = new EntityReferenceTypeMap();
					this.put(name, entityReferenceTypeMap);
				}
			}
		}

		return entityReferenceTypeMap;
	}

	public void addMember(String name, EntityReference member) {
		this.getEntityReferenceTypeMap(name).addMember(member);
	}

	public void removeMember(String name, EntityReference member) {
		this.getEntityReferenceTypeMap(name).removeMember(member);
	}

	public void addMembers(String name, EntityReferenceCollection members) {
		this.getEntityReferenceTypeMap(name).addMembers(members);
	}

	public void removeMembers(String name, EntityReferenceCollection members) {
		this.getEntityReferenceTypeMap(name).removeMembers(members);
	}

	public void removeAllMembers(String name) {
		// Removes the name's entry outright; a later getEntityReferenceTypeMap call for it creates
		// a fresh, empty map.
		this.remove(name);
	}
}
