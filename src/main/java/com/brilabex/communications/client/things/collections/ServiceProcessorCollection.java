/*
 * Maps a string key to a ReflectionProcessor, adding nothing to HashMap's behavior.
 */
package com.brilabex.communications.client.things.collections;

import com.brilabex.common.processors.ReflectionProcessor;

import java.util.HashMap;

public class ServiceProcessorCollection extends HashMap<String, ReflectionProcessor>  {
	
}
