/*
 * Forwards management calls to a remote edge server. Every method first checks the connection,
 * then packs its arguments into a ValueCollection keyed by the remote parameter names and calls
 * the remote service of the same name. Some methods return the reply table unchanged. Others turn
 * it into a plain Java value, such as the version string or the boolean port result.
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
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;

@BrilabexImplementedShapeDefinitions(
		shapes = {@BrilabexImplementedShapeDefinition(name="Gateway")})

public class EMSGateway extends RemoteThingWithLogging {

	@BrilabexServiceDefinition(name="GetEdgeThings", description = "Return a list of edge things registered with this thing's gateway", aspects = {"isRemote:true"})
    @BrilabexServiceResult(name="result", description="Edge things", baseType="INFOTABLE", aspects = {"dataShape:EdgeThingEndpoint"})    	
	public InfoTable GetEdgeThings() throws Exception {
    	this.checkConnection(); // this throws if not connected
     	return callService("GetEdgeThings", null, BaseTypes.INFOTABLE);
    }
	@BrilabexServiceDefinition(name="GetMicroServerVersion", description = "Return the version of the EMS", aspects = {"isRemote:true"})
    @BrilabexServiceResult(name="result", description="EMS version", baseType="STRING")    	
	public String GetMicroServerVersion() throws Exception {
    	this.checkConnection(); // this throws if not connected
     	// The version arrives wrapped in an InfoTable and is unpacked into a plain string below.
     	InfoTable it = callService("GetMicroServerVersion", null, BaseTypes.INFOTABLE);
     	// This default stays in place when the call yields no table, so callers get "Unknown"
     	// instead of null.
     	String version = "Unknown";
     	if (it != null) {
     		// Only the "version" field of the row value is read, and any other fields in the reply
     		// are ignored.
     		version = it.getRowValue("version").getStringValue();
     	}
     	return version;
    }
    
	@BrilabexServiceDefinition(name="TestPort", description = "Return the version of the EMS", aspects = {"isRemote:true"})
    @BrilabexServiceResult(name="result", description="Connection result", baseType="BOOLEAN")    	
	public Boolean TestPort(
			@BrilabexServiceParameter(name="host", description="Host to connect to", baseType="STRING") String host,
			@BrilabexServiceParameter(name="port", description="Port to connect to", baseType="INTEGER") Integer port
			) throws Exception {
    	this.checkConnection(); // this throws if not connected
    	
    	// The keys must match the remote parameter names "host" and "port" exactly.
    	ValueCollection params = new ValueCollection();
    	params.put("host", new StringPrimitive(host));
    	params.put("port", new IntegerPrimitive(port));
    	
     	// The reply table is discarded. This method therefore returns true whenever the call
     	// returns without throwing, so it can only answer true or raise an exception.
     	callService("TestPort", params, BaseTypes.INFOTABLE);
     	return true;
    }
    
	@BrilabexServiceDefinition(name="Restart", description = "Restart the EMS", aspects = {"isRemote:true"})
    @BrilabexServiceResult(name="result", baseType="NOTHING")    	
	public void Restart() throws Exception {
    	this.checkConnection(); // this throws if not connected
     	// NOTHING is requested as the result type because no reply is read.
     	callService("Restart", null, BaseTypes.NOTHING);
    }

	@BrilabexServiceDefinition(name="GetLogData", description = "Get log entries from the EMS", aspects = {"isRemote:true"})
    @BrilabexServiceResult(name="result", baseType="INFOTABLE", aspects = {"dataShape:LogEntry"})    	
	public InfoTable GetLogData(
			@BrilabexServiceParameter(name="startDate", description="Oldest log entry to retreive", baseType="DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name="endDate",   description="Newest log entry to retreive", baseType="DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name="maxItems",  description="Max number of entries to retreive", baseType="INTEGER") Integer maxItems
			) throws Exception {
    	this.checkConnection(); // this throws if not connected
    	
    	DateTime actualStartDate = startDate;
    	DateTime actualEndDate   = endDate;
    	Integer actualMaxItems   = maxItems;
    	
    	// Missing bounds widen the request. A null start becomes the Unix epoch
    	// (1970-01-01T00:00Z), a null end becomes the current time, and a null maxItems becomes
    	// 100. For example, GetLogData(null, null, null) asks for at most 100 entries from the
    	// epoch until now.
    	if (actualStartDate == null) actualStartDate = new DateTime(0L);
    	if (actualEndDate   == null) actualEndDate   = new DateTime();
    	if (actualMaxItems  == null) actualMaxItems  = 100;
    	
    	// All three values are non-null by this point, so each primitive wraps a real value.
    	ValueCollection params = new ValueCollection();
    	params.put("startDate", new DatetimePrimitive(actualStartDate));
    	params.put("endDate", new DatetimePrimitive(actualEndDate));
    	params.put("maxItems", new IntegerPrimitive(actualMaxItems));
    	
     	// The log table is returned as the remote side sends it.
     	return callService("GetLogData", params, BaseTypes.INFOTABLE);
    }

}
