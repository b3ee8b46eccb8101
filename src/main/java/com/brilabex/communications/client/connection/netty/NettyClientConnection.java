package com.brilabex.communications.client.connection.netty;

import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.BrilabexMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends binary frames over a Netty WebSocket channel under a send lock. Incoming messages are
 * forwarded to the CommunicationEndpoint.
 */
public class NettyClientConnection implements IClientConnection {

    private static final Logger _logger = LoggerFactory.getLogger(NettyClientConnection.class);

    public class Constants {
        /**
         * WebSocket close status 1000 means normal closure.
         */
        public final static int StatusCode_CloseNormal = 1000;
    }

    // ------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------

    /**
     * NettyClientConnection constructor
     * 
     * @param connectionId
     *            the identifier of this connection
     */
    NettyClientConnection(String connectionId) {
        setId(connectionId);
    }

    // ------------------------------------------------------------
    // Property: ClosePending
    // ------------------------------------------------------------
    private boolean _closePending = false;

    // ------------------------------------------------------------
    // Property: Id
    // ------------------------------------------------------------
    private String _id = null;

    @Override
    public void setId(String value) {
        _id = value;
    }

    @Override
    public String getId() {
        return _id;
    }

    // ------------------------------------------------------------
    // Property: WebSocket
    // ------------------------------------------------------------
    private Channel _websocket = null;

    protected Channel getWebSocket() {
        return _websocket;
    }

    public void setWebSocket(Channel value) {
        _websocket = value;
    }

    // ------------------------------------------------------------
    // Property: CommunicationEndpoint
    // ------------------------------------------------------------
    private CommunicationEndpoint _communicationEndpoint = null;

    protected CommunicationEndpoint getCommunicationEndpoint() {
        return _communicationEndpoint;
    }

    @Override
    public void setCommunicationEndpoint(CommunicationEndpoint value) {
        _communicationEndpoint = value;
    }

    // ------------------------------------------------------------
    // Property: LOCK Wait TIME (seconds)
    // ------------------------------------------------------------
    private int _lockWaitTime = 120; // count of seconds to wait for Lock
    private ReentrantLock _sendLock = new ReentrantLock();

    /**
     * Returns whether or not the connection is busy
     *
     * @return true when the connection is busy, false otherwise
     */
    public boolean isBusy() {
        // Only a snapshot: true when any thread, including the caller, holds the send lock. The
        // answer can change right after it returns.
        return _sendLock.isLocked();
    }

    /**
     * Obtain a Resource Lock
     *
     * @throws TimeoutException
     */
    private void lock() throws TimeoutException, InterruptedException {
        boolean locked = false;
        // Waits at most _lockWaitTime seconds (120 by default). An interrupt while waiting
        // surfaces as InterruptedException.
        locked = _sendLock.tryLock(_lockWaitTime, TimeUnit.SECONDS);

        if (!locked) {
            String errorMsg = String.format("CommunicationChannel CONTENTION, failed to acquire lock after [%d seconds]",
                    _lockWaitTime);
            throw new TimeoutException(errorMsg);
        }
    }

    /**
     * Must only be called by the thread that acquired the lock, or ReentrantLock throws
     * IllegalMonitorStateException.
     */
    private void unlock() {
        _sendLock.unlock();
    }

    /**
     * Closes the connection
     */
    @Override
    public void close() {
        // Only sends the close frame; the channel itself is closed in closeReceived once the
        // peer's close frame arrives. Does nothing when already disconnected or a close is
        // pending.
        if (isConnected()) {
            // register that we've sent a close frame
            _closePending = true;
            // compose and immediately send the close status frame
            CloseWebSocketFrame closeFrame = new CloseWebSocketFrame(Constants.StatusCode_CloseNormal,
                    "BrilabexClient is done");
            // The flag was set before this write, so isConnected reports false from here on and a
            // second close sends no further frame.
            getWebSocket().writeAndFlush(closeFrame);
        }
    }
    
    /**
     * Message Received Handler, called when a message is received on the WebSocket.
     * 
     * @param message
     *            The received message.
     */
    @Override
    public void messageReceived(BrilabexMessage message) throws Exception {
        // pass this message along to our CommunicationEndpoint object
        // for handling
        
        if (getCommunicationEndpoint() != null) {
            if (_logger.isTraceEnabled()) {
                _logger.trace("[websocket id: {}] NettyClientConnection passing message to CommunicationEndpoint: {}", getId(), message );
            }
            getCommunicationEndpoint().messageReceived(message);
            
        } else {
            _logger.warn("***ALERT*** no CommunicationEndpoint is set to receive message: {}", message);
        }
    }

    /**
     * Handles a when a close websocket frame is received on the WebSocket.
     */
    @Override
    public void closeReceived() {
        
        // Nothing is thrown from here. Unregistering has its own catch, so a failure there is
        // logged separately from channel-close errors.
        try {
            // close the underlying websocket channel
            if (getWebSocket() != null) {
                _logger.info("[websocket id: {}] Closing underlying websocket channel", getId());
                getWebSocket().close();
            }
            else {
                _logger.warn("[websocket id: {}] Websocket channel is NULL!", getId());
            }

            // unregister ourself from the client endpoint
            if (getCommunicationEndpoint() != null) {
                
                try {
                    _logger.info("[websocket id: {}] Unregistering NettyClientConnection from ClientEndpoint", getId() );
                    getCommunicationEndpoint().unregisterConnection(this);
                }
                catch (Exception e) { _logger.error("[websocket id: {}] error unregistering NettyClientConnection from Client Endpoint: {}", getId(),e.getMessage()); }
            }
            else {
                _logger.warn("[websocket id: {}] Could not unregister NettyClientConnection from ClientEndpoint because endpoint is NULL!", getId());
            }

        }
        catch (Exception x) {
            _logger.error("[websocket id: {}] Error occurred handling closeReceived: ", getId(), x);
        }

    }

    /**
     * Returns true when the connection is active.
     *
     * @return true when the connection is active, false otherwise.
     */
    @Override
    public boolean isConnected() {
        boolean connected = false;

        // A sent close frame counts as disconnected even while the channel is still active.
        if (!_closePending && getWebSocket() != null && getWebSocket().isActive()) {
            connected = true;
        }

        return connected;
    }

    /**
     * Send a Text Message over the WebSocket
     *
     * @param message
     *            to be sent over a message.
     *
     * @throws Exception
     *             Always, text messages are not supported.
     */
    @Override
    public void sendTextMessage(String message) throws Exception {
        throw new Exception("sendTextMessage NOT IMPLEMENTED");
    }

    /**
     * Send a binary message over the WebSocket.
     *
     * @param message
     *            to send to the BrilaBex platform.
     *
     * @throws Exception
     */
    @Override
    public void sendBinaryMessage(byte[] message) throws Exception {
        // ensure we are the only one sending data
        lock();
        try {
            // Wraps the caller's array without copying. The write is queued asynchronously and the
            // lock is released on return, so the array must not change until the write completes.
            ByteBuf buffer = Unpooled.wrappedBuffer(message);
            BinaryWebSocketFrame binaryMessage = new BinaryWebSocketFrame(buffer);

            // write the message to the websocket
            getWebSocket().writeAndFlush(binaryMessage);

        }
        finally {
            unlock();
        }
    }

    /**
     * Send the contents of the stream to the platform over the WebSocket
     *
     * @param stream
     *            to send to the BrilaBex platform.
     *
     * @throws Exception
     */
    @Override
    public void sendBinaryMessage(FastByteArrayOutputStream stream) throws Exception {
        // ensure we are the only one sending data
        lock();
        try {
            // Only the first getSize() bytes are sent; the backing array may be longer than the
            // data written into it.
            ByteBuf buffer = Unpooled.wrappedBuffer(stream.getByteArray(), 0, stream.getSize());
            BinaryWebSocketFrame binaryMessage = new BinaryWebSocketFrame(buffer);

            // write the message to the websocket
            getWebSocket().writeAndFlush(binaryMessage);
        }
        finally {
            unlock();
        }
    }

    /**
     * Sends a Ping to the other side of this connection.
     *
     * @throws Exception
     *             Always, ping is not supported.
     */
    @Override
    public void ping() throws Exception {
        throw new Exception("ping NOT IMPLEMENTED");
    }

    /**
     * Helper method used to wait on a netty channel operation.
     * 
     * @param future
     * @param operationMessage
     * @throws IOException
     */
    public void waitForChannelCompletion(ChannelFuture future, String operationMessage) throws IOException {
        // Blocks without reacting to interrupts. A cancellation and a failure produce distinct
        // messages, and only a failure carries the Netty cause.
        future.awaitUninterruptibly();
        if (future.isDone()) {
            if (future.isCancelled()) {
                String errorMsg = String.format("Netty IO Operation has been cancelled [operation: %s]", operationMessage);
                throw new IOException(errorMsg);
                
            } else if (!future.isSuccess()) {
                String errorMsg = String.format("Netty IO Operation failed [operation: %s]", operationMessage);
                throw new IOException(errorMsg, future.cause());
            }
        }
        else {
            String errorMsg = String.format("Netty IO Operation is not done [operation: %s]", operationMessage);
            throw new IOException(errorMsg);
        }
    }
}
