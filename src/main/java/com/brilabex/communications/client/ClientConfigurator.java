package com.brilabex.communications.client;

import com.brilabex.communications.common.SecurityClaims;

import java.net.URI;

/**
 * Mutable settings for a BaseClient. The client reads them during construction, and again at
 * start() when it builds the default factory and the monitor.
 */
public class ClientConfigurator {

	/**
	 * ThreadTimeout and ConnectTimeout are in milliseconds (10000 = 10 s); IdlePingRate is in
	 * seconds.
	 */
	public static class Defaults {
		public static final String Uri = "http://localhost/Brilabex/WS";
		public static final int PipeCount = 1;
		public static final boolean IgnoreSLLErrors = false;
		public static final int MinPoolSize = 4;
		public static final int MaxPoolSize = 10;
		public static final int ThreadTimeout = 10 * 1000; // 10 seconds
		public static final int ConnectTimeout = 10 * 1000; // 10 seconds
		public static final int IdlePingRate = 45;
		public static final int QueueSize = 1000;
		public static final int ReconnectInterval = 60;
	}
	
	public static class ClientTypes {
		public static final String EMS = "EMSGateway";
		public static final String SDK = "SDKGateway";
		public static final String ConnectionServer = "ConnectionServer";
		public static final String BrilabexServer = "BrilabexServer";
	}
	
	private SecurityClaims _claims;
	// the URI this client should connect to
	private String _uri;
	/**
	 * Both stay null unless set, which leaves BaseClient.hasGateway() false.
	 */
	private String _name = null;
	private String _type = null;
	
	// flag that indicates that SSL errors on the server cert should be ignored
	private boolean _ignoreSSLErrors;

	// number of communication pipes to create in the connection
	private int _pipeCount;

	// idle ping rate defines the number of seconds a keepalive ping will be sent if the connection
	// is idle
	private int _idlePingRate;
	
	// connect timeout is the maximum number of milliseconds the client will wait for initial connection handshake to take place
	private int _connectTimeout;

	// pool size parameters to size the internal thread pool that we use
	private int _minThreads;
	private int _maxThreads;

	// lifetime of threads within the pool
	private int _threadTimeout;
	
	// interval of the reconnect task
	private int _reconnectInterval;

	// thread queue size.
	private int _queueSize;

	public ClientConfigurator() {
		_uri = Defaults.Uri;
		_ignoreSSLErrors = Defaults.IgnoreSLLErrors;
		_pipeCount = Defaults.PipeCount;
		_claims = new SecurityClaims();
		_idlePingRate = Defaults.IdlePingRate;
		_connectTimeout = Defaults.ConnectTimeout;
		_reconnectInterval = Defaults.ReconnectInterval;
		_minThreads = Defaults.MinPoolSize;
		_maxThreads = Defaults.MaxPoolSize;
		_threadTimeout = Defaults.ThreadTimeout;
		_queueSize = Defaults.QueueSize;
	}
	
	public SecurityClaims getSecurityClaims() {
		return _claims;
	}

	/**
	 * An unparsable URI string surfaces here as URISyntaxException, not when the value is set.
	 */
	public URI toUri() throws Exception {
		return new URI(getUri());
	}

	public String getUri() {
		return _uri;
	}

	public boolean ignoreSSLErrors() {
		return _ignoreSSLErrors;
	}

	public int getPipeCount() {
		return _pipeCount;
	}

	public int getIdlePingRate() {
		return _idlePingRate;
	}
	
	public int getMinThreads() {
		return _minThreads;
	}

	public int getMaxThreads() {
		return _maxThreads;
	}

	public int getThreadTimeout() {
		return _threadTimeout;
	}
	
	/**
	 * Returned boxed, but never null because the backing field is a primitive int.
	 */
	public Integer getConnectTimeout() {
		return _connectTimeout;
	}
	
	public int getReconnectInterval() {
		return _reconnectInterval;
	}

	public int getQueueSize() {
		return _queueSize;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getType() {
		return _type;
	}
	
	public void ignoreSSLErrors(boolean value) {
		_ignoreSSLErrors = value;
	}

	public void setSecurityClaims(SecurityClaims value) {
		_claims = value;
	}

	public void setUri(String uri) {
		_uri = uri;
	}

	public void setPipeCount(int count) {
		_pipeCount = count;
	}
	
	public void setIdlePingRate(int value) {
		_idlePingRate = value;
	}

	public void setMinThreads(int minThreads) {
		_minThreads = minThreads;
	}

	public void setMaxThreads(int maxThreads) {
		_maxThreads = maxThreads;
	}

	public void setThreadTimeout(int threadTimeout) {
		_threadTimeout = threadTimeout;
	}
	
	public void setConnectTimeout(int connectTimeout) {
		_connectTimeout = connectTimeout;
	}
	
	public void setReconnectInterval(int reconnectInterval) {
		_reconnectInterval = reconnectInterval;
	}

	public void setQueueSize(int queueSize) {
		_queueSize = queueSize;
	}
	
	public void setName(String value) {
		_name = value;
	}

	public void setType(String value) {
		_type = value;
	}
	
	public void setAsSDKType() {
		setType(ClientTypes.SDK);
	}
	
	public void setAsConnectionServerType() {
		setType(ClientTypes.ConnectionServer);
	}
	
	public void setAsBrilabexServerType() {
		setType(ClientTypes.BrilabexServer);
	}
	
	/**
	 * Name, type and idle ping rate are not carried over; the copy keeps null, null and 45 for
	 * them. The SecurityClaims object is shared by reference, so changing it affects both
	 * configurators.
	 */
	public ClientConfigurator copyConfiguration() {
		ClientConfigurator config = new ClientConfigurator();
		config.setUri(getUri());
		config.setMinThreads(getMinThreads());
		config.setMaxThreads(getMaxThreads());
		config.setPipeCount(getPipeCount());
		config.setThreadTimeout(getThreadTimeout());
		config.setConnectTimeout(getConnectTimeout());
		config.setReconnectInterval(getReconnectInterval());
		config.setQueueSize(getQueueSize());
		config.setSecurityClaims(getSecurityClaims());
		config.ignoreSSLErrors(ignoreSSLErrors());
		return config;
	}
}
