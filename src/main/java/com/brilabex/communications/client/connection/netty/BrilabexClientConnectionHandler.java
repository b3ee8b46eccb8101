package com.brilabex.communications.client.connection.netty;

import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.BrilabexMessageFactory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * BrilabexClientConnectionHandler is the main connection handler from Netty to the Brilabex Communications
 * Framework API.
 * </p>
 * 
 * <p>
 * In this, it is responsible for taking inbound BrilabexMessages and forwarding them to
 * the appropriate API method on the Connection.  
 * </p>
 * 
 * <p>
 *  The only way to really know that the connection has been succesfully negotiated is to 
 *  detect the success via an event in the pipeline.  It "listens" for the HANDSHAKE_COMPLETE event and signals
 *  the Factory.createConnection() method that - the connection is complete and can be returned as
 *  a successful operation.  
 * </p>
 * 
 */
public class BrilabexClientConnectionHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

	private static final Logger _logger = LoggerFactory.getLogger(BrilabexClientConnectionHandler.class);
	
	private NettyClientConnectionFactory.HandshakeCompletionNotifier _handshakeCompletionNotifier = null;
	protected NettyClientConnectionFactory.HandshakeCompletionNotifier getHandshakeCompletionNotifier() {
		return _handshakeCompletionNotifier;
	}

	private IClientConnection _connection = null;
	protected IClientConnection getConnection() {
		return _connection;
	}
	
	/**
	 * This is set only after HANDSHAKE_COMPLETE. A channel that closes before then never reports
	 * closeReceived.
	 */
	boolean isActive = false;
	
	public BrilabexClientConnectionHandler(IClientConnection connection, NettyClientConnectionFactory.HandshakeCompletionNotifier notifier) {
		_connection = connection;	
		_handshakeCompletionNotifier = notifier;
	}

	/**
	 * After this, channelInactive no longer calls closeReceived.
	 */
	void closeConnection() {
		if (getConnection() != null) {
			// remove the signback
			_connection = null;
		}
	}
	
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof WebSocketClientProtocolHandler.ClientHandshakeStateEvent) {
			
			WebSocketClientProtocolHandler.ClientHandshakeStateEvent e = (WebSocketClientProtocolHandler.ClientHandshakeStateEvent) evt;
			
			if (e == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
				
				if (_logger.isDebugEnabled()) {
					_logger.debug("[ClientHandler: {}] Client websocket handshake is complete", this.hashCode());
				}

				// Just signal the creating thread that the client connection setup is complete
				// and it can go on its way!  If an error occurs during setup, the notifier 
				// isn't called and the waiter times out on createConnection().
				getHandshakeCompletionNotifier().signal();
					
				isActive = true;
				
			}
			
		} else if (evt instanceof IdleStateEvent) {
						
			if (_logger.isDebugEnabled()) {
				_logger.debug("[ClientHandler: {}] Client has been idle, sending websocket ping...", this.hashCode());
			}
			
			PingWebSocketFrame pingFrame = new PingWebSocketFrame();
			// A ping that cannot be written closes the channel, which then fires channelInactive.
			ctx.writeAndFlush(pingFrame).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			
		} else if (evt instanceof SslHandshakeCompletionEvent) {
			
			SslHandshakeCompletionEvent e = (SslHandshakeCompletionEvent) evt;
			
			// This is only logged. HANDSHAKE_COMPLETE is never signalled, so createConnection
			// times out.
			if (e != SslHandshakeCompletionEvent.SUCCESS) {
				
				_logger.warn("[ClientHandler: {}] SSLHandshake Exception, websocket not created: ", this.hashCode(), e.cause());
				
			}
		}
		
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		
		Channel channel = ctx.channel(); 
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("WebSocket Channel is connected [is open: {}]", channel.isOpen());
		}

		super.channelActive(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if (_logger.isTraceEnabled()) {
			_logger.trace("[ClientHandler: {}] WebSocket Channel is inactive, firing closeReceived on Connection", this.hashCode());
		}
		 
		if (isActive && (getConnection() != null)) {
			getConnection().closeReceived();
		}
		// This is reset so a repeated inactive event cannot report closeReceived twice.
		isActive = false;
		 super.channelInactive(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext context, WebSocketFrame message) throws Exception {
		
		if (message instanceof BinaryWebSocketFrame) {
			
        	BinaryWebSocketFrame binaryMessage = (BinaryWebSocketFrame)message;

			ByteBuf rawMessage = binaryMessage.content();
			byte[] buffer = null;
			BrilabexMessage decodedMessage = null;
			
			// Only the readable bytes are copied out, whether or not the buffer has a backing array.
			// readBytes advances the reader index.
			buffer = new byte[rawMessage.readableBytes()];
			rawMessage.readBytes(buffer);

			decodedMessage = BrilabexMessageFactory.fromBinary(buffer);
			if (_logger.isTraceEnabled()) {
				_logger.trace("[ClientHandler: {}] Brilabex Message received on websocket connection {}", this.hashCode(), decodedMessage);
			}
			
			getConnection().messageReceived(decodedMessage);

        } else if (message instanceof CloseWebSocketFrame) {
        	
    		if (_logger.isTraceEnabled()) {
    			_logger.trace("[ClientHandler: {}] CloseWebSocket message received on websocket", this.hashCode());
    		}
        	
        } else {
        	
        	_logger.warn("unsupported WebSocketFrame [frame: {}], ignoring", message.toString());

        }
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

		  _logger.error("WebSocket error: {}, closing connection!", cause.getMessage());
	}
 

}
