/*
 * Nests thing name, then property name, to its list of queued VTQ values.
 */
package com.brilabex.system.subsystems.federation.replication;

import com.brilabex.types.VTQList;

import java.util.HashMap;

public class PropertyUpdateCollection extends HashMap<String,HashMap<String,VTQList>>{
	
}
