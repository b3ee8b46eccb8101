package com.brilabex.things.events;

import com.brilabex.handlers.IServiceHandler;

import java.util.ArrayList;

/**
 * This represents an event handler cache
 * This should not be used publicly unless you are an experienced
 * developer. Modifying the contents or use of this class may
 * cause unexpected results
 */
public class EventHandlerList extends ArrayList<IServiceHandler> {

}
