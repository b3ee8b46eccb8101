package com.brilabex.entities.interfaces;

import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.types.collections.ValueCollection;

import org.joda.time.DateTime;

/**
 * Entity that can fire events. Its instance event definitions can be fetched by name or as a whole
 * collection. Firing may throw, so callers must handle the failure.
 */
public interface IEventProvider extends IPersistable {

	/**
	 * Fires this specific Event. If the Event is Asynchronous, adds it to this Entity's event queue. If the event is
	 * marked Synchronous, it should be immediately published to any event subscribers and then removed from the queue.
	 *
	 * @param eventDefinition The Event Definition owning the Event to be fired.
	 *
	 * @param eventTime Time stamp of the event
	 *
	 * @param values The ValueCollection of values comprising the event.
	 */
	public void fireEvent( EventDefinition eventDefinition, DateTime eventTime, ValueCollection values ) throws Exception;
	
	/**
	 * Fetches specific instance event definitions
	 * @param name
	 * @return
	 */
	public EventDefinition getInstanceEventDefinition(String name);
	
	/**
	 * Fetches all instance event definitions
	 * @return
	 */
	public EventDefinitionCollection getInstanceEventDefinitions();
	
}
