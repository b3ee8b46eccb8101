package com.brilabex.things.connected;

import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.things.database.DBUtilities;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.projections.Renamer;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * Remote implementation of a command handler
 * 
 *
 */
public class RemoteCommandHandler extends RemoteQueryHandler {
	
	/**
	 * This is the field name of the remote ExecuteCommand result, which is renamed before
	 * returning.
	 */
	protected final static String MODIFIED_ROWS_FIELD = "modifiedRows";
		        
    /**
     * Default constructor
     */
    public RemoteCommandHandler() {
    }
    
    /**
     * processService() gets called (at runtime) to execute the service.
     */
    @Override
    public InfoTable processService(IServiceProvider serviceProvider, ValueCollection params) throws Exception {
    	InfoTable result = null;
    	
    	// A provider that is not a RemoteDatabase fails this cast. A null provider passes the cast
    	// and reaches the exception below.
    	RemoteDatabase connectedThing = (RemoteDatabase) serviceProvider;
    	
    	if (connectedThing != null) {
    	    ValueCollection serviceParams = new ValueCollection();
    		// <<name>> tokens in the stored raw query become [[name]] parameters before the query
    		// is sent.
    		String parsedQuery = DBUtilities.replaceQueryTokens(_rawQuery, params);
     		serviceParams.put("query", new StringPrimitive(parsedQuery));
    	    // The full params are also sent as an InfoTable alongside the substituted query.
    	    serviceParams.put("parameters", new InfoTablePrimitive(params.toInfoTable()));
    		result = connectedThing.executeRemoteService(connectedThing.getInstanceServiceDefinition("ExecuteCommand"), serviceParams, false);  
    		
    		// this result will have field name MODIFIED_ROWS_FIELD
    		// we need to change that name to match the name of the service definitions result field
    		String fieldName = this.getServiceDefinition().getResultType().getName();
    		Renamer.rename(result, MODIFIED_ROWS_FIELD, fieldName);
    		
    	} else {
    		throw new Exception("Unable to process COMMAND service request.  ConnectedThing is NULL!");
    	}
    	
    	return result;
    }
}
