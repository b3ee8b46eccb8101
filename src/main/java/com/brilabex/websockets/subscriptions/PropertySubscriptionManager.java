/*
 * Pushes property value changes to websocket subscribers. One shared instance scans every stored
 * subscriber collection and picks each one whose list for the thing names the property or the
 * wildcard "*". To each match it sends a JSON message of type property with the thing, the
 * property and the serialized value.
 */
package com.brilabex.websockets.subscriptions;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.Iterator;

import javax.websocket.Session;

import org.json.JSONObject;

public class PropertySubscriptionManager extends SubscriptionManager {
	/**
	 * Volatile so the double-checked lock in getInstance hands every thread a fully built
	 * instance.
	 */
	private static volatile PropertySubscriptionManager singleton = null;

	// private constructor
	private PropertySubscriptionManager() {
	}

	public static PropertySubscriptionManager getInstance() {
		if (singleton == null) {
			synchronized (PropertySubscriptionManager.class) {
				if (singleton == null) {
					singleton = new PropertySubscriptionManager();
				}
			}
		}
		return singleton;
	}

	public void processDataChange(String thing, String property, VTQ newValue) {
		SubscriptionCollection subscriptions = null;
		SubscriptionList subscription_list = null;
		Session outbound = null;
		JSONObject jo = null;
		JSONObject jsonContent = null;
		Iterator<SubscriptionCollection> subscribersIt = getSubscribers().values().iterator();

		while (subscribersIt.hasNext()) {
			subscriptions = subscribersIt.next();
			if (subscriptions.containsKey(thing)) {
				subscription_list = subscriptions.get(thing);
				if ((subscription_list.contains(property)) || (subscription_list.contains("*"))) {					
					/*
					 * format of response is: { "type": "property", "content":
					 * {"source": <source>, "sourceProperty": <property>,
					 * "value" : <value> } }
					 */
					outbound = subscriptions.getOutbound();
					try {
						// The message is built once, on the first match, and reused for every
						// later recipient of the same change.
						if (jo == null) {
							jo = JSONUtilities.createJSON();
							jo.put("type", "property");
							jsonContent = JSONUtilities.createJSON();
							jo.put("content", jsonContent);
							jsonContent.put("source", thing);
							jsonContent.put("sourceProperty", property);
							jsonContent.put("value", newValue.getValue().getJSONSerializedValue());
						}
						// Each send blocks until the async send finishes; any exception is caught
						// so the remaining subscribers are still tried.
						outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jo)).get();
					} catch (Exception e) {
					}
				}
			}
		}
	}

}
