/*
 * Exposes database maintenance as services. Backup hands its mode string to the graph database
 * utilities, and the service annotation declares FULL as the default when a caller omits it.
 * Restore always throws, and its message sends callers to manual steps.
 */
package com.brilabex.resources.admin;

import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.persistence.neo4j.utils.GraphDatabaseUtilities;
import com.brilabex.resources.Resource;

public class DataManagement extends Resource
{
	@BrilabexServiceDefinition(
			name="Backup", 
			description="Backup the BrilaBex Database", 
			category="Maintenance")
	public void Backup(
			@BrilabexServiceParameter(
					name="mode", 
					description="Backup mode", 
					baseType="STRING",
					aspects="defaultValue:FULL") String mode
	) throws Exception 
	{
		// The mode text is passed on unchanged; it is not validated here.
		GraphDatabaseUtilities.backup(mode);
	}
	
	
	public void Restore() throws Exception
	{
		throw new Exception("The [Restore] DataManagement service is currently not implemented.  Please follow the manual steps if you wish to restore Brilabex from a previous backup.");
	}
}
