package com.brilabex.logging;

/**  
 * Defines the types of server logs supported by this API  
 */
public enum LogType 
{
	ApplicationLog,
	ConfigurationLog,
	ScriptLog,
	SecurityLog,
	CommunicationLog,
    ErrorLog;

    public static String toLogName(LogType logType) {
        return logType.name();
    }

    public static LogType toLogType(String logName) {
        // valueOf is case-sensitive. It throws IllegalArgumentException for an unknown name and
        // NullPointerException for null.
        return LogType.valueOf(logName);
    }
}
