/*
 * Declares four kinds of named bindings that a persistable entity carries: remote events, remote
 * services, local properties and remote properties. Each kind has the same three operations: a
 * getter for the whole collection, a lookup of one binding by name, and a setter that takes a
 * collection.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;

/**
 * Because this extends IPersistable, every binding provider must meet both contracts.
 */
public interface IBindingProvider extends IPersistable {
	
	// Event Bindings
	public RemoteEventBindingCollection getRemoteEventBindings();
	/**
	 * Finds one binding by name among the event bindings, apart from the collection getter above.
	 */
	public RemoteEventBinding getRemoteEventBinding( String name );
	public void setRemoteEventBindings( RemoteEventBindingCollection bindings );
	
	// Service Bindings
	public RemoteServiceBindingCollection getRemoteServiceBindings();
	public RemoteServiceBinding getRemoteServiceBinding( String name );
	public void setRemoteServiceBindings( RemoteServiceBindingCollection bindings );
	
	// Property Bindings
	public LocalPropertyBindingCollection getLocalPropertyBindings();
	public LocalPropertyBinding getLocalPropertyBinding( String name );
	public void setLocalPropertyBindings( LocalPropertyBindingCollection bindings );
	
	/**
	 * Remote property bindings are a separate group from the local ones above, with the same
	 * getter, lookup and setter.
	 */
	public RemotePropertyBindingCollection getRemotePropertyBindings();
	public RemotePropertyBinding getRemotePropertyBinding( String name );
	public void setRemotePropertyBindings( RemotePropertyBindingCollection bindings );
	
}
