/*
 * An object with a name and a description, each readable and writable.
 */
package com.brilabex.types;

public interface INamedObject {
	public String getName();
	public void setName(String value);
	public String getDescription();
	public void setDescription(String value);
}
