/*
 * Groups member names by relationship type, one EntityReferenceNameMap per type, created on first
 * use under the same double-checked lock as the other maps. References are rebuilt from a type and
 * a name only when a caller asks for a collection. Bulk operations that take another
 * EntityReferenceTypeMap go through such a rebuilt collection. Member identity is therefore the
 * pair of type and name.
 */
package com.brilabex.entities.collections;

import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.relationships.RelationshipTypes;

public class EntityReferenceTypeMap
		extends SimplifiedConcurrentHashMap<RelationshipTypes.BrilabexRelationshipTypes, EntityReferenceNameMap> {
	public EntityReferenceNameMap getEntityReferenceNameMap(RelationshipTypes.BrilabexRelationshipTypes type) {
		EntityReferenceNameMap entityReferenceMap = this.get(type);

		if (entityReferenceMap == null) {
			synchronized (this) {
				// Rechecks under the lock so that two callers that both missed end up sharing one
				// name set for the type.
				entityReferenceMap = this.get(type);
				if (entityReferenceMap == null) {
					entityReferenceMap = new EntityReferenceNameMap();
					this.put(type, entityReferenceMap);
				}
			}
		}

		return entityReferenceMap;
	}

	public EntityReferenceNameMap getEntityReferenceMap(EntityReference member) {
		return getEntityReferenceNameMap(member.getType());
	}

	public EntityReferenceCollection getEntityCollection() {
		EntityReferenceCollection collection = new EntityReferenceCollection();

		// The order of the result follows the key set and each HashSet, so it is not stable; each
		// type and name pair appears once.
		for (RelationshipTypes.BrilabexRelationshipTypes type : this.keySet()) {
			EntityReferenceNameMap entities = this.get(type);

			for (String name : entities) {
				collection.addMember(new EntityReference(name, type));
			}
		}

		return collection;
	}

	public EntityReferenceCollection getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes type) {
		EntityReferenceCollection collection = new EntityReferenceCollection();

		// Reads without creating, so asking for an unused type leaves the map unchanged and
		// returns an empty collection.
		EntityReferenceNameMap entities = this.get(type);

		if (entities != null) {
			for (String name : entities) {
				collection.addMember(new EntityReference(name, type));
			}
		}

		return collection;
	}

	public boolean containsMember(RelationshipTypes.BrilabexRelationshipTypes type, String name) {
		// This lookup creates an empty name set for the type when none exists, so a membership
		// check can add a key.
		EntityReferenceNameMap nameMap = this.getEntityReferenceNameMap(type);
		if (nameMap == null) {
			return false;
		}

		return nameMap.hasMember(name);
	}

	public boolean containsMember(EntityReference member) {
		return containsMember(member.getType(), member.getName());
	}

	public void addMember(EntityReference member) {
		getEntityReferenceNameMap(member.getType()).addMember(member);
	}

	public void removeMember(EntityReference member) {
		this.getEntityReferenceNameMap(member.getType()).removeMember(member);
	}

	public void addMember(RootEntity member) {
		addMember(new EntityReference(member));
	}

	public void removeMember(RootEntity member) {
		removeMember(new EntityReference(member));
	}

	public void addMembers(EntityReferenceCollection members) {
		for (EntityReference member : members) {
			this.addMember(member);
		}
	}

	public void removeMembers(EntityReferenceCollection members) {
		for (EntityReference member : members) {
			this.removeMember(member);
		}
	}

	public void addMembers(EntityReferenceTypeMap members) {
		this.addMembers(members.getEntityCollection());
	}

	public void removeMembers(EntityReferenceTypeMap members) {
		this.removeMembers(members.getEntityCollection());
	}

	public boolean hasMembers() {
		for (RelationshipTypes.BrilabexRelationshipTypes type : this.keySet()) {
			EntityReferenceNameMap entities = this.get(type);

			// Types whose name set became empty, through removals or lazy creation, still have
			// keys, so only a non-empty set counts.
			if (entities.size() > 0) {
				return true;
			}
		}

		return false;
	}

	public int getDependencyCount() {
		int count = 0;

		for (RelationshipTypes.BrilabexRelationshipTypes type : this.keySet()) {
			EntityReferenceNameMap entities = this.get(type);

			// Sums the set sizes across all types; for example, names a and b under one type and c
			// under another give 3.
			count += entities.size();
		}

		return count;
	}
}
