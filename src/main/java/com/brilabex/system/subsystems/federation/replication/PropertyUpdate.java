/*
 * Pairs one queued VTQ value with the thing and property names it belongs to.
 */
package com.brilabex.system.subsystems.federation.replication;

import com.brilabex.types.primitives.structs.VTQ;

public class PropertyUpdate {

	public PropertyUpdate(String thing,String property,VTQ value){
		thingName = thing;
		propertyName = property;
		vtq = value;
	}

	String thingName;
	String propertyName;
	VTQ vtq;
}
