/*
 * Describes one tunnel target (name, host, port, description, protocol, connection limit,
 * application URI) and converts it to a value collection or a one-row InfoTable. The constructors
 * replace null or empty strings and numbers below 1 with defaults. The setters apply no such
 * checks, so values set later may be null, empty or below 1.
 */
package com.brilabex.communications.server.tunnel;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * An individual Tunnel Entry for mapping named connections
 * to tunnel targets.
 */
public class TunnelEntry {
	
	/**
	 * Keys for toValueCollection; rows built with them go into "TunnelEndpoint" tables.
	 */
	public static final String NAME      = "name";
	public static final String HOST      = "host";
	public static final String PORT      = "port";
	public static final String DESC      = "description";
	public static final String PROTO     = "proto";
	public static final String NUMCONNECTS = "numConnects";
	public static final String APP_URI   = "appUri";
	
	public static final String DEFAULT_NAME = "vnc";
	public static final String DEFAULT_HOST = "localhost"; // loopback is the default
	/**
	 * Unlike numConnects, whose fallback is 1, the port fallback is 0, so an input of 0 or -5 is
	 * stored as 0.
	 */
	public static final int DEFAULT_PORT = 0;
	public static final String DEFAULT_DESC = "";
	public static final String DEFAULT_PROTO = "";
	public static final int DEFAULT_NUMCONNECTS = 1;
	public static final String DEFAULT_APP_URI = "";
	
	private String name;
	private String host;
	private int port;
	private String desc;
	private String proto;
	private int numConnects;
	private String appUri;
	
	/**
	 * Short form: desc, proto and appUri fall back to empty strings and numConnects to 1.
	 */
	public TunnelEntry(String name, String host, int port) {
		this(name,host,port,DEFAULT_DESC,DEFAULT_PROTO,DEFAULT_NUMCONNECTS,DEFAULT_APP_URI);
	}
	
	public TunnelEntry(String name, String host, int port, String desc, String proto, int numConnects, String appUri) {
		// Example: TunnelEntry(null, "", -3) gives name "vnc" (null), host "localhost" (empty) and
		// port 0 (-3 is below 1).
		this.name  = StringUtilities.isNullOrEmpty(name)  ? DEFAULT_NAME  : name;
		this.host  = StringUtilities.isNullOrEmpty(host)  ? DEFAULT_HOST  : host;
		// Only values below 1 are replaced; no upper bound is checked, so 70000 is kept as given.
		this.port  = port < 1                             ? DEFAULT_PORT  : port;
		this.desc  = StringUtilities.isNullOrEmpty(desc)  ? DEFAULT_DESC  : desc;
		this.proto = StringUtilities.isNullOrEmpty(proto) ? DEFAULT_PROTO : proto;
		// A limit of 0 or less becomes 1, so a constructed entry always allows at least one
		// connection.
		this.numConnects = numConnects < 1                ? DEFAULT_NUMCONNECTS : numConnects;
		this.appUri = StringUtilities.isNullOrEmpty(appUri) ? DEFAULT_APP_URI : appUri;
	}
	
	/** @return the name of the endpoint */
	public String getName()	{ return this.name; }
	/** @return a hostname or address */
	public String getHost()	{ return this.host; }
	/** @return a port number */
	public int getPort() { return this.port; }
	/** @return a description of the endpoint */
	public String getDesc() { return this.desc; }
	/** @return a descriptor of the endpoint protocol */
	public String getProto() { return this.proto; }
	/** @return a number of allowed connections to the endpoint */
	public int getNumConnects() { return this.numConnects; }
	/** @return the application URI of the tunnel */
	public String getAppUri() { return this.appUri; }
	
	/**
	 * Setters store values exactly as given and skip the constructor's defaulting.
	 */
	public void setHost(String host) { this.host = host; }
	public void setPort(int port) { this.port = port; }
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public void setProto(String proto) {
		this.proto = proto;
	}
	
	public void setNumConnects(int numConnects) {
		this.numConnects = numConnects;
	}
	
	public void setAppUri(String appUri) {
		this.appUri = appUri;
	}
	
	/**
	 * Puts one entry for each of the seven fields, keyed by the constants above, with port and
	 * numConnects boxed to Integer for NumberPrimitive.
	 */
	public ValueCollection toValueCollection() throws Exception {
	    ValueCollection values = new ValueCollection();
		values.put(NAME, new StringPrimitive(this.name));
		values.put(HOST, new StringPrimitive(this.host));
		values.put(PORT, new NumberPrimitive(Integer.valueOf(this.port)));
		values.put(DESC, new StringPrimitive(this.desc));
		values.put(PROTO, new StringPrimitive(this.proto));
		values.put(NUMCONNECTS, new NumberPrimitive(Integer.valueOf(this.numConnects)));
		values.put(APP_URI, new StringPrimitive(this.appUri));
		return values;
	}
	
	
	/**
	 * Wraps this entry as a one-row table of the shape TunnelDestinationMap uses for all entries.
	 */
	public InfoTable toInfoTable() throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("TunnelEndpoint");
		it.addRow( this.toValueCollection() );
		return it;
	}


}
