/*
 * Builds WebSocket client connections over Netty. The Builder collects timeouts, sizes and thread
 * counts, and the private constructor turns them into one shared Bootstrap with an NIO event loop
 * group and an optional dispatching executor. Each createConnection call clones that bootstrap and
 * adds a ChannelPipelineInitializer, which installs the SSL, HTTP, WebSocket, idle and Brilabex
 * handlers. The calling thread then blocks on a HandshakeCompletionNotifier until the connection
 * handler signals that the WebSocket handshake finished, or until the connect timeout runs out.
 * close shuts down the executor groups that every connection from this factory shares.
 */
package com.brilabex.communications.client.connection.netty;

import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.client.connection.IClientConnectionFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.Future;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientConnectionFactory implements IClientConnectionFactory {

	private static final Logger _logger = LoggerFactory.getLogger(NettyClientConnectionFactory.class);
	private static AtomicInteger _lastNioThreadFactoryID = new AtomicInteger();
	private static AtomicInteger _lastDispatcherThreadFactoryID = new AtomicInteger();
	
	/**
	 * Holds configuration defaults that its setters replace. Each setter ignores null, so callers
	 * can pass optional values straight through, and each returns the builder for chaining.
	 */
	public static class Builder {
		
		/**
		 * In seconds; the default of 480 is eight minutes.
		 */
		private int _idlePingRate = 480;
		/**
		 * In milliseconds. It is used both as Netty's TCP connect timeout and as the handshake
		 * wait in createConnection.
		 */
		private int _connectTimeout = 10000;
		/**
		 * In bytes. It caps the WebSocket frame payload accepted by the handshaker and the size of
		 * an aggregated message.
		 */
		private int _maxMessageSize = 8192;
		/**
		 * The value 0 is passed to NioEventLoopGroup, which then picks its own default thread
		 * count.
		 */
		private int _ioThreadCount = 0;
		/**
		 * Zero or less means no dispatching executor is created, so the Brilabex handler runs on
		 * the I/O threads.
		 */
		private int _dispatchingThreadCount = 0;
		private boolean _useOIO = false;

		public int getIdlePingRate() {
			return _idlePingRate;
		}
		
		public int getMaxMessageSize() {
			return _maxMessageSize;
		}
		
		public int getConnectTimeout() {
			return _connectTimeout;
		}
		
		public int getIoThreadCount() {
			return _ioThreadCount;
		}
		
		public int getDispatchingThreadCount() {
			return _dispatchingThreadCount;
		}
		
		public boolean useOIO() {
			return _useOIO;
		}
		
		public Builder setIdlePingRate(Integer value) {
			if (value != null) {
				_idlePingRate = value;
			}
			return this;
		}
		
		public Builder setConnectTimeout(Integer value) {
			if (value != null) {
				_connectTimeout = value;
			}
			return this;
		}
		
		public Builder setMaxMessageSize(Integer value) {
			if (value != null) {
				_maxMessageSize = value;
			}
			return this;
		}
		
		public Builder setIoThreadCount(Integer value) {
			if (value != null) {
				_ioThreadCount = value;
			}
			return this;
		}
		
		public Builder setDispatchingThreadCount(Integer value) {
			if (value != null) {
				_dispatchingThreadCount = value;
			}
			return this;
		}
		
		public Builder useOIO(Boolean value) {
			if (value != null) {
				_useOIO = value;
			}
			return this;
		}
		
		public NettyClientConnectionFactory build() {
			return new NettyClientConnectionFactory(this);
		}
	}

	private int _connectTimeout = 10000;
	// The time (in milliseconds) to wait for a connection to complete before timeout occurs.

	protected void setConnectTimeout(int value) {
		_connectTimeout = value;
	}
	
	public int getConnectTimeout() {
		return _connectTimeout;
	}

	private int _maxMessageSize = 8192;	// The maximum sized message allowed on the websocket.

	protected void setMaxMessageSize(int value) {
		_maxMessageSize = value;
	}

	protected int getMaxMessageSize() {
		return _maxMessageSize;
	}

	private Bootstrap _bootstrap = null;
	protected Bootstrap getBootstrap() {
		return _bootstrap;
	}
	protected void setBootstrap(Bootstrap value) {
		_bootstrap = value;
	}

	private DefaultEventExecutorGroup _dispatchingExecutor = null;
	protected void setDispatchingExecutorGroup(DefaultEventExecutorGroup value) {
		_dispatchingExecutor = value;
	}
	protected DefaultEventExecutorGroup getDispatchingExecutorGroup() {
		return _dispatchingExecutor;
	}
	protected boolean dispatchingIsEnabled() {
		return getDispatchingExecutorGroup() != null;
	}
	

/**
 * Builds the shared Bootstrap once. createConnection clones it for each connection, so the group,
 * channel class and option settings made here carry over to every clone.
 */
private NettyClientConnectionFactory(Builder builder) {
	
	_bootstrap = new Bootstrap();

	setConnectTimeout(builder.getConnectTimeout());
	setMaxMessageSize(builder.getMaxMessageSize());
	
	int nioThreadCount = builder.getIoThreadCount();
	// Every connection from this factory runs its socket I/O on this one group, whose threads come
	// from NettyNioThreadFactory.
	NioEventLoopGroup nioWorkerGroup = new NioEventLoopGroup(nioThreadCount, new NettyNioThreadFactory());
	getBootstrap().group(nioWorkerGroup);
	getBootstrap().channel(NioSocketChannel.class);

	// The dispatching group is created only for a positive count. Whether it exists is what turns
	// dispatching on for every later connection.
	if (builder.getDispatchingThreadCount() > 0) {
		// dispatching will take place in another executor thread
		DefaultEventExecutorGroup dispatchingExecutor = new DefaultEventExecutorGroup(builder.getDispatchingThreadCount(), null);
		setDispatchingExecutorGroup(dispatchingExecutor);
	}

	// Netty fails the connect future if TCP setup takes longer than this many milliseconds, which
	// is 10000 by default.
	getBootstrap().option(ChannelOption.CONNECT_TIMEOUT_MILLIS, getConnectTimeout());
	getBootstrap().option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
}
	
	
  /**
   * Creates a connection, a handler and a notifier for each call, starts the connect, then blocks
   * the caller until the handshake completes. On any failure it closes the channel and rethrows
   * the exception. idlePingRate must not be null, because it is unboxed into the initializer's int
   * parameter.
   */
  @Override
  public IClientConnection createConnection(String id, URI serverUri, Integer idlePingRate, boolean ignoreSSLErrors) throws Exception {
		ChannelFuture channelFuture = null;
		NettyClientConnection connection = new NettyClientConnection(id);
		HandshakeCompletionNotifier notifier = new HandshakeCompletionNotifier();
		
		// setup the brilabex connection handler to dispatch brilabex messages out to the client application 
		// during the overall connection pipeline handling
		BrilabexClientConnectionHandler connectionHandler = new BrilabexClientConnectionHandler(connection, notifier);
		
		try {
		
			// setup the connection pipeline
			ChannelPipelineInitializer pipelineInitializer = new ChannelPipelineInitializer(serverUri, connectionHandler, getMaxMessageSize(), idlePingRate, ignoreSSLErrors, getDispatchingExecutorGroup());
			// The handler is set on a copy of the shared bootstrap, so this connect picks up
			// this call's initializer.
			Bootstrap bootstrap = getBootstrap().clone();
			bootstrap.handler(pipelineInitializer);
			
			int port = serverUri.getPort();
			if (port == -1) {
				port = pipelineInitializer.useSSL() ? 443 : 80;
			}
			
			// initiate the connection process
			channelFuture = bootstrap.connect(serverUri.getHost(), port);

			// wait for the initial set of connection handlers to complete
			// basic TCP channel setup and the HTTP websocket handshake
			notifier.await(getConnectTimeout(), TimeUnit.MILLISECONDS);
			
			// now... save the channel/websocket that is now known to be connected
			Channel channel = channelFuture.channel();
			// The channel is stored only after the handshake signal, so the connection never
			// exposes a socket whose WebSocket upgrade has not finished.
			connection.setWebSocket(channel);
			
			return connection;
			
		}
		catch (Exception x) {
			// Clearing the handler's connection reference stops channelInactive from calling
			// closeReceived on a connection that was never returned to the caller.
			connectionHandler.closeConnection();

			// channelFuture is still null if the failure happened before connect returned, and
			// then there is no channel to close.
			Channel channel = channelFuture != null ? channelFuture.channel() : null;
			if (channel != null) {
				_logger.info("forcing underlying tcp channel closed [is open: {}, is active: {}]", channel.isOpen(), channel.isActive());
				channel.close();
			}
			
			throw x;
		}
	}

	
	/**
	 * Shuts down the dispatching group first and the I/O group second, blocking until each has
	 * terminated. After this, connections made by this factory stop processing.
	 */
	@Override
	public void close() throws InterruptedException {
		if (_logger.isInfoEnabled()) {
			_logger.info("{} - STOPPING", this.getClass().getSimpleName());
		}

		if (dispatchingIsEnabled()) {
			Future<?> executorFuture = getDispatchingExecutorGroup().shutdownGracefully();
			executorFuture.sync();
		}
			
		Future<?> clientGroupFuture = getBootstrap().group().shutdownGracefully();
		clientGroupFuture.sync();

		if (_logger.isInfoEnabled()) {
			_logger.info("{} - OFF", this.getClass().getSimpleName());
		}
	}

	
	/**
	 * Helper structure used to track handshake completion in a synchronous fashion.
	 */
	public class HandshakeCompletionNotifier {

	    /**
	     * signal sets this flag under the lock. A handshake that completes before await starts is
	     * therefore still seen, and await returns at once instead of waiting out the timeout.
	     */
	    private boolean signalled = false;
		private Condition completed = null;
		private ReentrantLock lock = null;
		/**
		 * Limits how long lock() waits to acquire the lock. This is separate from the handshake
		 * timeout passed to await.
		 */
		private int maxCompleteTime = 30;	// in seconds

		public HandshakeCompletionNotifier() {
			lock = new ReentrantLock();
			completed = lock.newCondition();
		}
		
		/**
		 * Waits up to the given time for signal. Condition.await releases the lock while it waits,
		 * so signal can acquire it. A false return means the time ran out, and it becomes a
		 * TimeoutException.
		 */
		public void await(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
		
			lock();
			try {
				boolean complete = signalled || completed.await(timeout, unit);
				
				if (!complete) {
					throw new TimeoutException("timeout waiting for websocket handshake to complete");
				}
				
			} catch (InterruptedException x) {
				// The new exception replaces the original message. Condition.await has already
				// cleared the thread's interrupt status when it threw.
				throw new InterruptedException("interrupt received while waiting for websocket handshake to complete");
			}

			finally {
				unlock();
			}
			
		}
		
		/**
		 * Called from the handler's userEventTriggered on the event loop when the handshake
		 * completes. It sets the flag before signalling so that an await starting later also sees
		 * completion.
		 */
		public void signal() throws TimeoutException, InterruptedException {

			lock();
			try {
				signalled = true;
				completed.signal();
			} 
			finally {
				unlock();
			}

		}
		
		private void lock() throws TimeoutException, InterruptedException {

			boolean locked = false;
			
			// Uses tryLock with a timeout rather than lock, so a holder that never releases turns
			// into a TimeoutException after maxCompleteTime seconds.
			locked = lock.tryLock(maxCompleteTime, TimeUnit.SECONDS);
			
			if (!locked) {
				String errorMsg = String.format("WebSocket Handshake did not complete in [%d seconds]", maxCompleteTime);
				throw new TimeoutException(errorMsg);
			}
		}
		
		private void unlock() {
			lock.unlock();
		}
	}
	
	
	/**
	 * All client connections share the same thread pool
	 */
	protected class NettyNioThreadFactory implements ThreadFactory {
		
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			// The counter is static, so names keep rising across every factory in the JVM, for
			// example NettyClient-NIO-1, then NettyClient-NIO-2.
			thread.setName("NettyClient-NIO-" + Integer.toString(_lastNioThreadFactoryID.incrementAndGet()));
			// Daemon threads do not keep the JVM alive if close is never called.
			thread.setDaemon(true);
			return thread;
		}
		
	}
	
	/**
	 * All client connections share the same thread pool
	 */
	protected class NettyDispatcherThreadFactory implements ThreadFactory {
		
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			// Uses its own static counter, so dispatcher names are numbered separately from the
			// NIO thread names.
			thread.setName("NettyClient-Dispatcher-" + Integer.toString(_lastDispatcherThreadFactoryID.incrementAndGet()));
			thread.setDaemon(true);
			return thread;
		}
		
	}
	
	/**
	 * Special Channel Initializer that sets up the connection pipeline and handlers.
	 */
	public class ChannelPipelineInitializer extends ChannelInitializer<SocketChannel> {

		private BrilabexClientConnectionHandler _connectionHandler = null;
		protected BrilabexClientConnectionHandler getConnectionHandler() {
			return _connectionHandler;
		}

		private boolean _useSSL = false;
		protected boolean useSSL() {
			return _useSSL;
		}
		protected void useSSL(boolean value) {
			_useSSL = value;
		}

		private boolean _ignoreSSLErrors = false;
		protected boolean ignoreSSLErrors() {
			return _ignoreSSLErrors;
		}
		protected void ignoreSSLErrors(boolean value) {
			_ignoreSSLErrors = value;
		}
		
		private URI _serverUri = null;
		protected URI getServerUri() {
			return _serverUri;
		}
		protected void setServerUri(URI value) {
			_serverUri = value;
		}
		
		private int _idlePingRate = 480;
		protected void setIdlePingRate(int value) {
			_idlePingRate = value;
		}
		
		protected int getIdlePingRate() {
			return _idlePingRate;
		}
		
		private int _maxMessageSize = 8192;
		protected void setMaxMessageSize(int value) {
			_maxMessageSize = value;
		}
		
		protected int getMaxMessageSize() {
			return _maxMessageSize;
		}

		private DefaultEventExecutorGroup _dispatchingExecutor = null;
		protected void setDispatchingExecutorGroup(DefaultEventExecutorGroup value) {
			_dispatchingExecutor = value;
		}
		protected DefaultEventExecutorGroup getDispatchingExecutorGroup() {
			return _dispatchingExecutor;
		}
		protected boolean dispatchingIsEnabled() {
			return getDispatchingExecutorGroup() != null;
		}


		/**
		 * Decides SSL once, from the URI scheme, at construction. A scheme starting with wss in
		 * any letter case turns it on; anything else, such as ws, leaves it off.
		 */
		public ChannelPipelineInitializer(URI serverUri, BrilabexClientConnectionHandler clientHandler, int maxMessageSize, int idlePingRate, boolean ignoreSSLErrors, DefaultEventExecutorGroup dispatchingExecutor) {
			
			_serverUri = serverUri;
			_idlePingRate = idlePingRate;
			_maxMessageSize = maxMessageSize;
			_connectionHandler = clientHandler;
			_dispatchingExecutor = dispatchingExecutor;
			_ignoreSSLErrors = ignoreSSLErrors;
			
			String scheme = getServerUri().getScheme().toLowerCase();
			if (scheme.startsWith("wss")) {
				useSSL(true);
			}
		}
		
		
		/**
		 * Runs for each new channel and builds the pipeline in order from the socket inward:
		 * optional SSL, the HTTP codec and aggregator for the upgrade response, the WebSocket
		 * protocol handler, frame aggregation, the optional idle handler, and last the Brilabex
		 * handler.
		 */
		@Override
		public void initChannel(SocketChannel channel) throws Exception {
			// When false, close frames pass on to the Brilabex handler instead of being handled by
			// the protocol handler.
			final boolean handleCloseFrames = false;

			ChannelPipeline pipeline = channel.pipeline();

			// Requests WebSocket version 13 with no subprotocol, no extensions and no custom
			// headers, and limits the frame payload to the max message size.
			WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(getServerUri(), WebSocketVersion.V13, null, false, null, getMaxMessageSize());
			WebSocketClientProtocolHandler websocketHandler = new WebSocketClientProtocolHandler(handshaker, handleCloseFrames);
			
			if (useSSL()) {
				// setup the ssl connection
				
				_logger.debug("initializing a secure websocket connection [ignore ssl errors: {}]", ignoreSSLErrors());
				SSLEngine sslEngine = null;
				
				// Both branches check certificates against the platform default trust managers;
				// this branch also logs each check.
				if (ignoreSSLErrors()) {
					
					// install a logging X509 Trust Manager, backed by the platform default, in the chain
					SSLContext sslContext = SSLContext.getInstance("SSL");
				    sslContext.init(null, loggingTrustManagers, new java.security.SecureRandom());
				    sslEngine = sslContext.createSSLEngine(getServerUri().getHost(), getServerUri().getPort());
				}
				else {
					sslEngine = SSLContext.getDefault().createSSLEngine(getServerUri().getHost(), getServerUri().getPort());
				}
				sslEngine.setUseClientMode(true);
				SSLParameters sslParameters = sslEngine.getSSLParameters();
				// HTTPS endpoint identification makes the engine check the server certificate's
				// host name against the URI host during the TLS handshake.
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslEngine.setSSLParameters(sslParameters);
				// addFirst puts TLS nearest the socket, so every HTTP and WebSocket handler after
				// it sees plain bytes.
				pipeline.addFirst("client-ssl-handler", new SslHandler(sslEngine));
			} 

			// HTTP Codec is used to decode the initial HTTP Response sent from the server for the websocket handshake 
			pipeline.addLast("http-client-codec", new HttpClientCodec());
			// Collects the upgrade response into a single message of at most 64000 bytes, which
			// the handshaker needs in order to finish the upgrade.
			pipeline.addLast("http-aggregator", new HttpObjectAggregator(64000));

			// websocket handlers
			pipeline.addLast("websocket-client-protocol-handler", websocketHandler);
			// Joins continuation frames into one frame, so channelRead0 receives whole messages of
			// up to the max message size.
			pipeline.addLast("websocket-aggregator", new WebSocketFrameAggregator(getMaxMessageSize()));
			
			// Zero or a negative value turns idle pings off. Otherwise, after that many seconds
			// with no reads or writes, an all-idle event makes the handler send a ping.
			if (getIdlePingRate() > 0) {
				// setup an idle handler to signal when the connection is idle
				pipeline.addLast("client-idle-handler", new IdleStateHandler(0, 0, getIdlePingRate(), TimeUnit.SECONDS));
			}
			
			// With an executor group, the handler runs on one of its threads instead of the
			// channel's event loop, so slow message processing does not hold up socket I/O.
			if (dispatchingIsEnabled()) {
				// add the connection handler within a separate EventExecutorGroup to help reduce the risk of blocking Netty threads...
				pipeline.addLast(getDispatchingExecutorGroup(), new ChannelHandler[] { getConnectionHandler() });
			}
			else {
				// add the connection handler to the main Netty channel pipeline processing thread
				pipeline.addLast("client-connection-handler", getConnectionHandler());
			}
		}
	 
	}

    // Create a TrustManager that logs certificate checks and delegates them to the platform default
 	TrustManager[] loggingTrustManagers = new TrustManager[] { new X509TrustManager() {
		// Returns the platform default's accepted issuers, or an empty array if no default trust
		// manager can be built.
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			_logger.info("X509TrustManager.getAcceptedIssuers called");
			try {
				return defaultTrustManager().getAcceptedIssuers();
			}
			catch (CertificateException x) {
				return new X509Certificate[0];
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			// Logs only the first certificate in the chain, then hands the decision to the default
			// trust manager.
			_logger.info("X509TrustManager.checkClientTrusted called[cert: {}, authType: {}]", certs[0].toString(), authType);
			defaultTrustManager().checkClientTrusted(certs, authType);
		}

		// Logs the leaf certificate's issuer and subject, then delegates. Any rejection from the
		// default trust manager still propagates and fails the TLS handshake.
		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			Object[] logParams = new Object[] { certs[0].getIssuerX500Principal().toString(), certs[0].getSubjectX500Principal().toString(), authType };
			_logger.info("X509TrustManager.checkServerTrusted called [issuer: {}, subject: {}, authType: {}]", logParams);
			defaultTrustManager().checkServerTrusted(certs, authType);
		}
	} };

	/**
	 * Builds a new TrustManagerFactory on each call. Initialising it with a null KeyStore loads
	 * the platform default trust store, and the first X509TrustManager it yields is returned.
	 * Security setup failures are wrapped as CertificateException so the trust manager methods can
	 * throw them.
	 */
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		}
		catch (GeneralSecurityException x) {
			throw new CertificateException(x);
		}
		throw new CertificateException("no default X509TrustManager available");
	}

}
