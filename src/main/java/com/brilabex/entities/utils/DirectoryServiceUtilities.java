/*
 * Builds a directory service of the concrete class named by a source definition, then copies the
 * source's entity content and class name into the new instance.
 */
package com.brilabex.entities.utils;

import com.brilabex.logging.LogUtilities;
import com.brilabex.security.directoryservices.DirectoryService;

import org.slf4j.Logger;

public class DirectoryServiceUtilities {
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DirectoryServiceUtilities.class);
	
	public static DirectoryService createInstance(DirectoryService source) throws Exception
	{
		DirectoryService directoryService = null;
		
		try
		{
			Class c = Class.forName(source.getClassName());
		
			// newInstance needs an accessible no-argument constructor on the named class.
			directoryService = (DirectoryService)c.newInstance();
		
		
			// Copying happens only after the object has been built, so a class that fails to load
			// never gets partly filled.
			assignDirectoryServiceDefinition(source, directoryService);
		}
		catch(Throwable eCreate)
		{
			_logger.error("Unable To Create DirectoryService Instance From Class: " + source.getClassName());
			// On any Throwable from loading, building or copying, the error is logged and the
			// source object itself is returned.
			directoryService = source;	
		}
		
		return directoryService;
	}	
	
	public static void assignDirectoryServiceDefinition(DirectoryService from, DirectoryService to)
	{
		EntityUtilities.transferEntityContent(from, to);
		to.setClassName(from.getClassName());
	}
}
