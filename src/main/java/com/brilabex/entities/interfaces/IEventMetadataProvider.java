package com.brilabex.entities.interfaces;

import com.brilabex.metadata.EventDefinition;

/**
 * Source of the event definitions that subscriptions are resolved against, including the ones the
 * entity inherits.
 */
public interface IEventMetadataProvider {

	/**
	 * Looked up by event name; inherited definitions count as the entity's own.
	 */
	public EventDefinition getEffectiveEventDefinition(String eventName);

}
