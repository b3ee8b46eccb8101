package com.brilabex.things.events;

import java.util.HashMap;

/**
 * This is a list of the event handler keys serving a given thing.
 * This should not be used publicly unless you are an experienced
 * developer. Modifying the contents or use of this class may
 * cause unexpected results
 */
public class ActiveSubscriptionCollection extends HashMap<String, ActiveEventHandlerCollection> {
}
