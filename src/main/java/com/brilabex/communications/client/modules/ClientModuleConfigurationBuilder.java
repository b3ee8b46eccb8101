/*
 * Assembles the configuration that ClientCommunicationModule reads: the common settings table from
 * the base builder and a multi-row table with one row per client endpoint. Rows use the same
 * column names the module looks up. The setters write into the first row of the common table, and
 * build returns both tables under the keys the module reads.
 */
package com.brilabex.communications.client.modules;

import com.brilabex.communications.common.modules.CommunicationConfigurationBuilderBase;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

public class ClientModuleConfigurationBuilder extends CommunicationConfigurationBuilderBase {


	
	private ConfigurationTable _clientEndpointsConfig = new ConfigurationTable();
	
	private ConfigurationTable getClientEndpointsTable() {
		return _clientEndpointsConfig;
	}

	/**
	 * Constructor
	 * 
	 */
	public ClientModuleConfigurationBuilder() {
		_clientEndpointsConfig.setName("ServerEndpointsConfigTable");
		// Multi-row, so each addClientEndpointConfiguration call adds a separate endpoint row.
		_clientEndpointsConfig.setMultiRow(true);
	}
	

	/**
	 * Overrides CommunicationConfigurationBuilderBase.build().
	 */
	@Override
	public ConfigurationTableCollection build() {
		ConfigurationTableCollection config = new ConfigurationTableCollection();
		config.put("CommonConfigTable", getCommonTable());
		config.put("ClientEndpointsConfigTable",getClientEndpointsTable());
		return config;
	}
	
	
	/**
	 * Each call adds a row without checking for a duplicate name, and the module turns every row
	 * into its own endpoint.
	 */
	public void addClientEndpointConfiguration(String name, String uri, int maxConnections, int idlePingRate, String appKey) {
		ValueCollection vc = new ValueCollection();
		vc.put("name",new StringPrimitive(name));
		vc.put("uri",new StringPrimitive(uri));
		vc.put("maxConnections",new IntegerPrimitive(maxConnections));
		vc.put("idlePingRate",new IntegerPrimitive(idlePingRate));
		vc.put("appKey",new StringPrimitive(appKey));
		getClientEndpointsTable().addRow(vc);
	}
	
	/**
	 * A null argument leaves the table unchanged. A failed write is only logged, so the setting
	 * keeps its previous value.
	 */
	public void setClientIOThreads(Integer value) {
        if(value != null) {
            try  { getCommonTable().getFirstRow().SetIntegerValue("clientIOThreads", value); }
            catch(Exception e) { _logger.warn("Unable to set ClientIOThreads [module: {}] {}", this.getClass().getSimpleName(),e.getMessage()); }
        }
	}
	
	/**
	 * Same null and failure handling as setClientIOThreads; the module reads useOIO with a default
	 * of false.
	 */
	public void useOIO(Boolean value) {
        if(value != null) {
            try  { getCommonTable().getFirstRow().SetBooleanValue("useOIO", value); }
            catch(Exception e) { _logger.warn("Unable to set UseOIO [module: {}] {}", this.getClass().getSimpleName(),e.getMessage()); }
        }
	}
	
	public void ignoreSSLErrors(Boolean value) {
	    if(value != null) {
            try  { getCommonTable().getFirstRow().SetBooleanValue("ignoreSSLErrors", value); }
            catch(Exception e) { _logger.warn("Unable to set IgnoreSSLErrors [module: {}] {}", this.getClass().getSimpleName(),e.getMessage()); }
        }
	}
};
