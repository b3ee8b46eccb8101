/*
 * Maps string keys to lists of event handlers, adding no behavior.
 */
package com.brilabex.things.events;

import java.util.HashMap;

public class ActiveEventHandlerCollection extends HashMap<String, EventHandlerList> {
}
