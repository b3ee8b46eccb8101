/*
 * Holds one subscriber's subscriptions, mapping each thing or source name to its list of
 * subscribed names, along with the id and the session messages go out on.
 */
package com.brilabex.websockets.subscriptions;

import java.util.HashMap;

import javax.websocket.Session;

public class SubscriptionCollection extends HashMap<String, SubscriptionList> {
	private final int id;
	private final Session outbound;

	public SubscriptionCollection(int id, Session outbound) {
		this.id = id;
		this.outbound = outbound;
	}

	public int getId() {
		return id;
	}

	public Session getOutbound() {
		return outbound;
	}
}
