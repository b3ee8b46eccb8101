/*
 * A plain ArrayList of strings with no added behaviour.
 */
package com.brilabex.websockets.subscriptions;

import java.util.ArrayList;

public class SubscriptionList extends ArrayList<String> {

}
