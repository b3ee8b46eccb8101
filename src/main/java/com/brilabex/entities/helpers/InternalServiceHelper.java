/*
 * Builds a shape of internal services from annotations on a provider class and dispatches calls to
 * them by name. initializeServiceManager has to run first: it parses the class into a
 * ThingShapeInstance and creates one reflection-based handler for each service definition, stored
 * by service name. processServiceRequest looks up the definition, checks the caller's invoke
 * authorization using the thread's security context, and then takes the direct path. That path
 * fills missing parameters from their declared defaults and hands them to the handler. The
 * remaining getters read definitions and mappings straight from the shape.
 */
package com.brilabex.entities.helpers;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.annotations.AnnotationParser;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.handlers.ReflectionServiceHandler;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashMap;

public class InternalServiceHelper 
{
    /**
     * Starts as an empty instance and is replaced as a whole by initializeServiceManager; all
     * definition and mapping lookups read from it.
     */
    protected ThingShapeInstance _internalShape = new ThingShapeInstance();
    /**
     * Keyed by service name, the same key the shape uses for its definitions, so a definition's
     * name finds its handler.
     */
    private HashMap<String,IServiceHandler> _internalServiceHandlers = new HashMap<String,IServiceHandler>();
    
    private boolean _isInitialized = false;

    public Boolean isInitialized()
    {
        return _isInitialized;
    }

    @SuppressWarnings("rawtypes")
    public void initializeServiceManager(Class providerClass) throws Exception
    {
        _isInitialized = true;
        _internalShape = new ThingShapeInstance(AnnotationParser.createInternalShape(providerClass));
        
        // now create internal handlers for each service
        for(ServiceDefinition serviceDefinition : _internalShape.getServiceDefinitions().values())
        {
            // Each service gets its own handler bound to a single definition, and initialize runs
            // before the handler is stored, so every handler in the map has already been set up.
            ReflectionServiceHandler handler = new ReflectionServiceHandler(providerClass);            
            handler.setServiceDefinition(serviceDefinition);
            handler.initialize();  // validation and cache the method
            _internalServiceHandlers.put(serviceDefinition.getName(), handler);
        }
    }
    
    public InfoTable processServiceRequest(IServiceProvider serviceProvider, String serviceName, ValueCollection params) throws Exception
    {
        ServiceDefinition serviceDefinition = getInstanceServiceDefinition(serviceName);
        if(serviceDefinition == null)
        {
            throw new InvalidRequestException("Entity ["+serviceProvider.getName()+"] does not implement service [" + serviceName+ "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        
        // Do the authorization based on the instance level service definition
        SecurityUtilities.checkServiceInvokeAuthorization(serviceProvider, serviceDefinition, ThreadLocalContext.getSecurityContext(), true);        
        // Only this entry point runs the authorization check; both processServiceRequestDirect
        // overloads go straight to dispatch without one.
        return processServiceRequestDirect(serviceProvider, serviceDefinition, params);
    }
    
    public InfoTable processServiceRequestDirect(IServiceProvider serviceProvider, ServiceDefinition serviceDefinition, ValueCollection params) throws Exception
    {
        // Changes the caller's params in place: each declared parameter missing from it that has a
        // default gets that default added, while parameters with no default stay missing and
        // supplied values are left alone.
        for(FieldDefinition parameter : serviceDefinition.getParameters().values())
        {
            if(!params.containsKey(parameter.getName()))
            {
              IPrimitiveType defaultValue = parameter.getDefaultValue();
              if(defaultValue != null) 
              {
                  params.put(parameter.getName(),defaultValue);
              }
            }
        }
        
        // Get the service handler
        IServiceHandler handler = _internalServiceHandlers.get(serviceDefinition.getName());        
        // The overload that takes a ServiceDefinition accepts any definition, so one without a
        // handler created by initializeServiceManager ends here with a not-found error.
        if(handler == null)
        {
            throw new InvalidRequestException("Entity ["+serviceProvider.getName()+"] does not have a handler defined for service [" + serviceDefinition.getName()+ "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
    
        return handler.processService(serviceProvider, params);
    }
    
    public InfoTable processServiceRequestDirect(IServiceProvider serviceProvider, String serviceName, ValueCollection params) throws Exception
    {
        ServiceDefinition serviceDefinition = getInstanceServiceDefinition(serviceName);
        if(serviceDefinition == null)
        {
            throw new InvalidRequestException("Entity ["+serviceProvider.getName()+"] does not have a service named [" + serviceName+ "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }        
        return processServiceRequestDirect(serviceProvider, serviceDefinition, params);
    }    
    
    public ServiceDefinition getInstanceServiceDefinition(String serviceName)
    {
        return _internalShape.getServiceDefinitions().get(serviceName);   
    }

    /**
     * Returns a new collection on each call that holds only the definitions not marked private;
     * the shape's own collection is not changed.
     */
    public ServiceDefinitionCollection getInstancePublicServiceDefinitions()
    {
        ServiceDefinitionCollection services = new ServiceDefinitionCollection();
        for(ServiceDefinition service : getInstanceServiceDefinitions().values())
        {
            if(!service.isPrivate())
            {
                services.put(service.getName(),service);
            }
        }
        return services;   
    }

    public ServiceDefinitionCollection getInstanceServiceDefinitions()
    {
        return _internalShape.getServiceDefinitions();   
    }    

    public ServiceMapping getInstanceServiceMapping(String characteristicName)
    {
        return _internalShape.getServiceMapping(characteristicName);   
    }    
    
    public ServiceMappingCollection getInstanceServiceMappings()
    {
        return _internalShape.getServiceMappings();
    }
}
