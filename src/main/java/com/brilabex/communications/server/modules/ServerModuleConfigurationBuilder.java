package com.brilabex.communications.server.modules;

import com.brilabex.communications.common.modules.CommunicationConfigurationBuilderBase;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * A specialized Configuration Table Collection Builder for building 
 * Server Module configurations.
 */
public class ServerModuleConfigurationBuilder extends CommunicationConfigurationBuilderBase {
	
	/**
	 * Multi-row table that collects one row per server endpoint; build() publishes it under the
	 * same name it is given in the constructor.
	 */
	private ConfigurationTable _serverEndpointsConfig = new ConfigurationTable();
	
	private ConfigurationTable getServerEndpointsTable() {
		return _serverEndpointsConfig;
	}
	
	public ServerModuleConfigurationBuilder() {
		_serverEndpointsConfig.setName("ServerEndpointsConfigTable");
		// Multi-row because each call to addServerEndpointConfiguration adds a separate row.
		_serverEndpointsConfig.setMultiRow(true);
	}

	@Override
	public ConfigurationTableCollection build() {
		ConfigurationTableCollection config = new ConfigurationTableCollection();
		// These keys must match the names the tables are looked up by; the endpoints key equals
		// the name set in the constructor.
		config.put("CommonConfigTable", getCommonTable());
		config.put("ServerEndpointsConfigTable", getServerEndpointsTable());
		return config;
	}
	
	/**
	 * Adds a server endpoint to the ServerEndpointsConfigTable. Does not check for duplicates.
	 */
	public void addServerEndpointConfiguration(String name, String uri) {
		ValueCollection vc = new ValueCollection();
		vc.put("name", new StringPrimitive(name));
		vc.put("uri", new StringPrimitive(uri));
		// Adding the same name twice gives two rows with that name.
		getServerEndpointsTable().addRow(vc);
	}
	
	/**
	 * Sets the number of threads that will perform asynchronous accept operations.
	 */
	public void setAcceptThreads(Integer value) {
		// A null value leaves the common table unchanged.
		if (value!=null) {
			try {                                                   
				// Writes into the first row of the common table. A failure is only logged as a
				// warning and never rethrown, so the caller gets no error.
				getCommonTable().getFirstRow().SetIntegerValue("acceptThreads", value);
			} catch (Exception e) {
				_logger.warn("Unable to set AcceptThreads [module: {}] {}", getClass().getSimpleName(), e.getMessage());
			}
		}
	}
	
	/**
	 * Sets the number of threads that will perform asynchronous worker operations.
	 */
	public void setWorkerThreads(Integer value) {
		if (value!=null) {
			try {                                                   
				getCommonTable().getFirstRow().SetIntegerValue("workerThreads", value);
			} catch (Exception e) {
				_logger.warn("Unable to set WorkerThreads [module: {}] {}", getClass().getSimpleName(), e.getMessage());
			}
		}
	}
	
	/**
	 * Sets whether the netty server is enabled.
	 */
	public void enableNettyServer(Boolean value) {
		if (value!=null) {
			try {                                                   
				getCommonTable().getFirstRow().SetBooleanValue("enableNettyServer", value);
			} catch (Exception e) {
				_logger.warn("Unable to set EnableNettyServer [module: {}] {}", getClass().getSimpleName(), e.getMessage());
			}
		}
	}
	
	/**
	 * Sets whether this module shares the netty event processor.
	 */
	public void shareNettyEventProcessor(Boolean value) {
		if (value!=null) {
			try {                                                   
				getCommonTable().getFirstRow().SetBooleanValue("shareNettyEventProcessor", value);
			} catch (Exception e) {
				_logger.warn("Unable to set ShareNettyEventProcessor [module: {}] {}", getClass().getSimpleName(), e.getMessage());
			}
		}
	}
	
}
