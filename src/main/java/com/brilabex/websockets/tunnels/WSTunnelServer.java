/*
 * Websocket endpoint for the server side of a tunnel, reached at a path carrying the tunnel id. On
 * open it checks the tunneling subsystem, looks up the tunnel and registers itself as the tunnel's
 * server sink. Text arriving here is forwarded to the tunnel's client sink, and text the tunnel
 * writes to this sink is sent out over this websocket. A websocket close ends or cancels the
 * tunnel, and a sink close closes the websocket.
 */
package com.brilabex.websockets.tunnels;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.tunneling.TunnelSubsystem;
import com.brilabex.system.subsystems.tunneling.engine.TunnelSession;
import com.brilabex.system.subsystems.tunneling.engine.TunnelSink;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;

@ServerEndpoint(value = "/WSTunnelServer/{tid}")
public class WSTunnelServer implements TunnelSink{

    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(WSTunnelServer.class);
    public static final int DEFAULT_BUFFER_SIZE = 24576;

    private Session session;
    private TunnelSession tunnel;
    /**
     * Milliseconds to sleep before forwarding the first incoming message to the client sink; reset
     * to 0 once that sleep completes.
     */
    private int initialWait = 1000;
    
    public WSTunnelServer() {
        
    }

    /**
     * An exception thrown here is reported through onError. The tunnel field stays null unless the
     * lookup succeeds, and onClose relies on that.
     */
    @OnOpen
    public void onOpen(Session session, EndpointConfig config, @PathParam("tid") String tid) throws Exception {
        
        // get tunneling subsystem instance
        TunnelSubsystem factory = TunnelSubsystem.getSubsystemInstance();
        
        // validate tunneling subsystem
        if (factory == null) {
            throw new Exception("Tunneling is not available.");
        }
        if (!factory.isRunning()) {
            throw new Exception("Tunneling subsystem is not running.");
        }
        if (!factory.isEnabled()) {
            throw new Exception("Tunneling subsystem is not enabled.");
        }
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("TunnelServer websocket opened [ws sid: {}, tid: {}]", session.getId(), tid);
        }
        
        // connect
        this.session = session;
        this.session.setMaxTextMessageBufferSize(DEFAULT_BUFFER_SIZE);
        
        // lookup tunnel
        this.tunnel = factory.getTunnel(tid);
        if (this.tunnel == null) {
            throw new com.brilabex.system.subsystems.tunneling.engine.TunnelException(StatusCode.STATUS_NOT_FOUND, "Could not find tunnel " + tid);
        }
        
        // bind
        this.tunnel.setServerSink(this);
    }
    
    @OnError
    public void onError(Session session, Throwable t) {
        LOG.error("Error occurred in web socket: {}", t.getMessage());
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Closing TunnelServer websocket [onClose reason: {}]", reason);
        }
        // There is nothing to end when the open failed before a tunnel was found.
        if (this.tunnel == null) {
            return;
        }
        // A normal websocket close ends the tunnel normally. Any other close code cancels it as a
        // communication error, passing on the peer's reason phrase.
        if (reason.getCloseCode() == CloseCodes.NORMAL_CLOSURE) {
            this.tunnel.close();
        } else {
            this.tunnel.cancel(StatusCode.STATUS_COMM_ERROR, reason.getReasonPhrase());
        }
    }

    @OnMessage
    public void onMessage(String message) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Received {} chars from server.\n    Base64 encoded message: {}", message.length(), message);
        }
        // Waits for the tunnel to become ready and fails with a timeout status when it does not.
        if (!this.tunnel.waitForReady(30)) {
            throw new com.brilabex.system.subsystems.tunneling.engine.TunnelException(StatusCode.STATUS_COMM_TIMEOUT, "Tunnel was not established within 30 seconds.");
        }
        // Only the first forwarded message is delayed. An interrupted sleep leaves initialWait at
        // 1000, so the next message sleeps again.
        if (initialWait > 0) {
            try {
                Thread.sleep(initialWait);
                initialWait = 0;
            
            } catch (InterruptedException e) {
                // no worries, just keep going
            }
        }
        // With no client sink bound, the message is dropped.
        if (this.tunnel.getClientSink() != null) {
            this.tunnel.getClientSink().write(message);
        }
    }

    // TUNNEL SINK INTERFACE METHODS
    
    @Override
    public synchronized void write(String data) throws IOException {
        // Synchronized so tunnel writes run one at a time on this session's blocking remote.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Writing {} chars to server.\n    Base64 encoded message: {}", data.length(), data);
        }
        // Data is discarded once the websocket is closed.
        if (this.session.isOpen()) {
            this.session.getBasicRemote().sendText(data);
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        
    }

    @Override
    public void close(StatusCode code, String reason) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Closing TunnelServer websocket [close reason: {}]", reason);
        }
        // Only an open session is closed. A success status sends NORMAL_CLOSURE and any other
        // status sends CLOSED_ABNORMALLY, with the given reason; a failed close is logged and not
        // rethrown.
        if (this.session.isOpen()) {
            try {
                if (code == StatusCode.STATUS_SUCCESS) {
                this.session.close(new CloseReason(CloseCodes.NORMAL_CLOSURE, reason));
                    
                } else {
                    this.session.close(new CloseReason(CloseCodes.CLOSED_ABNORMALLY, reason));
                }
            } catch (IOException e) {
                LOG.warn("Could not close WebSocket.");
                LogUtilities.logExceptionDetails(LOG.getClass(), e, "Could not close WebSocket", true);
            }
        }
    }
}
