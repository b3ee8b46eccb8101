package com.brilabex.things.events;

import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;

/**
 * This class represents a thing start event
 * This should not be used publicly unless you are an experienced
 * developer. Modifying the contents or use of this class may
 * cause unexpected results
 */
public class ThingStartEvent {

	public static final String THING_START_EVENT = "ThingStart"; 

	public static BrilabexEvent createThingStartEvent(Thing thing) throws Exception
	{
		BrilabexEvent event = new BrilabexEvent();
		event.setSource(thing.getName());
		event.setEventName(THING_START_EVENT);
		// The event carries an empty InfoTable with no data shape rather than null data.
		event.setEventData(new InfoTable());
		
		return event;
	}
}
