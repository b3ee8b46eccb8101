/*
 * Holds the subscribers of one manager together with the reference counts derived from them.
 * Adding a subscriber counts every thing and name pair in its collection before storing the
 * collection by id. Removing a subscriber subtracts the same pairs, so the counts match the stored
 * collections as long as a collection is not changed while stored.
 */
package com.brilabex.websockets.subscriptions;

import java.util.Iterator;

public class SubscriptionManager {
    protected SubscriberCollection _subscriberList = new SubscriberCollection();
    protected MasterSubscriptionCollection _masterSubscriptionCollection = new MasterSubscriptionCollection();

    /**
     * Each name in each list adds one, so a pair listed by two subscribers reaches a count of 2.
     */
    public void addSubscriber(int id, SubscriptionCollection subscriptionCollection) {
        SubscriptionList subscriptionList = null;
        Iterator thingIt = subscriptionCollection.keySet().iterator();
        while (thingIt.hasNext()) {
            // get thing
            String thingName = (String) thingIt.next();
            subscriptionList = subscriptionCollection.get(thingName);
            Iterator subNameIt = subscriptionList.iterator();
            while (subNameIt.hasNext()) {
                _masterSubscriptionCollection.incrementSubscriptionCounter(thingName, (String) subNameIt.next());
            }
        }
        getSubscribers().put(id, subscriptionCollection);
    }
    
    public boolean isSubscribed(String sourceName, String sourceProperty) {
        return getSubscriptions().isSubscribed(sourceName, sourceProperty);
    }

    /**
     * An unknown id does nothing. Otherwise each pair is decremented once before the collection is
     * dropped, so a pair shared with another subscriber stays subscribed.
     */
    public void removeSubscriber(int id) {
        SubscriptionCollection subscriptionCollection = getSubscribers().get(id);
        // unsubscribe from master subscription collection
        if (subscriptionCollection != null) {
            Iterator thingIt = subscriptionCollection.keySet().iterator();
            SubscriptionList subscriptionList = null;
            while (thingIt.hasNext()) {
                // get thing
                String thingName = (String) thingIt.next();
                subscriptionList = subscriptionCollection.get(thingName);
                Iterator subNameIt = subscriptionList.iterator();
                while (subNameIt.hasNext()) {
                    _masterSubscriptionCollection.decrementSubscriptionCounter(thingName, (String) subNameIt.next());
                }
            }
            getSubscribers().remove(Integer.valueOf(id));
        }
    }

    public SubscriberCollection getSubscribers() {
        return _subscriberList;
    }

    public MasterSubscriptionCollection getSubscriptions() {
        return _masterSubscriptionCollection;
    }
}
