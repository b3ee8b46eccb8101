/*
 * Holds the product version as compile-time integer constants and formats them as a dotted string.
 */
package com.brilabex.common;

public class VersionInfo {
	public static final int MAJOR_VERSION          = 5;
	public static final int MINOR_VERSION          = 0;
	public static final int REVISION               = 0;
	public static final int BUILD                  = 396;
	public static final int SERIALIZATION_VERSION  = 1;
	
	public static String toString(boolean includeBuild) {
		if (includeBuild)
			return MAJOR_VERSION + "." + MINOR_VERSION + "." + REVISION + "." + BUILD;
		else
			return MAJOR_VERSION + "." + MINOR_VERSION + "." + REVISION;
    }
}
