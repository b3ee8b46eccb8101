package com.brilabex.things.events;

import com.brilabex.things.Thing;

import java.util.HashSet;

/**
 * This class is a list of those subscribed to a given event
 * This should not be used publicly unless you are an experienced
 * developer. Modifying the contents or use of this class may
 * cause unexpected results
 */
public class SubscriptionStatus {

	/**
	 * The count is kept apart from the set. addSubscriber() with no thing raises only the count,
	 * and adding the same thing twice counts twice but stores it once.
	 */
	protected int _subscriptionCount = 0;
	protected HashSet<Thing> _subscribedThings = new HashSet<Thing>();

	public HashSet<Thing> getSubscribedThings() {
		return _subscribedThings;
	}

	public void addSubscriber(Thing thing)
	{
		_subscribedThings.add(thing);
		addSubscriber();
	}

	public void addSubscriber()
	{
		++_subscriptionCount;		
	}

	public void removeAllSubscribers()
	{
		_subscriptionCount = 0;	
		_subscribedThings.clear();
	}

	public void removeSubscriber(Thing thing)
	{
		try
		{
			_subscribedThings.remove(thing);
			removeSubscriber();
		}
		catch(Exception eRemove)
		{
			System.err.println("Error Removing Subscriber "+thing.getName()+"...");			
		}
	}
	
	public void removeSubscriber()
	{
		// The count never drops below zero.
		if (_subscriptionCount > 0) {
			--_subscriptionCount;
		}
	}	

	/**
	 * Decided by the count alone, not by whether the set is empty.
	 */
	public boolean isSubscribed()
	{
		return _subscriptionCount > 0;
	}	
}
