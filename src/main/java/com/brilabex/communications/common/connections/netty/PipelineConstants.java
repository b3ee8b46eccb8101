/*
 * Gathers default settings and the string names used for client and server handlers in a Netty
 * channel pipeline, so the code that adds a handler and the code that looks it up use the same
 * spelling.
 */
package com.brilabex.communications.common.connections.netty;

public class PipelineConstants {
	/**
	 * Although this is a non-static inner class, its members are compile-time constants, so they
	 * are read as PipelineConstants.DefaultValues.MaxHttpRequestSize with no instance.
	 */
	public class DefaultValues {
		public static final int MaxHttpRequestSize = 64000;
		public static final int IoThreadCount = 0;
		public static final int DispatchingThreadCount = 0;
		public static final boolean UseOIO = false;
	}
	
	public static final String ClientSslHandler = "client-ssl-handler";
	
	public static final String HttpClientCodec = "http-client-codec";
	public static final String HttpServerCodec = "http-server-codec";
	public static final String HttpAggregator = "http-aggregator";
	public static final String WebSocketClientProtocolHandler = "websocket-client-protocol-handler";
	public static final String WebSocketServerProtocolHandler = "websocket-server-protocol-handler";
	public static final String WebSocketAggregator = "websocket-aggregator";
	public static final String BrilabexMessageCodec = "brilabex-message-codec";
	
	public static final String ClientIdleHandler = "client-idle-handler";
	public static final String ClientConnectionHandler = "client-connection-handler";
	public static final String ServerConnectionHandler = "server-connection-handler";
}
