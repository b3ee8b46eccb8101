/*
 * Adds remote tunneling to a remote thing. It declares template-level and per-thing configuration
 * tables for an enable flag and a list of tunnel destinations, a TunnelSession event, and a set of
 * tunneling services. initializeThing resolves the enable flag once and caches it, and
 * GetTunnelStatus reports that cached value. The destination services rebuild a
 * TunnelDestinationMap from both destination tables on every call. StartTunnel, CompleteTunnel and
 * TunnelCommandToEdge forward their arguments to the edge, while TunnelCommandFromEdge hands an
 * edge command to a live session in the local tunnel subsystem.
 */
package com.brilabex.things.connected;

import com.brilabex.communications.server.tunnel.TunnelDestinationMap;
import com.brilabex.communications.server.tunnel.TunnelEntry;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.annotations.BrilabexSharedConfigurationTableDefinitions;
import com.brilabex.system.subsystems.tunneling.TunnelSubsystem;
import com.brilabex.system.subsystems.tunneling.engine.TunnelSession;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

@BrilabexSharedConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition( name = "SharedTunnelSettings", description="Shared Remote Tunneling Settings", category="Tunneling",
				isMultiRow = false, ordinal = 0,
				dataShape = @BrilabexDataShapeDefinition(fields = {
						@BrilabexFieldDefinition(name="enableTunneling", baseType = "BOOLEAN", description="Enable tunneling", 
								aspects = {"defaultValue:false", "friendlyName:Enable Tunneling"})
						})
			),
		@BrilabexConfigurationTableDefinition( name = "SharedTunnels", description="Shared Tunneling Destinations", category="Tunneling",
				isMultiRow = true, ordinal = 1,
				dataShape = @BrilabexDataShapeDefinition(fields = {
						@BrilabexFieldDefinition(ordinal=0, name="name", baseType = "STRING", description="Name of the tunnel", 
								aspects = {"friendlyName:Name"}),
						@BrilabexFieldDefinition(ordinal=1, name="host", baseType = "STRING", description="Host or IP that this tunnel will connect to at the edge", 
								aspects = {"friendlyName:Host"}),
						@BrilabexFieldDefinition(ordinal=2, name="port", baseType = "NUMBER", description="Port that this tunnel will connect to at the edge", 
								aspects = {"friendlyName:Port"}),
						@BrilabexFieldDefinition(ordinal=3, name="description", baseType = "STRING", description="A description of the tunnel",
								aspects = {"friendlyName:Description"}),
						@BrilabexFieldDefinition(ordinal=4, name="numConnects", baseType = "NUMBER", description="The number of connections required to establish this tunnel",
								aspects = {"friendlyName:Number of Connects"}),
						@BrilabexFieldDefinition(ordinal=5, name="appUri", baseType = "STRING", description="Location of the client app that will use this tunnel",
								aspects = {"friendlyName:Application Path"}),
						@BrilabexFieldDefinition(ordinal=6, name="proto", baseType = "STRING", description="The protocol used over this tunnel",
								aspects = {"friendlyName:Protocol"})
						})
			)
	}
)
@BrilabexEventDefinitions(events = {
		@BrilabexEventDefinition(
				name = "TunnelSession",
				description = "Tunnel notification",
				dataShape = "TunnelSession",
				category = "Tunneling"
			)
		}
)

@BrilabexConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition( name = "TunnelSettings", description="General Settings", category="Tunneling",
				isMultiRow = false, ordinal = 0,
				dataShape = @BrilabexDataShapeDefinition(fields = {
						@BrilabexFieldDefinition(name="enableTunneling", baseType = "BOOLEAN", description="Enable tunneling", 
								aspects = {"isNullable:true", "friendlyName:Enable Tunneling"})
						})
			),
		@BrilabexConfigurationTableDefinition( name = "Tunnels", description="Tunneling Destinations", category="Tunneling",
				isMultiRow = true, ordinal = 1,
				dataShape = @BrilabexDataShapeDefinition(fields = {
						@BrilabexFieldDefinition(ordinal=0, name="name", baseType = "STRING", description="Name of the tunnel", 
								aspects = {"friendlyName:Name", "defaultValue:vnc"}),
						@BrilabexFieldDefinition(ordinal=1, name="host", baseType = "STRING", description="Host or IP that this tunnel will connect to at the edge", 
								aspects = {"friendlyName:Host", "defaultValue:127.0.0.1"}),
						@BrilabexFieldDefinition(ordinal=2, name="port", baseType = "NUMBER", description="Port that this tunnel will connect to at the edge", 
								aspects = {"friendlyName:Port", "defaultValue:5900"}),
						@BrilabexFieldDefinition(ordinal=3, name="description", baseType = "STRING", description="A description of the tunnel",
								aspects = {"friendlyName:Description", "defaultValue:"}),
						@BrilabexFieldDefinition(ordinal=4, name="numConnects", baseType = "NUMBER", description="The number of connections required to establish this tunnel",
								aspects = {"friendlyName:Number of Connects", "defaultValue:1"}),
						@BrilabexFieldDefinition(ordinal=5, name="appUri", baseType = "STRING", description="Location of the client app that will use this tunnel",
								aspects = {"friendlyName:Application Path", "defaultValue:"}),
						@BrilabexFieldDefinition(ordinal=6, name="proto", baseType = "STRING", description="The protocol used over this tunnel",
								aspects = {"friendlyName:Protocol", "defaultValue:tcp"})
						})
			)
	}
)
@BrilabexImplementedShapeDefinitions(shapes= {
    @BrilabexImplementedShapeDefinition(name = "Tunneling")
    }
)

public class RemoteThingWithTunnels extends RemoteThing {
	// Names of the configuration tables, the field and the service that this class uses to read
	// its settings.
	public static class Constants
	{
		/**
		 * The shared and per-thing settings tables are both passed to the shared-setting lookup in
		 * initializeThing, so their names must match the annotations above.
		 */
		public static final String SharedSettings = "SharedTunnelSettings";
		public static final String Settings = "TunnelSettings";

		/**
		 * Both settings tables use this field name, so the same constant is passed as both the
		 * shared and the per-thing field name.
		 */
		public static final String TunnelingEnabled = "enableTunneling";

		/**
		 * getTunnelMap reads the shared table from the thing template and the per-thing table from
		 * this thing; both names must match the annotated table names.
		 */
		public static final String SharedTunnels = "SharedTunnels";
		public static final String Tunnels = "Tunnels";

		public static final String Service_Tunnel = "Tunnel";		
	}
	
	// Stays null until initializeThing runs. The boolean getter and GetTunnelStatus unbox it, so
	// they need initialization to have completed first.
	private Boolean isTunnelingEnabled;

	public RemoteThingWithTunnels() {
		super();
	}

	@Override
	public void initializeThing() throws Exception {
		// The base class is initialized before any tunnel setting is read, so the configuration
		// tables are already available to the lookup below.
		super.initializeThing();

		/*
		 * First try and get the tunneling setting from a shared source.
		 * If none is available then get it from a connection specific setting
		 */

		isTunnelingEnabled = ThingUtilities.getSharedBooleanSetting(this, 
				Constants.TunnelingEnabled, Constants.TunnelingEnabled, Constants.SharedSettings, Constants.Settings);

		// A null here means neither settings table gave a value. Forcing false keeps the later
		// unboxing from throwing and makes tunneling off by default.
		if (isTunnelingEnabled == null) {
			isTunnelingEnabled = false;
		}
	}

	/**
	 * True if tunneling is enabled for this thing.
	 */
	public boolean isTunnelingEnabled() {
		// Auto-unboxes the cached flag, which initializeThing guarantees to be non-null.
		return isTunnelingEnabled;
	}

	@Override
	@BrilabexServiceDefinition(  
			name = "IsDerivedFromTemplate",  
			description = "Check to see if a thing is derived from a particular thing template",  
			category = "Metadata",  
			isLocalOnly=true
	)
	@BrilabexServiceResult( 
			name = "result", 
			description = "Is Derived From Template", 
			baseType = "BOOLEAN" 
			)
	public Boolean IsDerivedFromTemplate(
			@BrilabexServiceParameter( name="thingTemplateName", 
			description="Thing template name", 
			baseType="THINGTEMPLATENAME" 
			) String thingTemplateName) throws Exception {
        // The name RemoteThing always counts as derived, whatever the actual template chain is. A
        // null name skips this shortcut and goes straight to the template check. For example,
        // "RemoteThing" returns true here, while any other name returns the template's answer.
        if (thingTemplateName != null && thingTemplateName.equals("RemoteThing")) {
        	return true;
        }

        // All names other than RemoteThing are decided by the thing template's own derivation
        // check.
        return this.getThingTemplate().isDerivedFromTemplate(thingTemplateName);		
	}
	
	@BrilabexServiceDefinition(name="GetTunnelNames", 
			description="Get a list of Tunnels registered at the edge",
			category="Tunneling")
	@BrilabexServiceResult(name="result",
			description="Tunnel names",
			baseType="INFOTABLE",
			aspects="dataShape:EntityList")
	public InfoTable GetTunnelNames() throws Exception {
		// The map is rebuilt from configuration on every call, so edits to either destinations
		// table show up without reinitializing the thing.
		return getTunnelMap().getTunnelNamesAsInfoTable();
	}

	@BrilabexServiceDefinition(name="GetTunnelStatus", 
			description="Get the tunnel status and access URL",
			category="Tunneling")
	@BrilabexServiceResult(name="result",
			description="Tunnel status",
			baseType="INFOTABLE",
			aspects="dataShape:TunnelStatus")
	public InfoTable GetTunnelStatus() throws Exception {
		// Builds a one-row table that combines this thing's cached flag with the state of the
		// process-wide tunnel subsystem.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("TunnelStatus");

		ValueCollection values = new ValueCollection();
		// Uses the value cached at initialization, so a later change to the settings tables is not
		// reflected here until the thing initializes again.
		values.put("enabled", new BooleanPrimitive(isTunnelingEnabled));
		// The running state and both URLs come from the subsystem singleton and are the same for
		// every thing.
		values.put("status", new BooleanPrimitive(TunnelSubsystem.getSubsystemInstance().IsRunning()));
		values.put("wsUrl", new StringPrimitive(TunnelSubsystem.getSubsystemInstance().getWSURL()));
		values.put("jwsUrl", new StringPrimitive(TunnelSubsystem.getSubsystemInstance().getJWSURL()));
		it.addRow(values);
		
		return it;
	}

	@BrilabexServiceDefinition(name="GetTunnels", 
			description="Get a list of Tunnel Endpoints registered at the edge",
			category="Tunneling")
	@BrilabexServiceResult(name="result",
			description="List of registered tunnel endpoints",
			baseType="INFOTABLE",
			aspects="dataShape:TunnelEndpoint")
	public InfoTable GetTunnels() throws Exception {
		// Returns every destination from both the shared and the per-thing tables, built fresh for
		// this call.
		return getTunnelMap().getTunnelsAsInfoTable();
	}

	@BrilabexServiceDefinition(name="GetTunnel", 
			description="Get information about a specific tunnel endpoint registered at the edge",
			category="Tunneling")
	@BrilabexServiceResult(name="result",
			description="A tunnel endpoint",
			baseType="INFOTABLE",
			aspects="dataShape:TunnelEndpoint")
	public InfoTable GetTunnel(
			@BrilabexServiceParameter(name="name",
					description="Name of the tunnel to query",
					baseType="STRING") String name) throws Exception
	{
		// The name is matched against the name column of the rows loaded from either destinations
		// table.
		TunnelEntry entry = getTunnelMap().get(name);
		if (entry == null) {
			// An unknown name fails the service instead of returning an empty table.
			throw new Exception("Tunnel '" + name + "' not found");
		}
		return entry.toInfoTable();
	}

	/**
	 * Start tunnel service sent to edge device
	 */
	@BrilabexServiceDefinition(
			name="StartTunnel", 
			description="Open a tunnel to this Thing",
			category="Tunneling",
			isPrivate=true)
	@BrilabexServiceResult(
			name="result",
			baseType="NOTHING")
	public void StartTunnel(
			@BrilabexServiceParameter( name = "tid", description = "Id of the tunnel", baseType = "STRING") String tid,
			@BrilabexServiceParameter( name = "type", description = "Type of tunnel, tcp or udp", baseType = "STRING") String type,
			@BrilabexServiceParameter( name = "chunksize", description = "Max size of tunnel data to send", baseType = "INTEGER") Integer chunksize,
			@BrilabexServiceParameter( name = "idle_timeout", description = "How long tunnel can remain idle before it will be closed", baseType = "INTEGER") Integer idle_timeout,
			@BrilabexServiceParameter( name = "read_timeout", description = "Read timout on tunnel socket", baseType = "INTEGER") Integer read_timeout,
			@BrilabexServiceParameter( name = "connection", description = "The connection parameters", baseType = "JSON") JSONObject connection
			) throws Exception
	{
		// Uses this thing's own StartTunnel definition to describe the remote call, so the edge is
		// asked to run a service with the same name and parameters.
		ServiceDefinition def = getInstanceServiceDefinition("StartTunnel");
		ValueCollection params = new ValueCollection();
		// The parameter keys match the declared parameter names one for one, which lets the edge
		// read them by those names.
		params.put("tid", new StringPrimitive(tid));
		params.put("type", new StringPrimitive(type));
		params.put("chunksize", new IntegerPrimitive(chunksize));
		params.put("idle_timeout", new IntegerPrimitive(idle_timeout));
		params.put("read_timeout", new IntegerPrimitive(read_timeout));
		
		// The connection JSON is forwarded as given, without being inspected here.
		params.put("connection", new JSONPrimitive(connection));
		this.executeRemoteService(def, params, true);
	}

	/**
	 * Called when Edge has completed with a tunnel
	 */
	@BrilabexServiceDefinition(
			name="CompleteTunnel", 
			description="Open a tunnel to this Thing",
			category="Tunneling",
			isPrivate=true)
	@BrilabexServiceResult(name="result",
			baseType="NOTHING")
	public void CompleteTunnel(
			@BrilabexServiceParameter( name = "tid", description = "Id of the tunnel", baseType = "STRING") String tid,
			@BrilabexServiceParameter( name = "start_time", description = "Start time of the tunnel", baseType = "DATETIME") DateTime start_time,
			@BrilabexServiceParameter( name = "stop_time", description = "Stop time of the tunnel", baseType = "DATETIME") DateTime stop_time,
			@BrilabexServiceParameter( name = "peer_name", description = "Name of the peer connected to this tunnel", baseType = "STRING") String peer_name,
			@BrilabexServiceParameter( name = "connection", description = "The connection parameters", baseType = "JSON") JSONObject connection
			) throws Exception
	{
		// Relays the completion details to the edge through this thing's own CompleteTunnel
		// definition, with the same parameter names as declared above.
		ServiceDefinition def = getInstanceServiceDefinition("CompleteTunnel");
		ValueCollection params = new ValueCollection();
		params.put("tid", new StringPrimitive(tid));
		// Start and stop times are wrapped as datetime values so they keep their declared DATETIME
		// base type on the way out.
		params.put("start_time", new DatetimePrimitive(start_time));
		params.put("stop_time", new DatetimePrimitive(stop_time));
		params.put("peer_name", new StringPrimitive(peer_name));
		params.put("connection", new JSONPrimitive(connection));
		this.executeRemoteService(def, params, true);
	}

	/**
	 * Send command to Edge on the tunnels channel
	 */
	
	@BrilabexServiceDefinition(
			name="TunnelCommandToEdge", 
			description="Open a tunnel to this Thing",
			category="Tunneling",
			isPrivate=true)
	@BrilabexServiceResult(name="result",
			baseType="NOTHING")
	public void TunnelCommandToEdge( 
			@BrilabexServiceParameter( name = "tid", description = "Id of the tunnel", baseType = "STRING") String tid,
			@BrilabexServiceParameter( name = "command", description = "The command", baseType = "STRING") String command
			) throws Exception
	{
		// Sends an outbound command for the given tunnel id through this thing's
		// TunnelCommandToEdge definition.
		ServiceDefinition def = getInstanceServiceDefinition("TunnelCommandToEdge");
		ValueCollection params = new ValueCollection();
		params.put("tid", new StringPrimitive(tid));
		// The command string goes out as a blob under the key data rather than under command, so
		// the edge side reads it from a different name than this service's parameter.
		params.put("data", new BlobPrimitive(command));
		this.executeRemoteService(def, params, true);
	}

	@BrilabexServiceDefinition(
			name="TunnelCommandFromEdge", 
			description="Open a tunnel to this Thing",
			category="Tunneling",
			isPrivate=true)
	@BrilabexServiceResult(name="result",
			baseType="NOTHING")
	public void TunnelCommandFromEdge( 
			@BrilabexServiceParameter( name = "tid", description = "Id of the tunnel", baseType = "STRING") String tid,
			@BrilabexServiceParameter( name = "command", description = "The command", baseType = "STRING") String command
			) throws Exception
	{
		// This is the inbound direction: no remote call is made, and the command is given to the
		// session that the local subsystem holds for this tunnel id.
		TunnelSubsystem subsystem = TunnelSubsystem.getSubsystemInstance();
		TunnelSession tunnel = subsystem.getTunnel(tid);
		if (tunnel != null) {
			tunnel.command(command);
		} else {
			// An id with no live session in the subsystem fails the service call.
			throw new Exception("Tunnel " + tid + " not found");
		}
	}

	// Builds a new map on each call from two tables in a fixed order: the template's shared
	// destinations first, then this thing's own destinations. Rows are keyed by their name column.
	private TunnelDestinationMap getTunnelMap() throws Exception {
		TunnelDestinationMap tunnels = new TunnelDestinationMap();

		List<ConfigurationTable> tables = Arrays.asList(
				this.getThingTemplate().getSharedConfigurationTable(Constants.SharedTunnels),
				this.getConfigurationTable(Constants.Tunnels)
				);

		for (ConfigurationTable table : tables) {
			// Each row of both tables becomes one entry, and an empty table simply adds nothing.
			for (ValueCollection row : table.getRows()) {
				// These casts assume every cell holds a value of its declared type. A missing or
				// differently typed value makes the whole call fail with an exception instead of
				// skipping the row.
				String name = (String)row.getPrimitive("name").getValue();
				String host = (String)row.getPrimitive("host").getValue();
				// NUMBER fields come back as Double and are truncated to int. For example, 5900.0
				// becomes port 5900, and a numConnects of 1.0 becomes 1.
				int port = ((Double) row.getPrimitive("port").getValue()).intValue();
				String desc = (String)row.getPrimitive("description").getValue();
				String proto = (String)row.getPrimitive("proto").getValue();
				int nconn = ((Double) row.getPrimitive("numConnects").getValue()).intValue();
				String appUri = (String)row.getPrimitive("appUri").getValue();

				TunnelEntry tunnel = new TunnelEntry(name, host, port, desc, proto, nconn, appUri);
				// The name column is used as the key, so lookups in GetTunnel go by the tunnel's
				// configured name.
				tunnels.put(name, tunnel);
			}
		}
		return tunnels;
	}
}
