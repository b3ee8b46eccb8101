/*
 * Holds the string keys under which communication settings are stored in configuration tables,
 * plus a default for each setting in the nested DefaultValues class. The builder base in this
 * package names its common table with CommonConfigTable, defines typed fields under these keys and
 * seeds its single row from DefaultValues, so a key here has to match the field name used when the
 * table is read back.
 */
package com.brilabex.communications.common.modules;

public class CommunicationConfigConstants {

	public static final String CommonConfigTable = "CommonConfigTable";
	public static final String ConnectTimeout = "connectTimeout";
	public static final String IdleSessionTimeout = "idleSessionTimeout";
	public static final String IdlePingRate = "idlePingRate";
	public static final String MaxBinaryMessageSize = "maxBinaryMessageSize";
	public static final String MaxTextMessageSize = "maxTextMessageSize";
	public static final String AuthTimeout = "authTimeout";
	public static final String RequestTimeout = "requestTimeout";
	public static final String ClientIOThreads = "clientIOThreads";
	public static final String UseOIO = "useOIO";
	public static final String IgnoreSSLErrors = "ignoreSSLErrors";
	public static final String EnableNettyServer = "enableNettyServer";
	public static final String AcceptThreads = "acceptThreads";
	public static final String WorkerThreads = "workerThreads";
	public static final String DispatcherThreads = "dispatcherThreads";
	public static final String ShareNettyEventProcessor= "shareNettyEventProcessor";	
	/**
	 * Names of further configuration tables, kept beside CommonConfigTable, which is the name the
	 * builder base gives its own table.
	 */
	public static final String ClientEndpointsConfigTable = "ClientEndpointsConfigTable";
	public static final String ServerEndpointsConfigTable = "ServerEndpointsConfigTable";
	public static final String EdgeDispatcherConfigTable = "EdgeDispatcherConfigTable";
	
	/**
	 * Keys for per-entry values (name, id, uri, maxConnections), separate from the common setting
	 * keys above.
	 */
	public static final String Name = "name";
	public static final String Id = "id";
	public static final String Uri = "uri";
	public static final String MaxConnections = "maxConnections";
	
	/**
	 * Each default shares its identifier with the outer key constant, so
	 * DefaultValues.ConnectTimeout pairs with the field named connectTimeout. Only the first five
	 * integers declared here are written into the common table by the builder constructor.
	 */
	public class DefaultValues {
		public static final int MaxBinaryMessageSize = 8192;
		public static final int MaxTextMessageSize = 1024;
		public static final int ConnectTimeout = 10000;
		public static final int IdleSessionTimeout = 600;
		public static final int IdlePingRate = 480;
		public static final int MaxConnections = 1;
		public static final int AuthTimeout = 3;
		public static final int ClientIOThreads = 16;
		public static final boolean UseOIO = false;
		public static final boolean IgnoreSSLErrors = false;
		public static final int RequestTimeout = 30;
		//default value for netty server is FALSE
		public static final boolean EnableNettyServer = false;
		//default value for sharing the entire netty event engine is TRUE
		public static final boolean ShareNettyEventProcessor = true;
		public static final int AcceptThreads = 2;
		public static final int WorkerThreads = 16;
		public static final int DispatcherThreads = 100;
	}
	
}
