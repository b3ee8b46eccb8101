/*
 * List of events collected during one handler's execution and later dispatched to their source
 * things. Dispatch goes in insertion order.
 */
package com.brilabex.system.subsystems.eventprocessing;

import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.things.Thing;
import com.brilabex.things.events.BrilabexEvent;

import java.util.ArrayList;

public class QueuedEvents extends ArrayList<BrilabexEvent> {

	public void dispatchEvents() throws Exception {
		for(BrilabexEvent event : this) {
			Thing thing = ThingUtilities.findThingDirect(event.getSource());
			// Stops at the first unknown source; events before it have already been dispatched and
			// those after it are not.
			if (thing == null) {
				throw new Exception("Invalid Thing In Event " + event.getEventDescriptor() + ":" + event.getSource());
			}
			thing.dispatchBackgroundEvent(event);
		}
	}
	
	@Override
	public QueuedEvents clone() {
		QueuedEvents queuedEvents  = new QueuedEvents();
		for(BrilabexEvent event : this) {
			queuedEvents.add(event);
		}
		return queuedEvents;
	}
}
