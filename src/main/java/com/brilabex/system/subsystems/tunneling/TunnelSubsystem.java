/*
 * Exposes tunnel sessions as platform services and holds the subsystem's tunnel settings and
 * counters. initializeSubsystem creates the TunnelTracker and reads the three settings. It must
 * therefore run before any service, metric or stop call, since each of those uses the tracker.
 * StartTunnel builds a TunnelSession for the caller and registers it with the tracker, and starts
 * it through TunnelUtilities only if registration succeeds. The lookup and cancel services and the
 * public getters then find sessions by tid in that same tracker. The constructor publishes the
 * instance in a static field for callers that hold no reference to it.
 */
package com.brilabex.system.subsystems.tunneling;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.tunneling.engine.TunnelSession;
import com.brilabex.system.subsystems.tunneling.engine.TunnelTracker;
import com.brilabex.system.subsystems.tunneling.engine.TunnelUtilities;
import com.brilabex.types.InfoTable;
import com.brilabex.webservices.context.ThreadLocalContext;

/**
 * Declares one single-row settings table; idleTimeout is stored in seconds and tunnelPort defaults
 * to 443.
 */
@BrilabexConfigurationTableDefinitions(tables = { @BrilabexConfigurationTableDefinition(name = TunnelSubsystem.TUNNEL_SETTINGS, description = "Tunnel settings", isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
				@BrilabexFieldDefinition(name = TunnelSubsystem.Settings.TunnelHost, description = "Public host name used for tunnels",
						baseType = "STRING", aspects = {"defaultValue:", "friendlyName:Public host name used for tunnels"}, ordinal = 1),
				@BrilabexFieldDefinition(name = TunnelSubsystem.Settings.TunnelPort, description = "Maximum file size to transfer in bytes",
						baseType = "INTEGER", aspects = {"defaultValue:443", "friendlyName:Public port used for tunnels"}, ordinal = 2),
				@BrilabexFieldDefinition(name = TunnelSubsystem.Settings.IdleTimeout, description = "Public port used for tunnels",
						baseType = "INTEGER", aspects = {"defaultValue:30", "friendlyName:Idle tunnel timeout (sec)"}, ordinal = 3)})) })
public class TunnelSubsystem extends Subsystem
{
	public static final String						SUBSYSTEM_NAME			= "TunnelSubsystem";
	
	public static final String						TUNNEL_SETTINGS			= "TunnelSettings";
	public static final String						BASE_WS_URL				= "Brilabex/WSTunnelClient";
	public static final String						BASE_JWS_URL			= "/tunnel/wsadapter.jsp";
	
	// Row names of the two metrics built in getSubsystemPerformanceMetrics.
	public static final String						ACTIVE_TUNNEL_COUNT		= "activeTunnelCount";
	public static final String						TOTAL_TUNNEL_COUNT		= "totalTunnelCount";
	// Registry of sessions looked up by tid; null until initializeSubsystem runs.
	private TunnelTracker							tunnels;
	// Default idle timeout in milliseconds, used when StartTunnel receives no timeout.
	private int										idleTimeout;
	private String									tunnelHost;
	private int										tunnelPort;
	// Assigned by every constructor call, so it holds the most recently constructed instance, or
	// null before any instance exists.
	public static TunnelSubsystem					_currentInstance;
	
	public class Settings
	{
		public static final String	IdleTimeout			= "idleTimeout";
		public static final String	TunnelHost			= "tunnelHost";
		public static final String	TunnelPort			= "tunnelPort";
	}
	
	public TunnelSubsystem()
	{
		TunnelSubsystem._currentInstance = this;
	}
	
	
	public static TunnelSubsystem getSubsystemInstance( ){
		return _currentInstance;
	}
	
	public String getWSURL() {
		return BASE_WS_URL;
	}
	
	public String getJWSURL() {
		return BASE_JWS_URL;
	}
	
	@Override
	public void initializeSubsystem() throws Exception
	{
		tunnels = new TunnelTracker();
		
		// The setting is in seconds and multiplying by 1000 gives milliseconds, e.g. the default
		// 30 becomes 30000.
		idleTimeout = this.getIntegerConfigurationSetting(TUNNEL_SETTINGS, Settings.IdleTimeout) * 1000;
		tunnelHost = this.getStringConfigurationSetting(TUNNEL_SETTINGS, Settings.TunnelHost);
		tunnelPort = this.getIntegerConfigurationSetting(TUNNEL_SETTINGS, Settings.TunnelPort);
	}	
	
	@Override
	public void startSubsystem() throws Exception
	{
		// nothing to do here
	}
	
	@Override
	public void stopSubsystem() throws Exception
	{
		// Relies on initializeSubsystem having created the tracker; called earlier, tunnels is
		// still null.
		tunnels.stop();
	}
	
	@Override
	protected InfoTable getSubsystemPerformanceMetrics() throws Exception 
	{
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("BrilabexMetric");
		
		// The active count is the current size of the tracker's tunnel collection, while the total
		// is a separate running counter kept by the tracker.
		it.addRow(BrilabexMetric.create(ACTIVE_TUNNEL_COUNT, "Number of active tunnels", tunnels.getTunnels().size()));
		it.addRow(BrilabexMetric.create(TOTAL_TUNNEL_COUNT, "Total number of tunnels performed", tunnels.getTotalTunnelCount()));
		
		return it;
	}

	@Override
	protected void resetSubsystemPerformanceMetrics()
	{
		// Only the running total is cleared; the active count is derived from the sessions still
		// tracked, so a reset does not change it.
		tunnels.resetTotalTunnelCount();
	}
	
	@BrilabexServiceDefinition(name = "StartTunnel", description = "Start a tunnel", category = "Transfers")
	@BrilabexServiceResult(name = "result", description = "", baseType = "INFOTABLE", aspects = "dataShape:TunnelSession")
	public InfoTable StartTunnel(	@BrilabexServiceParameter(name = "thing", description = "Name of the target Thing", baseType = "STRING") String thing,
									@BrilabexServiceParameter(name = "tunnel", description = "Name of the tunnel to open",
																baseType = "STRING") String tunnel,
									@BrilabexServiceParameter(name = "timeout", description = "How long the tunnel will remain idle",
																baseType = "INTEGER", aspects = "defaultValue:300") Integer timeout)
			throws Exception
	{
		// The service timeout is in seconds and becomes milliseconds, e.g. the declared default
		// 300 gives 300000; a null timeout falls back to idleTimeout, which is already in
		// milliseconds.
		Integer actualTimeout = (timeout == null) ? idleTimeout : timeout * 1000;
		
		// The session records the name from the calling thread's security context as its user.
		TunnelSession ts = new TunnelSession(thing, tunnel, ThreadLocalContext.getSecurityContext().getName());
		ts.setTimeout(actualTimeout);
		
		// When insert returns false, a session with the same tid is already tracked, so this one
		// is not started. It is returned with a conflict code and ERROR state, and setState(ERROR)
		// also stamps its end time.
		if (tunnels.insert(ts))
		{
			// info is called before start, both with the new session and the target thing name.
			TunnelUtilities.info(ts, thing);
			TunnelUtilities.start(ts, thing);
		}
		else
		{
			ts.setCode(RESTAPIConstants.StatusCode.STATUS_CONFLICT);
			ts.setMessage("Tunnel with tid " + ts.getTid() + " already exists");
			ts.setState(TunnelSession.TunnelState.ERROR);
		}
		
		return ts.toInfoTable();
	}
	
	@BrilabexServiceDefinition(name = "GetActiveTunnels", description = "Get a list of tunnels that are active", category = "Transfers")
	@BrilabexServiceResult(name = "result", description = "A list of active tunnels", baseType = "INFOTABLE", aspects = "dataShape:TunnelSession")
	public InfoTable GetActiveTunnels() throws Exception
	{	
		// Returns an empty table, not an error, when no tunnels are tracked.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TunnelSession.DATA_SHAPE);
		
		for (TunnelSession tunnel : tunnels.getTunnels())
		{
			it.addRow(tunnel.toValueCollection());
		}	
	
		return it;
	}

	@BrilabexServiceDefinition(name = "GetActiveTunnel", description = "Get a list of active tunnels", category = "Transfers")
	@BrilabexServiceResult(name = "result", description = "A list of active tunnels", baseType = "INFOTABLE", aspects = "dataShape:TunnelSession")
	public InfoTable GetActiveTunnel(@BrilabexServiceParameter(name = "tid", description = "Tunnel Id", baseType = "STRING") String tid) throws Exception
	{
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TunnelSession.DATA_SHAPE);
		
		TunnelSession tunnel = tunnels.getTunnel(tid);
		
		// Unlike GetActiveTunnels, an unknown tid is reported by throwing rather than by returning
		// an empty table.
		if (tunnel == null)
		{
			throw new Exception("Tunnel " + tid + " not found.");
		}
		
		it.addRow(tunnel.toValueCollection());
	
		return it;
	}
	
	@BrilabexServiceDefinition(name = "CancelTunnel", description = "Get a list of transfer jobs that are pending or active", category = "Transfers")
	@BrilabexServiceResult(name = "result", baseType = "NOTHING")
	public void CancelTunnel(	@BrilabexServiceParameter(name = "tid", description = "Tunnel Id", baseType = "STRING") String tid,
			@BrilabexServiceParameter(name = "reason", description = "Reason for cancelling", baseType = "STRING", aspects = "defaultValue:Cancelled by service call") String reason)
	throws Exception
	{
		TunnelSession tunnel = tunnels.getTunnel(tid);
	
		if (tunnel == null)
		{
			throw new Exception("Tunnel " + tid + " not found.");
		}
		
		// cancel marks the session CANCELLED, stamps its end time and signals it, which closes
		// both sinks and shuts down its writer threads. An empty or null reason is replaced with
		// "Tunnel closed".
		tunnel.cancel(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, reason);
	}
	
	// Returns whatever the tracker holds for this tid, without checking the session's state.
	public TunnelSession getTunnel(String tid)
	{
		return tunnels.getTunnel(tid);
	}
	
	public void removeTunnel(String tid)
	{
		tunnels.remove(tid);
	}
	
	public String getPublicTunnelHost()
	{
		return tunnelHost;
	}
	
	public int getPublicTunnelPort()
	{
		return tunnelPort;
	}

	@Override
	public String toString()
	{
		// Reports only whether the subsystem is running, not its tunnels or settings.
		ObjectToString buf = new ObjectToString(this);
		
		buf.append("isRunning", isRunning());
		
		return buf.toString();
	}

}
