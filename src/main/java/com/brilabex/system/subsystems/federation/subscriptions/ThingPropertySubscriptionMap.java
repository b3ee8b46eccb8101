package com.brilabex.system.subsystems.federation.subscriptions;

import com.brilabex.common.utils.CollectionUtilities;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Maps a thing name to a property name to the names of its subscribers.
 */
public class ThingPropertySubscriptionMap extends HashMap<String, SubscriptionMap>{

	public ThingPropertySubscriptionMap(){
	}
	
	/**
	 * Checks whether an property is subscribed to
	 * 
	 * @param thing The name of the thing
	 * @param property the name of the desired property on that thing
	 * @return true - subscribed | false - not subscribed
	 */
	public boolean isSubscribedToProperty(String thing,String property){
		boolean result = false;
		SubscriptionMap subscriptions = get(thing);
		
		if (subscriptions == null) 
			result = false;
		else{
			SubscriptionCounter counter = subscriptions.get(property);
			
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
        // True while the thing has any property entry, even one whose counter has no subscribers
        // left.
        return CollectionUtilities.isNonEmpty(this.get(thingName));
    }
	
    /**
     * Returns a new empty set when nothing matches, otherwise the counter's live set.
     */
    public HashSet<String> getSubscribers(String thing,String property){
    	HashSet<String> result = null;
    	SubscriptionMap subscriptions = get(thing);
    	
    	if (subscriptions == null)
    		result = new HashSet<String>();
    	else{
    		SubscriptionCounter counter = subscriptions.get(property);
    		
    		if (counter == null)
        		result = new HashSet<String>();
    		else
    			result = counter.getSubscribers();
    	}
    	
    	return result;
    }
    
	public void addSubscription(String subscriber,String thing, String property){
		
		SubscriptionMap map = get(thing);
		
		if (map == null){
			map = new SubscriptionMap();
			put(thing,map);
		}
		
		SubscriptionCounter counter = map.get(property);
		
		if (counter == null){
			counter = new SubscriptionCounter();
			map.put(property, counter);
		}
		
		// Repeating a subscriber for the same property leaves the count unchanged.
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
	
	public void removeSubscription(String subscriber,String thing,String property){
		SubscriptionMap map = get(thing);
		
		if (map == null)
			return;
		
		SubscriptionCounter counter = map.get(property);
		
		if (counter == null)
			return;
		
		// The counter and the thing entry stay in place after the last subscriber leaves, so
		// isSubscribedToThing can still be true.
		counter.removeSubscriber(subscriber);
	}
	
}
