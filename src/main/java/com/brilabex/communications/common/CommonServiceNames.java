/*
 * Holds the names of common services as shared string constants, so every caller uses the same
 * exact, case-sensitive spelling.
 */
package com.brilabex.communications.common;

public class CommonServiceNames {
	public static final String GETMETADATA_SERVICE = "GetMetadata";
	public static final String NOTIFYPROPERTYUPDATE_SERVICE = "NotifyPropertyUpdate";
	public static final String GETPROPERTYSUBSCRIPTIONS_SERVICE = "GetPropertySubscriptions";
	public static final String GETEVENTSUBSCRIPTIONS_SERVICE = "GetEventSubscriptions";
	public static final String GETEDGETHINGS_SERVICE = "GetEdgeThings";
}
