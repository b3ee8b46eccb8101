/*
 * Maps a subscription name to how many subscribers currently hold it.
 */
package com.brilabex.websockets.subscriptions;

import java.util.HashMap;

public class SubscriptionCounter extends HashMap<String, Integer> {

}
