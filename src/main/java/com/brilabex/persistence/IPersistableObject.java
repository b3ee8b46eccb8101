package com.brilabex.persistence;

/**
 * Base persistence support to determine if an object has been persisted and
 * provide a persistence ID to interact with the persistence layer.
 */
public interface IPersistableObject {

	/**
	 * Returns the peristence ID associated with this object.
	 * 
	 * @return a String repesentation of the persistence ID associated with this
	 *         object. If an object has not been persisted yet, the ID will be
	 *         null.
	 */
	public abstract String getID();

	/**
	 * Allows for the association of a persistence ID with this object.
	 * 
	 * @param value
	 *            a String representing a persistence layer ID to be associated
	 *            with this object.
	 */
	public abstract void setID(String value);

}
