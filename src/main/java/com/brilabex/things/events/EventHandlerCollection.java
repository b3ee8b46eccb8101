package com.brilabex.things.events;

import com.brilabex.handlers.IServiceHandler;

import java.util.HashMap;

/**
 * This represents a list of the event handlers for a given thing.
 * This should not be used publicly unless you are an experienced
 * developer. Modifying the contents or use of this class may
 * cause unexpected results
 */
public class EventHandlerCollection extends HashMap<String, IServiceHandler> {

}
