package com.brilabex.metadata;

import com.brilabex.types.INamedObject;

/**
 * A named entity that can describe its properties, services and events.
 */
public interface IEntityDefinition extends INamedObject {
	/**
	 * Describes this entity as a thing shape definition; building it may throw.
	 */
	public ThingShapeDefinition getMetadata() throws Exception;
}
