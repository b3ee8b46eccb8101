/*
 * Filters file names to those ending in ".zip" for File.list or listFiles calls; the directory is
 * ignored.
 */
package com.brilabex.extensibility.utils;

import java.io.File;
import java.io.FilenameFilter;

public class ZipFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		boolean includeFile = false;
		
		// The match is case-sensitive, so "bundle.ZIP" is rejected.
		if (name.endsWith(".zip")) {
			includeFile = true;
		}
		
		return includeFile;
	}

}
