/*
 * Delivers each event to the websocket subscribers that asked for it. One shared instance scans
 * every stored subscriber collection, matches the event's source and local event descriptor, and
 * sends a JSON message of type event over each match's session.
 */
package com.brilabex.websockets.subscriptions;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.things.events.BrilabexEvent;

import java.util.Iterator;

import javax.websocket.Session;

import org.json.JSONObject;

public class EventSubscriptionManager extends SubscriptionManager {
	/**
	 * Volatile so the double-checked lock in getInstance publishes a fully built instance to every
	 * thread.
	 */
	private static volatile EventSubscriptionManager singleton = null;

	// private constructor
	private EventSubscriptionManager() {
	}

	public static EventSubscriptionManager getInstance() {
		if (singleton == null) {
			synchronized (EventSubscriptionManager.class) {
				if (singleton == null) {
					singleton = new EventSubscriptionManager();
				}
			}
		}
		return singleton;
	}

	public void processEvent(BrilabexEvent event) {
		SubscriptionCollection subscriptions = null;
		SubscriptionList subscription_list = null;
		Session outbound = null;
		JSONObject jo = null;
		JSONObject jsonContent = null;
		Iterator<SubscriptionCollection> subscribersIt = getSubscribers().values().iterator();

		while (subscribersIt.hasNext()) {
			subscriptions = subscribersIt.next();
			if (subscriptions.containsKey(event.getSource())) {
				subscription_list = subscriptions.get(event.getSource());
				// A collection with no entry for the event source gets nothing, and so does one
				// whose list for that source lacks this descriptor.
				if (subscription_list.contains(event.getLocalEventDescriptor())) {
					outbound = subscriptions.getOutbound();
					/*
					 * format of response is: { "type": "event", "content":
					 * {"source": <source>, "sourceProperty": <property>,
					 * "eventName": <eventName>, "eventData" : <eventValue> } }
					 */
					try {
						// The message is built once, on the first match, and the same text is
						// reused for every later recipient of this event; sourceProperty is left
						// out when it is empty.
						if (jo == null) {
							jo = JSONUtilities.createJSON();
							jo.put("type", "event");
							jsonContent = JSONUtilities.createJSON();
							jo.put("content", jsonContent);
							jsonContent.put("eventName", event.getEventName());
							jsonContent.put("timestamp", event.getEventTime().getMillis());
							jsonContent.put("source", event.getSource());
							if (StringUtilities.isNonEmpty(event.getSourceProperty())) {
								jsonContent.put("sourceProperty", event.getSourceProperty());
							}
							jsonContent.put("eventData", event.getEventData().toJSON());
						}
						// Each send waits for the async send to finish, so recipients are served
						// one after another. Any exception here or while building the message is
						// caught, and the loop goes on to the next subscriber.
						outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jo)).get();
					} catch (Exception e) {
					}

				}
			}
		}
	}

}
