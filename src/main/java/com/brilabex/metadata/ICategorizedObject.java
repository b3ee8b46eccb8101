/*
 * Gets and sets a string category on an implementing object.
 */
package com.brilabex.metadata;

public interface ICategorizedObject {
	public String getCategory();
	public void setCategory(String category);
}
