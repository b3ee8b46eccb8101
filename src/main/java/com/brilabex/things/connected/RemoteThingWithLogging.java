/*
 * Exposes log-level control and log-entry retrieval on a connected remote thing by forwarding each
 * call through callService to a remote service of the same name. GetLogLevel unwraps a single
 * string from the returned table. SetLogLevel sends its three strings and reads nothing back.
 * GetLogEntries fills in defaults for a missing time window, item limit or sort order before
 * sending its request.
 */
package com.brilabex.things.connected;

import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;

@BrilabexImplementedShapeDefinitions(shapes = { @BrilabexImplementedShapeDefinition(name = "LogProvider") })
public class RemoteThingWithLogging extends RemoteThing
{
	@BrilabexServiceDefinition(name = "GetLogLevel", description = "get current log level", aspects = { "isRemote:true" })
    @BrilabexServiceResult(name = "result", description = "current log level", baseType = "STRING")
    public String GetLogLevel
	(
    	@BrilabexServiceParameter(name = "logType", description = "log type", baseType = "STRING", aspects = { "defaultValue:ApplicationLog" }) String logType,
    	@BrilabexServiceParameter(name = "subLogger", description = "(optional) sub logger name", baseType = "STRING", aspects = { "defaultValue:" }) String subLogger
	) 
	throws Exception
    {
		// This initial value is returned unchanged when the remote call yields null, so callers
		// get a String rather than null.
		String currentLevel = "";
		ValueCollection params = new ValueCollection();
		params.put("logType", new StringPrimitive(logType));
		params.put("subLogger", new StringPrimitive(subLogger));
		// STRING is passed as the expected type, yet the result still arrives as an InfoTable
		// whose result column holds the level.
		InfoTable result = this.callService("GetLogLevel", params, BaseTypes.STRING);
		if (result != null)
		{
			// The column value is cast to StringPrimitive, so any other primitive type in that
			// column throws ClassCastException.
			StringPrimitive primitive = (StringPrimitive)result.getRowValue("result");
			currentLevel = primitive.getStringValue();
        }
        return currentLevel;
    }

    @BrilabexServiceDefinition(name = "SetLogLevel", description = "set specified log level", aspects = { "isRemote:true" })
    public void SetLogLevel
    (
       	@BrilabexServiceParameter(name = "logType", description = "log type", baseType = "STRING", aspects = { "defaultValue:ApplicationLog" }) String logType,
       	@BrilabexServiceParameter(name = "subLogger", description = "(optional) sub logger name", baseType = "STRING", aspects = { "defaultValue:" }) String subLogger,
    	@BrilabexServiceParameter(name = "level", description = "log level", baseType = "STRING") String level 
    ) 
    throws Exception
    {
        ValueCollection params = new ValueCollection();
		params.put("logType", new StringPrimitive(logType));
		params.put("subLogger", new StringPrimitive(subLogger));
		params.put("level", new StringPrimitive(level));
        // The return value is ignored, so the new level is not read back or checked here.
        this.callService("SetLogLevel", params, BaseTypes.NOTHING);
    }
    
    @BrilabexServiceDefinition(name = "GetLogEntries", description = "Retrieve a list of all log entries", aspects = { "isRemote:true" })
    @BrilabexServiceResult(name = "result", description = "Log entries for specified Log type (Application or Communication)", baseType = "INFOTABLE", aspects = { "dataShape:LogEntry" })
    public InfoTable GetLogEntries
    (	
    	@BrilabexServiceParameter(name = "logType", description = "log type", baseType = "STRING", aspects = { "defaultValue:ApplicationLog" }) String logType,
		@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
		@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
		@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst) throws Exception
    {
        // When omitted, the limit becomes 500 items and the order defaults to newest first.
        if (maxItems == null)
            maxItems = 500d;
        if (oldestFirst == null)
            oldestFirst = false;
        // endDate has to be resolved before startDate, because the start defaults to one hour
        // before the end. With both null at 10:00 the window is 09:00 to 10:00; with only endDate
        // given as 14:30 it is 13:30 to 14:30.
        if (endDate == null)
            endDate = new DateTime();
        if (startDate == null)
            startDate = endDate.minusMinutes(60);
        ValueCollection params = new ValueCollection();
        // logType receives no default in code, so it is forwarded exactly as passed.
        params.put("logType", new StringPrimitive(logType));
        params.put("startDate", new DatetimePrimitive(startDate));
        params.put("endDate", new DatetimePrimitive(endDate));
        params.put("maxItems", new NumberPrimitive(maxItems));
        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));
        return this.callService("GetLogEntries", params, BaseTypes.INFOTABLE);
	}
	
}
