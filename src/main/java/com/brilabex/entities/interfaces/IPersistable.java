package com.brilabex.entities.interfaces;

import com.brilabex.persistence.IPersistableObject;

/**
 * A persisted entity, known by its name as well as by its persistence ID, which it lacks until it
 * is first stored.
 */
public interface IPersistable extends IPersistableObject {

	public String getName();

	/**
	 * False until the entity is first stored and given its persistence ID.
	 */
	public boolean hasID();

}
