package com.brilabex.system.subsystems.federation.subscriptions;

import com.brilabex.common.utils.CollectionUtilities;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Maps a thing name to an event name to the names of its subscribers.
 */
public class ThingEventSubscriptionMap extends HashMap<String, SubscriptionMap>{

	public ThingEventSubscriptionMap(){
	}
	
	/**
	 * Checks whether an event is subscribed to
	 * 
	 * @param thing The name of the thing
	 * @param event the name of the desired property/event on that thing
	 * @return true - subscribed | false - not subscribed
	 */
	public boolean isSubscribedToEvent(String thing,String event){
		boolean result = false;
		SubscriptionMap subscriptions = get(thing);
		
		if (subscriptions == null) 
			result = false;
		else{
			SubscriptionCounter counter = subscriptions.get(event);
			
			if (counter == null)
				result = false;
			else
				result = counter.isSubscribed();
		}
		
		return result;
	}
	
	/**
	 * Checks whether the given shared thing is subscribed to
	 * 
	 * @param thingName The name of the shared thing
	 * @return true - subscribed | false - not subscribed
	 */
    public boolean isSubscribedToThing (String thingName) {
        // True while the thing has any event entry, even one whose counter has no subscribers
        // left.
        return CollectionUtilities.isNonEmpty(this.get(thingName));
    }
	
    /**
     * Returns a new empty set when nothing matches, otherwise the counter's live set.
     */
    public HashSet<String> getSubscribers(String thing,String event){
    	HashSet<String> result = null;
    	SubscriptionMap subscriptions = get(thing);
    	
    	if (subscriptions == null)
    		result = new HashSet<String>();
    	else{
    		SubscriptionCounter counter = subscriptions.get(event);
    		
    		if (counter == null)
        		result = new HashSet<String>();
    		else
    			result = counter.getSubscribers();
    	}
    	
    	return result;
    }
    
	public void addSubscription(String subscriber,String thing, String event){
		
		SubscriptionMap map = get(thing);
		
		if (map == null){
			map = new SubscriptionMap();
			put(thing,map);
		}
		
		SubscriptionCounter counter = map.get(event);
		
		if (counter == null){
			counter = new SubscriptionCounter();
			map.put(event, counter);
		}
		
		// Repeating a subscriber for the same event leaves the count unchanged.
		counter.addSubscriber(subscriber);
	}
	
	/**
	 * Removes all subscriptions on this thing
	 * 
	 * @param thing the name of the thing to remove
	 */
	public void removeAllForThing(String thing){
		try{
			this.remove(thing);
		}
		catch(Exception eRemove){
			//do nothing;
		}
	}
	
	public void removeSubscription(String subscriber,String thing,String event){
		SubscriptionMap map = get(thing);
		
		if (map == null)
			return;
		
		SubscriptionCounter counter = map.get(event);
		
		if (counter == null)
			return;
		
		// The counter and the thing entry stay in place after the last subscriber leaves, so
		// isSubscribedToThing can still be true.
		counter.removeSubscriber(subscriber);
	}
	
}
