package com.brilabex.extensibility;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This filter accepts only files whose names end in ".jar".
 */
public class JarFileFilter implements FilenameFilter 
{
	/**
	 * The directory argument is ignored; only the name is tested.
	 */
	@Override
	public boolean accept(File dir, String name) 
	{
		boolean includeFile = false;
		//Include all jar files
		if(name.endsWith(ExtensionPackageConstants.JAR_EXT))
    	{
			includeFile = true;
    	}
		return includeFile;
	}
}
