/*
 * Represents a database reached through a connected remote thing. The class annotations declare a
 * shared single-row SharedSettings table. RemoteQueryHandler reads its defaultMaxItems value
 * (default 1000) whenever a query has no row limit of its own. The annotations also register two
 * user-definable handler types, SQLQuery and SQLCommand, implemented by RemoteQueryHandler and
 * RemoteCommandHandler, which call this thing's ExecuteQuery and ExecuteCommand remote services.
 * The two metadata services here send table and column lookups to the remote side through the same
 * executeRemoteService path.
 */
package com.brilabex.things.connected;

import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.annotations.BrilabexSharedConfigurationTableDefinitions;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import org.slf4j.Logger;

/**
 * 
 * Class which represents a Database thing that proxies a remote database.
 * 
 * 
 */
@BrilabexSharedConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition(name="SharedSettings", description="Shared settings", isMultiRow=false, 
			dataShape=@BrilabexDataShapeDefinition(fields= {
					@BrilabexFieldDefinition(name="defaultMaxItems", description="Default number of rows in a query result", baseType="NUMBER", aspects = {"defaultValue:1000"})
		}))})

@BrilabexHandlerDefinitions(handlers = {
		@BrilabexHandlerDefinition(name="SQLQuery",
				description="Connected SQL query handler",
				isUserDefinable = true,
				className = "com.brilabex.things.connected.RemoteQueryHandler"),
		@BrilabexHandlerDefinition(name="SQLCommand",
				description="Connected SQL command handler",
				isUserDefinable = true,
				className = "com.brilabex.things.connected.RemoteCommandHandler")
})

public class RemoteDatabase extends RemoteThing {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RemoteDatabase.class);


	/**
	 * Default constructor
	 */
	public RemoteDatabase() {
		super();

	}
	
	@BrilabexServiceDefinition(name="GetTables", description = "Get tables", isPrivate = true, category = "Metadata", aspects = {"{isRemote:true}"})
    @BrilabexServiceResult(name="Result", description="Result", baseType="INFOTABLE")    	
	public InfoTable GetTables(@BrilabexServiceParameter(name="tableNameMask", description="Name mask", baseType="STRING") String tableNameMask) throws Exception {
    	// This stays null only if the remote call itself returns null.
    	InfoTable result = null;
				
		// A null mask is sent as an empty string, so the remote service always receives a string
		// parameter. Which tables an empty mask matches is decided remotely.
		String mask = tableNameMask != null ? tableNameMask : "";
		ValueCollection serviceParams = new ValueCollection();
		serviceParams.put("tableNameMask", new StringPrimitive(mask));
		// The service definition is looked up by name on this instance, so the name must match the
		// GetTables declaration above.
		ServiceDefinition serviceDefinition = this.getInstanceServiceDefinition("GetTables");			
		result = this.executeRemoteService(serviceDefinition, serviceParams, false);
  	
	    return result;
    }
	
	@BrilabexServiceDefinition(name="GetColumns", description = "Get columns", isPrivate = true, category = "Metadata", aspects = {"{isRemote:true}"})
    @BrilabexServiceResult(name="Result", description="Result", baseType="INFOTABLE")    	
	public InfoTable GetColumns(@BrilabexServiceParameter(name="tableName", description="Table name", baseType="STRING") String tableName, 
			@BrilabexServiceParameter(name="columnNameMask", description="Name mask", baseType="STRING") String columnNameMask) throws Exception {
    	// The null start value is what the caller gets back when no table name is given.
    	InfoTable result = null;
    		
    	// Without a table name no request is sent and null is returned, so callers must handle a
    	// null result. For example, GetColumns("", "%") returns null.
    	if (tableName != null && tableName.length() > 0) {		
    		// A null column mask is replaced by an empty string, the same way GetTables handles
    		// its mask.
    		String mask = columnNameMask != null ? columnNameMask : "";
    		ValueCollection serviceParams = new ValueCollection();
    		serviceParams.put("tableName", new StringPrimitive(tableName));
    		serviceParams.put("columnNameMask", new StringPrimitive(mask));
    		// The lookup is by name and must match the GetColumns declaration above.
    		ServiceDefinition serviceDefinition = this.getInstanceServiceDefinition("GetColumns");			
    		result = this.executeRemoteService(serviceDefinition, serviceParams, false);
    	}
    	
	    return result;
    }
}
