package com.brilabex.entities.interfaces;

import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.things.alerts.AlertConfigurationCollection;

/**
 * Entity whose alert configurations are read and replaced as one whole collection. Alert metadata
 * lives on a persistable entity.
 */
public interface IAlertProvider extends IPersistable{
	
	/**
	 * Fetches all alert configuration associated with this entity
	 * @return
	 */
	public AlertConfigurationCollection getAlertConfigurations();

	/**
	 * Sets all alert configuration metadata on this entity
	 * @param alertConfigurations
	 */
	public void setAlertConfigurations(AlertConfigurationCollection alertConfigurations);
	
	/**
	 * Fetches specific instance property definitions
	 * @param name
	 * @return
	 */
	public PropertyDefinition getInstancePropertyDefinition( String name );

}
