/*
 * Maps a subscriber id to that subscriber's subscription collection.
 */
package com.brilabex.websockets.subscriptions;

import com.brilabex.common.utils.SimplifiedConcurrentHashMap;

public class SubscriberCollection extends SimplifiedConcurrentHashMap<Integer, SubscriptionCollection> {

}
