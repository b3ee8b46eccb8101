/*
 * Map from a string key to an IServiceHandler, with no behaviour beyond HashMap's.
 */
package com.brilabex.things.services;

import com.brilabex.handlers.IServiceHandler;

import java.util.HashMap;

/**
 * Collection of service handlers
 */
public class ServiceHandlerCollection extends HashMap<String,IServiceHandler>
{
	public ServiceHandlerCollection()
	{
		super();
	}
}
