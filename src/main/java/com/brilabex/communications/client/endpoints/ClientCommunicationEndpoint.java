/*
 * Keeps a pool of authenticated client connections for one endpoint. connect closes the endpoint
 * and clears its stored ids, then calls refillConnections. refillConnections drops disconnected
 * connections and opens new ones from the connection factory up to the configured pipe count. Each
 * new connection is authenticated before it is registered. A successful authentication stores the
 * returned session id and connection group id, and later requests send them back while the
 * endpoint reports itself authenticated. When the pool goes from no open connections to at least
 * one, the endpoint observer, if one is set, is told the endpoint opened.
 */
package com.brilabex.communications.client.endpoints;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.communications.client.connection.netty.NettyClientConnectionFactory;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

import java.net.URI;
import java.util.HashSet;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side of the link to the BrilaBex server. It keeps up to the configured pipe count of
 * connections, and each one is authenticated before it joins the pool. A successful authentication
 * stores the session id and connection group id, which are reused when later connections
 * authenticate.
 */
public abstract class ClientCommunicationEndpoint extends CommunicationEndpoint {

    protected static Logger _logger = LoggerFactory.getLogger(ClientCommunicationEndpoint.class);


    /**
     * Group id from the last successful authentication; null means none, so useConnectionGroup
     * returns false and follow-up requests leave it out.
     */
    protected Integer _connectionGroupId = null;
    /**
     * Created on first use by getClientConnectionFactory when no factory was set.
     */
    protected IClientConnectionFactory connectionFactory = null;
    protected ClientConfigurator _config;

    public ClientCommunicationEndpoint(int id, ClientConfigurator config) throws Exception {
        super();

        _config = config;
        this.setId(id);
        // An unnamed configuration gets a default name built from the id, e.g. id 7 yields EP_7;
        // this changes the configurator that was passed in.
        if (StringUtilities.isNullOrEmpty(this.getClientConfigurator().getName())) {
            this.getClientConfigurator().setName(String.format("EP_%d", this.getId()));
        }

    }

    public ClientCommunicationEndpoint(ClientConfigurator config) throws Exception {
        this(CommunicationEndpoint.generateID(), config);
    }

    public ClientConfigurator getClientConfigurator() {
        return _config;
    }

    /**
     * Creates a logical copy of the configurator.
     * @return A copy of the configurator.
     */
    public ClientConfigurator generateClientConfigurator() {
        return this.getClientConfigurator().copyConfiguration();
    }

    /**
     * Connects the Endpoint to the BrilaBex Server.
     *
     * @throws Exception
     */

    public void connect() throws Exception {
        // Closing first also clears the stored session and group ids, so the refill below does not
        // reuse ids from an earlier connect.
        this.close(); // cleanup previous state
        this.clearAuthentication();

        //
        //create and connect the connections
        this.refillConnections();
    }

    /**
     * Close the endpoint.
     */
    @Override
    public void close() {
        super.close();
        // With the ids cleared, later authentication no longer carries the old session id and
        // group id.
        this.clearAuthentication();
    }

    private void clearAuthentication() {
        if (_logger.isDebugEnabled())
            _logger.debug("Clearing endpoint authentication data [id: {}]", this.getId());
        setConnectionGroupId(null);
        this.setBrilabexSessionId(null);
    }

    /**
     * Sends one auth request on the given connection and waits up to getTimeout for the reply. On
     * success the returned session and group ids overwrite the endpoint's. On any other status it
     * throws with the code and, if one is present, the server's reason.
     */
    private void authenticateConnection(IClientConnection connection) throws TimeoutException, Exception {
        AuthRequestMessage authRequest = null;


        // MAKE SURE TO SEED THE DATA IF A GROUP ID EXISTS
        if (this.isAuthenticated()) {
            // Follow-up request: it carries the stored session id, plus the group id when one is
            // set, so the reply can tie this connection to the existing session.
            authRequest = new AuthRequestMessage();
            authRequest.getRequestContext().setMethod(RESTAPIConstants.Method.AUTHREQUEST);
            authRequest.getRequestContext().setSecurityClaims(this.getClientConfigurator().getSecurityClaims());
            authRequest.getRequestContext().setSessionId(this.getBrilabexSessionId());

            if (this.useConnectionGroup()) {
                authRequest.assignEndpointId(getConnectionGroupId());
            }

            if (_logger.isInfoEnabled()) {
                Object[] logParams = {this.getConnectionGroupId(), this};
                _logger.info("Preparing additional Connection Authentication Request [connection group id: {}] {}", logParams);
            }
        } else {
            // First request: only the method and security claims are sent, and the reply supplies
            // the ids that later requests reuse.
            authRequest = new AuthRequestMessage();
            authRequest.getRequestContext().setMethod(RESTAPIConstants.Method.AUTHREQUEST);
            authRequest.getRequestContext().setSecurityClaims(this.getClientConfigurator().getSecurityClaims());

            if (_logger.isInfoEnabled()) {
                _logger.info("Preparing new Connection Authentication Request: {}", this);
            }
        }
        // A new id from the global counter lets the reply be matched to this request.
        int requestId = UniqueID.globalCounter();
        authRequest.getRequestContext().setRequestId(requestId);

        ResponseMessage authResponse = this.sendConnectionAuthRequest(connection, authRequest, this.getTimeout());

        RESTAPIConstants.StatusCode rc = authResponse.getResponseContext().getResultCode();

        if (rc == RESTAPIConstants.StatusCode.STATUS_SUCCESS) {
            Integer sessionId = authResponse.getContext().getSessionId();
            Integer connectionGroupId = authResponse.getContext().getEndpointId();
            this.setBrilabexSessionId(sessionId);
            this.setConnectionGroupId(connectionGroupId);

            if (_logger.isInfoEnabled()) {
                _logger.info("Authentication Request was SUCCESSFUL [tworx session id: {}, connection group id: {}]", sessionId, connectionGroupId);
            }
        } else {
            // The reason is appended only when it is non-empty, giving [code: X, reason: Y]
            // instead of [code: X].
            String errorMsg = String.format("Connection authentication/registration FAILED [code: %s]", rc.name());
            String reason = authResponse.getResponseContext().getResultMessage();
            if (!StringUtilities.isNullOrEmpty(reason)) {
                errorMsg = String.format("Connection authentication/registration FAILED [code: %s, reason: %s]", rc.name(), reason);
            }

            throw new Exception(errorMsg);
        }
    }

    /**
     * Drops disconnected connections, then opens new ones until the pool reaches the pipe count.
     * Each connection is authenticated before it is registered, so a connection that fails
     * authentication never enters the pool; it is closed instead.
     */
    public void refillConnections() throws Exception {
        // FLUSH ALL DEAD CONNECTIONS
        HashSet<IConnection> connectionsToRemove = new HashSet<IConnection>();
        // Dead connections are collected first and unregistered in a second loop, so the
        // connection collection is not changed while it is being iterated.
        for (IConnection connection : this.getConnections()) {
            if (!connection.isConnected()) {
                connectionsToRemove.add(connection);
            }
        }

        for (IConnection connection : connectionsToRemove) {
            if (_logger.isInfoEnabled())
                _logger.info("Connection {} in endpoint {} was no longer valid - unregistering it", connection.getId(), this.getId());
            this.unregisterConnection(connection);
        }


        // With no open connections left, the stored ids are cleared, so the next connection sends
        // a first request rather than a follow-up.
        int active = this.getOpenConnectionCount();
        if (active == 0) this.clearAuthentication();
        if (active != this.getMaxPipeCount()) {
            if (_logger.isInfoEnabled()) {
                Object[] logParams = {this.getId(), active, this.getMaxPipeCount()};
                _logger.info("Needed to refill connections on client endpoint [id: {}] : [active: {}, max: {}]", logParams);
            }

            boolean ignoreSSLErrors = this.getClientConfigurator().ignoreSSLErrors();
            IClientConnectionFactory connectionFactory = this.getClientConnectionFactory();
            // Only the missing slots are filled: with a pipe count of 4 and 1 active, indexes 1 to
            // 3 are tried, giving connection ids "<endpoint id>-1" to "<endpoint id>-3".
            for (int i = active; i < this.getMaxPipeCount(); i++) {
                String connectionId = this.getId() + "-" + i;
                IClientConnection connection = null;
                try {
                    connection = connectionFactory.createConnection(
                            connectionId,
                            new URI(this.getClientConfigurator().getUri()),
                            this.getClientConfigurator().getIdlePingRate(),
                            ignoreSSLErrors);

                    connection.setCommunicationEndpoint(this);

                    // Authenticating before registering keeps a failed connection out of the pool;
                    // the first success also sets the ids that later iterations send.
                    this.authenticateConnection(connection);
                    this.registerConnection(connection);

                } catch (Exception eConnect) {

                    _logger.error("Refilling connections on endpoint {} failed : {}", this.getId(), eConnect.getMessage());
                    if (connection != null)
                        connection.close();
                    // The first failure ends the refill, so the pool can stay below the pipe count
                    // until the next call; the failed connection is closed and never registered.
                    break;
                }
            }
        }

        // The observer hears only of the change from an empty pool to a non-empty one, not of
        // every partial refill; an exception it throws is logged and not rethrown.
        if (active == 0 && this.getOpenConnectionCount() != 0) {
            if (_logger.isInfoEnabled()) {
                Object[] logParams = {this.getId(), this.getOpenConnectionCount(), this.getMaxPipeCount()};
                _logger.info("Successfully reconnected client endpoint [id: {}] : [active: {}, max: {}]", logParams);
            }

            // pool is now open
            if (this.hasEndpointObserver()) {
                try {
                    this.getEndpointObserver().endpointOpened(this);
                } catch (Exception e) {
                    if (_logger.isInfoEnabled()) {
                        _logger.info("Error notifying CommunicationEndpoint Observer of Open on Endpoint [id: {}]", this.getId());
                    }
                }
            }
        }
    }

    protected void setConnectionGroupId(Integer value) {
        this._connectionGroupId = value;
    }

    protected Integer getConnectionGroupId() {
        return this._connectionGroupId;
    }

    protected boolean useConnectionGroup() {
        return this._connectionGroupId != null;
    }

    @Override
    public boolean isClientEndpoint() {
        return true;
    }

    public void setClientConnectionFactory(IClientConnectionFactory factory) {
        this.connectionFactory = factory;
    }

    /**
     * Unless a factory was set, a Netty factory is built on first use from the configurator's idle
     * ping rate and connect timeout, then kept for later calls.
     */
    public IClientConnectionFactory getClientConnectionFactory() {
        if (connectionFactory == null) {
            _logger.info("Creating NETTY client websocket connection factory");
            connectionFactory = new NettyClientConnectionFactory.Builder()
                    .setIdlePingRate(this.getClientConfigurator().getIdlePingRate())
                    .setConnectTimeout(this.getClientConfigurator().getConnectTimeout())
                    .build();
        }

        return connectionFactory;
    }


    /**
     * Read from the configurator on each call, so a changed pipe count takes effect at the next
     * refill.
     */
    public int getMaxPipeCount() {
        return this.getClientConfigurator().getPipeCount();
    }

    @Override
    public String toString() {
        ObjectToString buf = new ObjectToString(getClass().getSimpleName());
        buf.append("id", getId());
        buf.append("isConnected", isConnected());
        buf.append("open connections", getOpenConnectionCount());
        buf.append("max connections", getMaxPipeCount());
        return buf.toString();
    }
}
