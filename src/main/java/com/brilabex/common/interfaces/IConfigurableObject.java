package com.brilabex.common.interfaces;

import com.brilabex.types.collections.ConfigurationTableCollection;

/**
 * An object that keeps its settings in configuration tables.
 */
public interface IConfigurableObject {
	public ConfigurationTableCollection getConfigurationData();
	/**
	 * Replaces the whole set of configuration tables at once.
	 */
	public void setConfigurationData(ConfigurationTableCollection configuration);
}
