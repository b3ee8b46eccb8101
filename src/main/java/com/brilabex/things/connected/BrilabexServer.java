/*
 * Exposes one remote service that returns the things this publisher has published. It runs the
 * connection check, then forwards a parameterless GetPublishedThings call and returns the reply
 * InfoTable unchanged.
 */
package com.brilabex.things.connected;

import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;

public class BrilabexServer extends RemoteThingWithLogging {
		
	@BrilabexServiceDefinition(
		name = "GetPublishedThings", 
		description = "Return a list of published things from this publisher",
		aspects = { "isRemote:true" }
	)
	@BrilabexServiceResult(
		name = "result", 
		description = "Published things", 
		baseType = "INFOTABLE", 
		aspects = {"dataShape:EntityList"}
	)	
	public InfoTable GetPublishedThings() throws Exception {
		checkConnection();
		// null is passed as the parameter collection because the service takes no arguments.
		return callService("GetPublishedThings", null, BaseTypes.INFOTABLE);
	}	
}
