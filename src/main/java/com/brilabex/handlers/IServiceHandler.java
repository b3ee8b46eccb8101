/*
 * Contract for a handler that is first initialized, then runs a service for a provider with a
 * parameter collection and returns an InfoTable, and that holds the service implementation and
 * definition it is bound to.
 */
package com.brilabex.handlers;

import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public interface IServiceHandler
{
    public void initialize() throws Exception;

    public InfoTable processService(IServiceProvider provider, ValueCollection params) throws Exception;

	public ServiceImplementation getServiceImplementation();
    public void setServiceImplementation(ServiceImplementation value);
    public void clearServiceImplementation();
    public ServiceDefinition getServiceDefinition();
    public void setServiceDefinition(ServiceDefinition value);

}
