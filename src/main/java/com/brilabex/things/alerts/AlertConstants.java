package com.brilabex.things.alerts;

/**
 * Shared names for alert events and attributes; changing a value changes what is stored or looked
 * up under it.
 */
public class AlertConstants {
	
	// event names for all of the alert events that are emitted anytime any alert changes state
	public static String ALERT_EVENT= "Alert";
	public static String ALERTRESET_EVENT = "AlertReset"; 
	public static String ALERTACK_EVENT = "AlertAck"; 
	
	public static String ALERT_EVENT_DATASHAPE = "AlertEvent";
	
	/** Priorities are used to help differentiate the severity of an alert */
	public static final Integer DEFAULT_PRIORITY = 10;

	public static String DEFAULT_CATEGORY = "Default";
	
	/**
	 * Attribute names used inside an alert definition's configuration.
	 */
	public static String TYPE_ATTRIBUTE = "type";
	public static String VALUE_ATTRIBUTE= "value"; 
	public static String MINIMUM_ATTRIBUTE= "minimum"; 
	public static String MAXIMUM_ATTRIBUTE= "maximum";
	public static String MINIMUMINCLUSIVE_ATTRIBUTE = "minimumInclusive";
	public static String MAXIMUMINCLUSIVE_ATTRIBUTE = "maximumInclusive";
	public static String LIMIT_ATTRIBUTE= "limit"; 
	public static String LIMITINCLUSIVE_ATTRIBUTE = "limitInclusive";
	public static String UNITS_ATTRIBUTE = "units";
			
}
