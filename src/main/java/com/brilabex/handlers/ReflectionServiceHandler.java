/*
 * Runs a service by passing each call to a ReflectionProcessor built from the class given at
 * construction and the handler's service definition.
 */
package com.brilabex.handlers;

import com.brilabex.common.processors.ReflectionProcessor;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public class ReflectionServiceHandler extends ServiceHandlerBase
{
	public static final String HANDLER_NAME = "Reflection";

	ReflectionProcessor _processor;
	Class _class;

	public ReflectionServiceHandler(Class clazz)
	{
		_class = clazz;
	}

    @Override
	public void initialize() throws Exception
	{
		_processor = new ReflectionProcessor(_class, getServiceDefinition());
	}

    @Override
	public InfoTable processService(IServiceProvider provider, ValueCollection params) throws Exception
	{
		// initialize must run first, because until then _processor is null.
		return _processor.processService(provider, params);
	}
	
}
