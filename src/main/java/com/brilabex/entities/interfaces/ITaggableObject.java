/*
 * Lets an object's tag collection be read and replaced as a whole.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.types.TagCollection;

public interface ITaggableObject {

	public TagCollection getTags();

	public void setTags(TagCollection value);

}
