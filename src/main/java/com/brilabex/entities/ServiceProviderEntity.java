/*
 * Gives an entity its service behaviour by handing every service call and definition lookup to an
 * InternalServiceHelper, built for the entity's runtime class. The helper is created during both
 * pre-initialization and initialization, after the parent class's own step. Service requests and
 * single-definition lookups need it to exist, while the collection getters return empty
 * collections before then.
 */
package com.brilabex.entities;

import com.brilabex.entities.helpers.InternalServiceHelper;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public abstract class ServiceProviderEntity extends RootEntity implements IServiceProvider {
	/**
	 * Stays null until preInitializeEntity or initializeEntity runs, which is the state
	 * isServiceManagerInitialized reports.
	 */
	protected InternalServiceHelper _internalServiceManager = null;

	/**
	 * ServiceProviderEntity
	 */
	public ServiceProviderEntity() {
		super();
	}

	/**
	 * createInternalServiceManager
	 * 
	 * @param entity
	 * @throws Exception
	 */
	protected void createInternalServiceManager(RootEntity entity) throws Exception {
		_internalServiceManager = new InternalServiceHelper();
		// Passing getClass rather than a fixed class means the helper is set up for the concrete
		// subclass, whose own service methods it can then see.
		_internalServiceManager.initializeServiceManager(entity.getClass());
	}

	/**
	 * isServiceManagerInitialized
	 * 
	 * @return
	 */
	public boolean isServiceManagerInitialized() {
		return (_internalServiceManager != null) ? true : false;
	}

	/**
	 * preInitializeEntity
	 */
	@Override
	public void preInitializeEntity() throws Exception {
		super.preInitializeEntity();
		// The parent step runs first, and each call replaces any helper built earlier, so running
		// both phases leaves a fresh helper from initializeEntity.
		createInternalServiceManager(this);
	}

	/**
	 * initializeEntity
	 */
	@Override
	public void initializeEntity() throws Exception {
		super.initializeEntity();
		createInternalServiceManager(this);
	}

	/**
	 * processServiceRequest
	 * 
	 * @param serviceName
	 * @param params
	 * @return
	 * @throws Exception
	 */
	@Override
	public InfoTable processServiceRequest(String serviceName, ValueCollection params) throws Exception {
		// There is no initialization check here, unlike the collection getters. Call this and the
		// Direct variants only after one of the initialize methods has run.
		return _internalServiceManager.processServiceRequest(this, serviceName, params);
	}

	/**
	 * processServiceRequestDirect
	 * 
	 * @param serviceName
	 * @param params
	 * @return
	 * @throws Exception
	 */
	@Override
	public InfoTable processServiceRequestDirect(String serviceName, ValueCollection params) throws Exception {
		// Passes this entity along, so the helper runs the named service against this instance.
		return _internalServiceManager.processServiceRequestDirect(this, serviceName, params);
	}

	/**
	 * processServiceRequestDirect
	 * 
	 * @param serviceDefinition
	 * @param params
	 * @return
	 * @throws Exception
	 */
	@Override
	public InfoTable processServiceRequestDirect(ServiceDefinition serviceDefinition, ValueCollection params) throws Exception {
		return _internalServiceManager.processServiceRequestDirect(this, serviceDefinition, params);
	}

	/**
	 * getInstanceServiceDefinition
	 * 
	 * @param serviceName
	 * @return
	 */
	@Override
	public ServiceDefinition getInstanceServiceDefinition(String serviceName) {
		// Like processServiceRequest, this assumes the helper already exists.
		return _internalServiceManager.getInstanceServiceDefinition(serviceName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brilabex.entities.interfaces.IServiceProvider#getInstanceServiceDefinitions
	 * ()
	 */
	@Override
	public ServiceDefinitionCollection getInstanceServiceDefinitions() {
		// Before initialization this returns a new empty collection rather than failing, so
		// listing code can run on an unset entity.
		if (!this.isServiceManagerInitialized())
			return new ServiceDefinitionCollection();
		return this._internalServiceManager.getInstanceServiceDefinitions();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brilabex.entities.interfaces.IServiceProvider#getInstancePublicServiceDefinitions
	 * ()
	 */
	@Override
	public ServiceDefinitionCollection getInstancePublicServiceDefinitions() {
		if (!this.isServiceManagerInitialized())
			return new ServiceDefinitionCollection();
		return this._internalServiceManager.getInstancePublicServiceDefinitions();
	}

	/**
	 * getInstanceServiceMapping
	 * 
	 * @param characteristicName
	 * @return
	 */
	@Override
	public ServiceMapping getInstanceServiceMapping(String characteristicName) {
		// Unlike getInstanceServiceMappings, this has no guard and needs the helper in place.
		return _internalServiceManager.getInstanceServiceMapping(characteristicName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brilabex.entities.interfaces.IServiceProvider#getInstanceServiceMappings
	 * ()
	 */
	@Override
	public ServiceMappingCollection getInstanceServiceMappings() {
		if (!this.isServiceManagerInitialized())
			return new ServiceMappingCollection();
		return this._internalServiceManager.getInstanceServiceMappings();
	}
}
