package com.brilabex.entities.interfaces;

import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

/**
 * Entity that runs services by name and exposes its instance service definitions and mappings.
 * Public definitions are fetched as a separate collection from all instance definitions. Besides
 * the validated processServiceRequest, there are two Direct entry points: one takes a service
 * name, the other a ServiceDefinition the caller already holds or can build.
 */
public interface IServiceProvider extends IPersistable {

	/**
	 * Entity level API IDE Service request.
	 *
	 * @param serviceName The name of the Service to be invoked.
	 *
	 * @param params The parameters to be passed to the Service. Validated against the Service Definition.
	 *
	 * @return Optional return of the result of the Service from the Entity to the initiating User or Entity.
	 *
	 * @exception java.lang.Exception On any error that makes it not possible to handle the request.
	 */
	public InfoTable processServiceRequest( String serviceName, ValueCollection params ) throws Exception;
	
	/**
	 * Fetches a specific service definition
	 * @param serviceName
	 * @return
	 */
	public ServiceDefinition getInstanceServiceDefinition( String serviceName );
	
	/**
	 * Fetches all available instance service definitions
	 * 
	 * @return
	 */
	public ServiceDefinitionCollection getInstanceServiceDefinitions();
	
	/**
	 * Fetches all instance public service definitions
	 * @return
	 */
	public ServiceDefinitionCollection getInstancePublicServiceDefinitions();
	
	/**
	 * Fetches a specific service mapping
	 * @param name
	 * @return
	 */
	public ServiceMapping getInstanceServiceMapping( String name );
	
	/**
	 * Fetches all instance service mappings
	 * @return
	 */
	public ServiceMappingCollection getInstanceServiceMappings();
	
	/*
	 * Requests a service from this thing using processServiceRequestDirect
	 */
	public InfoTable processServiceRequestDirect(String serviceName, ValueCollection params) throws Exception;
	
	/*
	 * Requests a service from this thing using processServiceRequestDirect 
	 * for the case where we already have or can easily construct the ServiceDefinition
	 */
	public InfoTable processServiceRequestDirect(ServiceDefinition serviceDef, ValueCollection params) throws Exception;
}
