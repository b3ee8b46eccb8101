/*
 * Keeps a reference count for each thing name and subscription name, so several subscribers asking
 * for the same pair are tracked as one number. Increment and decrement create the per-thing
 * counter map on demand. A count that falls to zero is removed rather than stored, and lookups
 * report a missing thing or name as zero.
 */
package com.brilabex.websockets.subscriptions;

import java.util.HashMap;

public class MasterSubscriptionCollection extends HashMap<String, SubscriptionCounter> {

    public MasterSubscriptionCollection() {

    }

    public void addSubscription(String thingName, String subName) {

    }

    public void removeSubscription(String thingName, String subName) {

    }

    public SubscriptionCounter getSubscriptionCounter(String thingName) {
        return get(thingName);
    }

    /**
     * Expects a non-null counter map, which callers get from createSubscriptionCounter or check
     * for null first.
     */
    public Integer getSubscriptionCount(SubscriptionCounter counterList, String subName) {
        return counterList.get(subName);
    }

    public SubscriptionCounter createSubscriptionCounter(String thingName) {
        SubscriptionCounter counterList = getSubscriptionCounter(thingName);
        if (counterList == null) {
            counterList = new SubscriptionCounter();
            put(thingName, counterList);
        }
        return counterList;
    }

    /**
     * An absent name starts at 1 and an existing count goes up by one, so two increments of the
     * same pair leave it at 2.
     */
    public void incrementSubscriptionCounter(String thingName, String subName) {
        SubscriptionCounter counterList = createSubscriptionCounter(thingName);
        Integer currentCount = getSubscriptionCount(counterList, subName);
        if (currentCount == null) {
            counterList.put(subName, new Integer(1));
        } else {
            currentCount = new Integer(currentCount + 1);
            counterList.put(subName, currentCount);
        }
    }

    /**
     * Decrementing an absent name changes nothing. At count 1 the entry is removed, so after two
     * increments and two decrements the pair reads 0 and isSubscribed turns false. The per-thing
     * map itself stays, even when empty.
     */
    public void decrementSubscriptionCounter(String thingName, String subName) {
        SubscriptionCounter counterList = createSubscriptionCounter(thingName);
        Integer currentCount = getSubscriptionCount(counterList, subName);
        if (currentCount == null) {
            // do nothing
        } else {
            if (currentCount == 1) {
                counterList.remove(subName);
            } else {
                currentCount = new Integer(currentCount - 1);
                counterList.put(subName, currentCount);
            }
        }
    }

    public int getSubscriptionCurrentCount(String sourceName, String sourceProperty) {
        SubscriptionCounter counterList = getSubscriptionCounter(sourceName);
        if (counterList == null) {
            return 0;
        }
        Integer currentCount = getSubscriptionCount(counterList, sourceProperty);
        if (currentCount == null) {
            return 0;
        }
        return currentCount;
    }

    public boolean isSubscribed(String thingName, String subName) {
        return getSubscriptionCurrentCount(thingName, subName) > 0 ? true : false;
    }
}
