/*
 * Exposes four read-only services of a connected server. Each one checks the connection, sends a
 * parameterless call of the same name to the remote side and returns the InfoTable it gets back.
 * The class keeps no state of its own; both the connection check and the remote call come from the
 * inherited base class.
 */
package com.brilabex.things.connected;

import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;

@BrilabexImplementedShapeDefinitions(
		shapes = {@BrilabexImplementedShapeDefinition(name="Gateway")})

public class ConnectionServer extends RemoteThingWithLogging {

	@BrilabexServiceDefinition(name="GetSystemStatus", description = "returns current system status information for the ConnectionServer", aspects = {"isRemote:true"})
    @BrilabexServiceResult(name="result", description="system status details", baseType="INFOTABLE", aspects = {"dataShape:SubsystemStatus"})    	
	public InfoTable GetSystemStatus() throws Exception {
    	// The check runs first, so a disconnected thing fails with the check's exception before
    	// any request is sent.
    	this.checkConnection(); // this throws if not connected
     	// Parameters are null because the service takes no inputs, and the remote result is
     	// returned directly with no reshaping here.
     	return callService("GetSystemStatus", null, BaseTypes.INFOTABLE);
    }
	
	@BrilabexServiceDefinition(name="GetPerformanceMetrics", description = "returns current performance metrics for the ConnectionServer", aspects = {"isRemote:true"})
    @BrilabexServiceResult(name="result", description="performance metrics", baseType="INFOTABLE", aspects = {"dataShape:BrilabexMetric"})    	
	public InfoTable GetPerformanceMetrics() throws Exception {
    	// Same order as the other services: the connection check comes before the remote call.
    	this.checkConnection(); // this throws if not connected
     	// The metrics table is passed straight back to the caller, as with the other services in
     	// this class.
     	return callService("GetPerformanceMetrics", null, BaseTypes.INFOTABLE);
    }


	@BrilabexServiceDefinition(name="GetBoundEntities", description = "returns currently bound entities on this ConnectionServer", aspects = {"isRemote:true"})
    @BrilabexServiceResult(name="result", description="bound entities", baseType="INFOTABLE", aspects = {"dataShape:EntityList"})    	
	public InfoTable GetBoundEntities() throws Exception {
    	// A failed connection check throws, so no partial or empty result is ever returned from
    	// here.
    	this.checkConnection(); // this throws if not connected
     	// The bound-entity table comes from the remote side as is, and no filtering or renaming is
     	// done locally.
     	return callService("GetBoundEntities", null, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name="GetSystemInformation", description = "returns current system information for the ConnectionServer", aspects = {"isRemote:true"})
    @BrilabexServiceResult(name="result", description="system information", baseType="INFOTABLE", aspects = {"dataShape:SystemInformation"})    	
	public InfoTable GetSystemInformation() throws Exception {
    	this.checkConnection(); // this throws if not connected
     	// This call has the same null-parameter, InfoTable-result shape as the other three
     	// services.
     	return callService("GetSystemInformation", null, BaseTypes.INFOTABLE);
	}

}
