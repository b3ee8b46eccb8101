/*
 * Holds the set of subscriber names for one property or event. The count is the set size, so
 * adding the same name twice counts once, and subscribed means at least one name.
 */
package com.brilabex.system.subsystems.federation.subscriptions;

import java.util.HashSet;

public class SubscriptionCounter {

	public SubscriptionCounter(){
	}
	
	public HashSet<String> getSubscribers(){
		return _subscribers;
	}
	
	public void addSubscriber(String name){
		_subscribers.add(name);
	}
	
	public void removeSubscriber(String name){
		try{
			_subscribers.remove(name);
		}
		catch(Exception eRemove){
			//do nothing here;
		}
	}
	
	public int getSubscriptionCount() {
		return _subscribers.size();
	}
	
	public boolean isSubscribed(){
		return getSubscriptionCount() > 0;
	}
	
	HashSet<String> _subscribers = new HashSet<String>();
	
}
