/*
 * Base for service handlers that stores the bound service implementation and definition. It gives
 * subclasses an initializeHandler hook, which initialize runs only after checking that a
 * definition is set.
 */
package com.brilabex.handlers;

import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.metadata.ServiceDefinition;

/**
 * This class is the base class from which all BRILABEX handlers will extend
 */
public abstract class ServiceHandlerBase implements IServiceHandler
{
    protected ServiceImplementation _serviceImplementation = null;
    protected ServiceDefinition _serviceDefinition = null;

    public ServiceHandlerBase()
    {

    }

    protected void initializeHandler() throws Exception
    {
		// nothing to do by default
    }

    @Override
    public void initialize() throws Exception
    {
        // A missing definition stops initialization before the hook runs; the message reads the
        // implementation's name, so the implementation must also be set for this message to be
        // built.
        if (_serviceDefinition == null)
            throw new NullPointerException("Handler " + _serviceImplementation.getName() + " requires a ServiceDefinition");

		// initialize the handler
		initializeHandler();
    }

    @Override
    public ServiceImplementation getServiceImplementation()
    {
        return _serviceImplementation;
    }
    @Override
    public void setServiceImplementation(ServiceImplementation value)
    {
        _serviceImplementation = value;
    }
    @Override
    public void clearServiceImplementation()
    {
        _serviceImplementation = null;
    }
    @Override
    public ServiceDefinition getServiceDefinition()
    {
        return _serviceDefinition;
    }
    @Override
    public void setServiceDefinition(ServiceDefinition value)
    {
        _serviceDefinition = value;
    }
}
