/*
 * Runs a stored SQL query on a RemoteDatabase by turning it into a call to that thing's
 * ExecuteQuery remote service. processService substitutes tokens from the call parameters into the
 * stored query and fixes a row limit. It then sends the query, the parameters and maxItems in one
 * request. RemoteCommandHandler extends this class for commands.
 */
package com.brilabex.things.connected;

import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.things.database.DBUtilities;
import com.brilabex.things.database.QueryHandlerBase;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * Remote implementation of a query handler
 * 
 *
 */
public class RemoteQueryHandler extends QueryHandlerBase {
    /**
     * Default constructor
     */
    public RemoteQueryHandler() {
    }
    
    /**
     * processService() gets called (at runtime) to execute the service.
     */
    @Override
    public InfoTable processService(IServiceProvider serviceProvider, ValueCollection params) throws Exception {
    	InfoTable result = null;
    	
    	// The cast throws ClassCastException if the provider is not a RemoteDatabase. A null
    	// provider passes the cast and reaches the exception below.
    	RemoteDatabase connectedThing = (RemoteDatabase) serviceProvider;
    	
    	if (connectedThing != null) {
    		// parameters might be null if there aren't any
			String parsedQuery = new String();
			// Token replacement needs a parameter collection, so with no params the stored query
			// is sent exactly as written.
			if (params != null) {
				parsedQuery = DBUtilities.replaceQueryTokens(_rawQuery, params);
			} else {
				parsedQuery = _rawQuery;
			}
			
			// we need a non-null value for rows, use default if _maxitems has not been set
			if (_maxItems == null) {
				// The shared default is written into _maxItems, so it stays in force for every
				// later call on this handler instance.
				_maxItems = connectedThing.getThingTemplate().getSharedNumberConfigurationSetting("SharedSettings", "defaultMaxItems");
			}
   			    		    
    	    ValueCollection serviceParams = new ValueCollection();
    		serviceParams.put("query", new StringPrimitive(parsedQuery));
    	    // An empty table stands in for missing params, so "parameters" is always present in
    	    // the request.
    	    if (params != null) {
    	    	serviceParams.put("parameters", new InfoTablePrimitive(params.toInfoTable()));
    	    } else {
    	    	serviceParams.put("parameters", new InfoTablePrimitive(new InfoTable()));    		
    	    }
    	    // By this point _maxItems is either the handler's own limit or the shared default,
    	    // such as 1000.
    	    serviceParams.put("maxItems", new NumberPrimitive(_maxItems));
    		result = connectedThing.executeRemoteService(connectedThing.getInstanceServiceDefinition("ExecuteQuery"), serviceParams, false);  		    		
            
    	} else {
    		throw new Exception("Unable to process QUERY service request.  RemoteDatabaseThing is NULL!");
    	}
    	
    	return result;
    }
}
