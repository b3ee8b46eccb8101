package com.brilabex.system.subsystems.federation.subscriptions;

import java.util.HashMap;

/**
 * A map that stores property/event names as keys and counters as the value
 *
 */
public class SubscriptionMap extends HashMap<String, SubscriptionCounter> {

}
