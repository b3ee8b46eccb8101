/*
 * Stores member names as a set and discards each reference's type, so one instance holds the
 * members of a single type, as EntityReferenceTypeMap uses it.
 */
package com.brilabex.entities.collections;

import com.brilabex.entities.EntityReference;

import java.util.HashSet;

public class EntityReferenceNameMap extends HashSet<String> {

	public void addMember(EntityReference member) {
		// Adding a name that is already present changes nothing.
		this.add(member.getName());
	}

	public boolean hasMember(EntityReference member) {
		return hasMember(member.getName());
	}

	public boolean hasMember(String name) {
		return this.contains(name);
	}

	public void removeMember(EntityReference member) {
		this.remove(member.getName());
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
}
