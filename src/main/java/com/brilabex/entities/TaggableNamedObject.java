/*
 * Adds a tag collection to a named object. The tags start empty and can be replaced by a
 * constructor or by setTags.
 */
package com.brilabex.entities;

import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.types.NamedObject;
import com.brilabex.types.TagCollection;

public class TaggableNamedObject extends NamedObject implements ITaggableObject {

	/*
	 * Data Members
	 */
	public TagCollection _modelTags = new TagCollection();
	
	/**
	 * TaggableNamedObject
	 */
	public TaggableNamedObject() {
		super();
	}
	
	/**
	 * TaggableNamedObject
	 * 
	 * @param name
	 * @param description
	 */
	public TaggableNamedObject(String name, String description) {
		super(name, description);
	}
	
	/**
	 * TaggableNamedObject
	 * 
	 * @param name
	 * @param description
	 * @param tags
	 */
	public TaggableNamedObject(String name, String description, TagCollection tags) {
		super(name, description);
		// The given collection is kept as the instance, not copied, so later changes by the caller
		// show through getTags.
		_modelTags = tags;
	}
	
	@Override
	public TagCollection getTags() {
		return _modelTags;
	}
	
	@Override
	public void setTags(TagCollection value) {
		_modelTags = value;
	}
}
