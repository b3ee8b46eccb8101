package com.brilabex.extensibility.utils;

import java.io.File;

/**
 * Pairs a registration file with the directory that holds its combined content file; both are
 * fixed at construction.
 */
public class RegistrationIO {
	/**
	 * Container class for the target registration files and their associated content
	 */
	
	public RegistrationIO(File regFile, String optimizedContentDir) {
		_registrationFile = regFile;
		_optimizedContentDir = optimizedContentDir;
	}
	
	private File _registrationFile;
	private String _optimizedContentDir;
	
	public String getOptimizedContentDir() {return _optimizedContentDir;}
	public File getRegistrationFile() {return _registrationFile;}
}
