package com.brilabex.communications.common.endpoints;

import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.coordination.RequestSynchronizationContext;
import com.brilabex.communications.common.coordination.ResponseSynchronizationContext;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.RequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.protocol.PacketCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @brief A <b>CommunicationEndpoint</b> is an abstract representation of a physical endpoint involved in a
 * <b>BrilaBex</b> platform connection.
 * 
 * A <b>CommunicationEndpoint</b> is an abstract representation of a physical endpoint involved in a
 * <b>BrilaBex</b> platform connection. It manages the connections associated with this endpoint and the flow of
 * messages across this endpoint for a given <b>BrilaBex</b> session.
 * <p>
 * This base <b>CommunicationEndpoint</b> serves to:
 * <ol>
 * <li>Define all applicable methods that apply to a class of endpoint.</li>
 * <li>Sending messages to remote endpoints (e.g., manage message send behavior).</li>
 * <li>Manage sending synchronous messages.</li>
 * <li>Manage state (e.g., authentication and session ID).</li>
 * <li>Manages an endpoint observer to allow for notifications of endpoint state change.</li>
 * </ol>
 * 
 */
public abstract class CommunicationEndpoint {
    /**
     * SDK default Logger
     */
    protected static Logger _logger = LoggerFactory.getLogger(CommunicationEndpoint.class);

    /**
     * Dead Request time-out in seconds / default = 60 seconds
     */
    protected static int DEAD_REQUEST_REMOVAL_TIME = 60;

    /**
     * Number of seconds between each check period / default = 60 seconds
     */
    protected static int DEAD_REQUEST_CHECK_FREQUENCY = 60;

    /**
     * Endpoint ID Generator
     */
    protected static AtomicInteger _idGenerator = new AtomicInteger();

    /**
     * Unique ID for this endpoint
     */
    public Integer _id = -1;

    /**
     * Friendly name for this endpoint
     */
    private String _name = null;

    /**
     * Default Observer
     */
    private static DefaultObserver _defaultObserver = new DefaultObserver();

    /**
     * Default synchronous messaging time-out in milliseconds (this value is set to 60 seconds)
     */
    private static int SYNCHRONOUS_TIMEOUT = 60000; //milliseconds

    /**
     * Instance of the endpoint's associated message processor
     */
    private IMessageProcessor _messageProcessor = null;

    /**
     * Reference to this endpoint's observer for state changes
     */
    private ICommunicationEndpointObserver _observer = _defaultObserver;

    /**
     * The synchronous communication time-out in milliseconds
     */
    protected int _timeout = SYNCHRONOUS_TIMEOUT; //milliseconds

    /**
     * The last time-stamp when dead requests were checked for
     */
    protected DateTime _lastCleanupScan = DateTime.now();

    /**
     * List of connections associated with this endpoint
     */
    protected List<IConnection> _connections = new CopyOnWriteArrayList<IConnection>();

    /**
     * The container that this endpoint is registered with
     */
    private IEndpointContainer _container = null;

    /*
     * The BrilaBex session ID for this endpoint
     */
    private Integer _brilabexSessionId = -1;

    /**
     * Maximum binary message size, in bytes. The default is 8k.
     */
    private int _maxBinaryMessageSize = 8192;

    /**
     * Maximum text message size, in bytes. The default is 1k.
     */
    private int _maxTextMessageSize = 1024;

    /**
     * @brief Accessor method for the <b>Maximum Binary Message Size</b> value for this endpoint
     * 
     * Accessor method for the <b>Maximum Binary Message Size</b> value for this endpoint
     * 
     * @return The maximum binary message size value (in bytes) for this endpoint
     */
    public int getMaxBinaryMessageSize() {
        return _maxBinaryMessageSize;
    }

    /**
     * @brief Mutator method for the <b>Maximum Binary Message Size</b> value for this endpoint
     * 
     * Mutator method for the <b>Maximum Binary Message Size</b> value for this endpoint
     * 
     * @param value The maximum binary message size value (in bytes) for this endpoint
     */
    public void setMaxBinaryMessageSize(int value) {
        // Only stored here. sendMessage splits messages at a literal 8192 bytes and does not read
        // this value.
        _maxBinaryMessageSize = value;
    }

    /**
     * @brief Accessor method for the <b>MaxTextMessageSize</b> value for this endpoint
     * 
     * Accessor method for the <b>MaxTextMessageSize</b> value for this endpoint
     * 
     * @return The maximum text message size value (in bytes) for this endpoint
     */
    public int getMaxTextMessageSize() {
        return _maxTextMessageSize;
    }

    /**
     * @brief Mutator method for the <b>Maximum Text Message Size</b> value for this endpoint
     * 
     * Mutator method for the <b>Maximum Text Message Size</b> value for this endpoint
     * 
     * @param value The maximum message size value (in bytes) for this endpoint
     */
    public void setMaxTextMessageSize(int value) {
        // Only stored here. Nothing in this class reads the text size limit apart from the getter.
        _maxTextMessageSize = value;
    }

    /**
     * @brief A map of all requests pending a response from the other side of this endpoint
     * 
     * A map of all requests pending a response from the other side of this endpoint
     */
    private SimplifiedConcurrentHashMap<Integer, ResponseSynchronizationContext> _pendingOutboundRequests = new SimplifiedConcurrentHashMap<Integer, ResponseSynchronizationContext>();

    /**
     * Accessor method for the endpoint's pending outbound request map
     * 
     * @return A map of pending response synchronization contexts
     */
    protected SimplifiedConcurrentHashMap<Integer, ResponseSynchronizationContext> getPendingOutboundRequests() {
        // Keyed by request ID. sendRequest and sendConnectionAuthRequest add an entry before
        // sending and remove it in finally, so an entry exists only while a caller is waiting.
        return _pendingOutboundRequests;
    }

    /**
     * @brief A map of inbound requests being received from other sides of this endpoint
     * 
     * A map of inbound requests being received from other sides of this endpoint
     */
    private SimplifiedConcurrentHashMap<Long, RequestSynchronizationContext> _pendingInboundRequests = new SimplifiedConcurrentHashMap<Long, RequestSynchronizationContext>();

    /**
     * Accessor method for the endpoint's pending inbound request map
     * 
     * @return A map of pending request synchronization contexts
     */
    protected SimplifiedConcurrentHashMap<Long, RequestSynchronizationContext> getPendingInboundRequests() {
        // Keyed by compound context ID. checkPendingInboundRequest adds entries here and
        // cleanupDeadRequests scans them.
        return _pendingInboundRequests;
    }

    /**
     * @brief Constructor
     * 
     * Constructor
     */
    public CommunicationEndpoint() {
    }

    /**
     * @brief Constructor
     * 
     * Constructor
     * 
     * @param id The ID assigned to this endpoint
     */
    public CommunicationEndpoint(Integer id) {
        // Only this constructor assigns an ID. The no-arg constructor leaves _id at -1, so every
        // endpoint without an assigned ID shares -1 as its key in ID-keyed maps.
        this.setId(id);
    }

    /**
     * Checks the map of pending inbound request and adds the request to the map if not found
     * 
     * @param request the {@link APIRequestMessage} received to check records for
     * @return the existing {@link RequestSynchronizationContext} for the message if found, else a newly created one
     */
    public RequestSynchronizationContext checkPendingInboundRequest(APIRequestMessage request) {
        RequestSynchronizationContext sync = null;
        // The compound ID is the key, not the request ID. Every message carrying the same compound
        // ID therefore resolves to the same context.
        long contextId = request.getContext().getCompoundId();

        // Locking the map makes the containsKey/put pair atomic among callers of this method.
        // Without the lock, two threads could each create a context for the same ID and one of
        // them would be overwritten.
        synchronized (this.getPendingInboundRequests()) {
            // check for pending request with the same context ID
            if (this.getPendingInboundRequests().containsKey(contextId)) {
                sync = this.getPendingInboundRequests().get(contextId);
            }
            // before processing, add the message to the synchronization context
            else {
                // The first message for an ID creates the context. Later messages with that ID get
                // this same instance back, not a new one.
                sync = new RequestSynchronizationContext(request);
                this.getPendingInboundRequests().put(contextId, sync);
            } //if no context already exists
        } // synchronized
        return sync;
    } //checkPendingInboundRequest()

    /**
     * @brief Generates an endpoint ID value
     * 
     * Generates an endpoint ID value based on the _idGenerator value and increments it
     * 
     * @return The generated endpoint ID
     */
    public static synchronized int generateID() {
        // The whole method is synchronized, so the wrap and the increment act as one step. A fresh
        // counter starts at 0, so the first ID is 1. At MAX_VALUE the counter is reset to 1 before
        // incrementing, so the next ID is 2 rather than an overflowed negative number.
        _idGenerator.compareAndSet(Integer.MAX_VALUE, 1);
        int generatedID = _idGenerator.incrementAndGet();

        if (_logger.isDebugEnabled()) {
            _logger.debug("Generating Endpoint ID [{}]", generatedID);
        }

        return generatedID;
    }

    /**
     * @brief Accessor method for this endpoint's <b>ID</b> value
     * 
     * Accessor method for this endpoint's <b>ID</b> value
     * 
     * @return The <b>ID</b> value of this endpoint
     */
    public Integer getId() {
        return _id;
    }

    /**
     * @brief Mutator method for this endpoint's <b>ID</b> value
     * 
     * Mutator method for this endpoint's <b>ID</b> value
     * 
     * @param value The <b>ID</b> value of this endpoint
     */
    public void setId(Integer value) {
        _id = value;
    }

    /**
     * @brief Accessor method for this endpoint's <b>name</b> value
     * 
     * Accessor method for this endpoint's <b>name</b> value
     * 
     * @return The <b>name</b> value of this endpoint
     */
    public String getName() {
        return _name;
    }

    /**
     * @brief Mutator method for this endpoint's <b>name</b> value
     * 
     * Mutator method for this endpoint's <b>name</b> value
     * 
     * @param value The <b>name</b> value of this endpoint
     */
    public void setName(String value) {
        _name = value;
    }

    /**
     * @brief Checks to see if this endpoint has been Authenticated with a platform
     * 
     * @return <b>true</b> if <b>authenticated</b>, <b>false</b> if not
     */
    public boolean isAuthenticated() {
        boolean isAuthenticated = false;
        // A session ID of 0 counts as authenticated. Only null or negative values do not, and the
        // default of -1 means not yet authenticated.
        if ((this.getBrilabexSessionId() != null && this.getBrilabexSessionId() > -1)) {
            isAuthenticated = true;
        }

        return isAuthenticated;
    } // isAuthenticated()

    /**
     * @brief Checks to see if this endpoint is a <b>client</b> or <b>server</b> endpoint
     * 
     * @return <b>true</b> if a <b>client</b>, <b>false</b> if not
     */
    public abstract boolean isClientEndpoint();

    /**
     * @brief Accessor method for the BrilaBex session ID of this endpoint
     * 
     * Accessor method for the BrilaBex session ID of this endpoint
     * 
     * @return The local <b>SessionID</b> value
     */
    public Integer getBrilabexSessionId() {
        return _brilabexSessionId;
    }

    /**
     * @brief Sets the <b>SessionID</b> value to a new value
     * 
     * Sets the <b>SessionID</b> value to a new value
     * 
     * @param value The new <b>SessionID</b> value
     */
    public void setBrilabexSessionId(Integer value) {
        _brilabexSessionId = value;
    }

    /**************************************
     * Request Processing Methods Section *
     **************************************/

    /**
     * Checks for timed out request synchronization contexts and removes them
     */
    public void cleanupDeadRequests() {
        // Seconds.secondsBetween truncates to whole seconds, and both checks use a strict '>'.
        // With the default of 60, a scan runs only once 61 whole seconds have passed, so it does
        // not run at 60.9 seconds.
        DateTime now = DateTime.now();
        Seconds diff = Seconds.secondsBetween(_lastCleanupScan, now);

        // check to see if a full check period has passed
        if (diff.getSeconds() > CommunicationEndpoint.DEAD_REQUEST_CHECK_FREQUENCY) {
            if (_logger.isTraceEnabled()) {
                _logger.trace("checking for dead requests [endpoint id: {}]", this.getId());
            }
            ArrayList<RequestSynchronizationContext> requestsToRemove = new ArrayList<RequestSynchronizationContext>();
            // Dead contexts are collected first and removed after the loop, so the map is not
            // changed during this pass over its values.
            for (RequestSynchronizationContext syncContext : this.getPendingInboundRequests().values()) {
                // get the last packet time and then check the time
                DateTime lastPacketTime = syncContext.getLastPacketTime();
                Seconds deadWindow = Seconds.secondsBetween(lastPacketTime, now);
                // Age is measured from the context's last packet, not from its creation. A request
                // whose packets keep arriving within the window is kept.
                if (deadWindow.getSeconds() > CommunicationEndpoint.DEAD_REQUEST_REMOVAL_TIME) {
                    if (_logger.isWarnEnabled()) {
                        _logger.warn("Dead RequestSynchronizationContext found [request id: {}]", syncContext.getSyncRequestId());
                    }
                    requestsToRemove.add(syncContext);
                } // if past dead window
            } // foreach pending request

            for (RequestSynchronizationContext syncContext : requestsToRemove) {
                this.getPendingInboundRequests().remove(syncContext.getSyncRequestId());
            } // foreach request to be removed

            // This is updated only when a scan actually ran. Calls in between stay cheap and do
            // not push the next scan back.
            _lastCleanupScan = now;
        } //if time to clean up
    } //cleanupDeadRequests()

    /**
     * Closes all open connections associated with this endpoint
     */
    public void close() {
        // This holds the endpoint monitor, which registerConnection, unregisterConnection and
        // getConnection also lock, so closing does not interleave with them.
        synchronized (this) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("[Endpoint id: {}] closing", this.getId());
            }


            // This iterates a copy-on-write snapshot. Connections are not removed from the list
            // here; they stay registered until unregisterConnection is called for each.
            for (IConnection connection : this.getConnections()) {
                try {
                    connection.close();
                } catch (Exception e) {
                    // A failing close is logged and the loop continues, so one bad connection does
                    // not leave the others open.
                    _logger.error("Error attempting to close connection {}: ", connection, e);
                } finally {
                    connection = null;
                }
            } //foreach connection
        } //synchronized
    } //close()

    /**
     * Checks to see if this endpoint is connected by checking to make sure there are open connections and that the
     * endpoint has been authenticated
     * 
     * @return <b>true</b> if the endpoint is connected and authenticated and <b>false</b> otherwise
     */
    public boolean isConnected() {
        // Both conditions are required. Registered connections without a session ID above -1 still
        // report false.
        return (this.getOpenConnectionCount() > 0 && this.isAuthenticated());
    }

    /**************************************
     * Container Management Methods Section *
     **************************************/

    /**
     * @brief Accessor method for this endpoint's <b>container</b>
     * 
     * Accessor method for this endpoint's <b>container</b>
     * 
     * @return The container
     */
    protected IEndpointContainer getContainer() {
        return _container;
    }

    /**
     * @brief Registers a new container to this endpoint
     * 
     * Registers a new container to this endpoint
     * 
     * @param value The container to be used for this endpoint
     */
    public void registerContainer(IEndpointContainer value) {
        // This replaces any previous container. When the last connection goes,
        // unregisterConnection calls removeEndpoint on whichever container is set at that moment.
        _container = value;
    }

    /**
     * @brief Unregister's the currently set container of this endpoint
     * 
     * Unregister's the currently set container of this endpoint
     */
    public void unregisterContainer() {
        _container = null;
    }

    /**
     * Checks to see if this endpoint has a container
     * 
     * @return <b>true</b> if we have a container and <b>false</b> otherwise
     */
    protected boolean hasContainer() {
        return (this.getContainer() != null);
    }

    /**************************
     * Connection Section *
     **************************/

    /**
     * Gets all current registered connections regardless if they are open or closed
     * 
     * @return the list of registered connections
     */
    protected List<IConnection> getConnections() {
        return _connections;
    }

    /**
     * @brief Returns the number of open connections currently associated with this endpoint
     * 
     * Returns the number of open connections currently associated with this endpoint
     * 
     * @return The number of opened connections registered for this endpoint
     */
    public int getOpenConnectionCount() {
        // This counts every registered connection without asking any of them whether it is open.
        return this.getConnections().size();
    }

    /**
     * @brief Registers an <b>open</b> connection with this endpoint
     * 
     * Registers an <b>open</b> connection with this endpoint
     * 
     * @param connection
     *            - The {@link IConnection} to be registered
     */
    public void registerConnection(IConnection connection) {
        synchronized (this) {
            // The copy-on-write list accepts duplicates. Registering the same connection twice
            // leaves two entries and raises the count by two.
            boolean added = this.getConnections().add(connection);

            if (added) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("[Endpoint id: {}, connection id: {}] added Connection", this.getId(), connection.getId());
                }
            } else {
                _logger.error("[Endpoint id: {}, connection id: {}] FAILED to add Connection", this.getId(), connection.getId());
            }
        } //synchronized block
    } //registerConnection()

    /**
     * @brief Unregisters a connection from this endpoint's connection list
     * 
     * Unregisters a connection from this endpoint's connection list
     * 
     * @param connection
     *            - The {@link IConnection} to be unregistered
     * 
     * @throws Exception if the endpoint could not be removed from its container
     */
    public void unregisterConnection(IConnection connection) throws Exception {
        synchronized (this) {
            // Only the first matching entry is removed, so a connection registered twice stays in
            // the list once.
            boolean removed = this.getConnections().remove(connection);

            if (removed) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("[Endpoint id: {}, connection id: {}] removed Connection", this.getId(), connection.getId());
                }

                int openConnectionCount = 0;

                try {
                    openConnectionCount = this.getOpenConnectionCount();
                } catch (Exception eGetCount) {
                    _logger.error("Unable To Get Open Connection Count on [endpoint id: {}] : {}", this.getId(), eGetCount.getMessage());
                }

                //If we are out of connections, let the container know to remove us
                if (openConnectionCount == 0) {
                    if (_logger.isInfoEnabled()) {
                        _logger.info("All Connections are closed [endpoint id: {}]", this.getId());
                    }
                    // Observer failures are caught and logged at info level, so container removal
                    // still goes ahead.
                    if (this.hasEndpointObserver()) {
                        try {
                            this.getEndpointObserver().endpointClosed(this);
                        }
                        catch (Exception e) {
                            if (_logger.isInfoEnabled()) {
                                _logger.info("Error notifying CommunicationEndpoint Observer of Closed on Endpoint [id: {}]", this.getId());
                            }
                        }
                    }

                    //If we are out of connections and we have a container handling us, then let the container know to remove us
                    if (this.hasContainer()) {
                        if (_logger.isInfoEnabled()) {
                            _logger.info("Notifying CommunicationEndpoint Container to remove Endpoint [id: {}]", this.getId());
                        }

                        try {
                            // The connection stays removed from the list even if this throws.
                            // Callers see only a generic Exception with a fixed message.
                            this.getContainer().removeEndpoint(this.getId());
                        } catch (Exception e) {
                            _logger.error("Error Removing Communication Endpoint From Container [id: {}] : {}", this.getId());
                            throw new Exception("Error Removing Communication Endpoint From Container");
                        }
                    }
                }

            } else {
                _logger.error("[Endpoint id: {}, connection id: {}] FAILED to remove Connection - was not found", this.getId(), connection.getId());
            }
        } //synchronized block
    } //unregisterConnection(IConnection)

    /**
     * This method is for connection selection strategies that may need to do some closing on the selected connection,
     * once the send is complete.
     * 
     * @param connection This should be the connection returned by the getConnection() method.
     */
    public void releaseConnection(IConnection connection) {
        // does nothing for the simple base implementation
    }

    /**
     * Lists through registered connections and randomly pulls one to send a message over. This method can be overridden
     * in subclasses to choose a different behavior for selecting connections
     * 
     * @return A random {@link IConnection} for this communication endpoint
     * 
     * @throws Exception if no connections are available
     */
    public IConnection getConnection() throws Exception {
        IConnection connection = null;
        // Size and get run under one lock, and register and unregister use the same lock. A
        // removal cannot slip in between and leave the drawn index past the end.
        synchronized (this) {
            int lo = 0;
            // hi is the list size and nextInt excludes it. With 3 connections, the index drawn is
            // 0, 1 or 2.
            int hi = this.getConnections().size();

            // check for available connections
            if (hi <= 0) {
                // An empty list throws instead of returning null.
                throw new Exception("No open connections were available on endpoint " + this.getId());
            }

            // have at least one entry to pick from, randomly pick one
            int randomIndex = ThreadLocalRandom.current().nextInt(lo, hi);
            connection = this.getConnections().get(randomIndex);
        } // synchronized block

        return connection;
    }

    /**
     * @brief Places a message on a connection to the platform for transport
     * 
     * Places a message on a connection to the platform for transport
     * @param message - the Brilabex message to be sent
     * 
     * @throws Exception 
     */
    public void sendMessage(BrilabexMessage message) throws Exception {
        // The connection is obtained outside the try. releaseConnection is therefore called only
        // for a connection that was actually handed out, and a failure here propagates without any
        // release.
        IConnection connection = this.getConnection();

        try {
            // larger messages are split into packets
            if(message.getMessageSize() <= 8192) {
                message.writeContent(connection);
            } else {
                PacketCollection packets = new PacketCollection(message);
                packets.sendMessages(connection);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The connection is released on success and on failure alike, pairing each
            // getConnection with one releaseConnection for subclasses that override it.
            this.releaseConnection(connection);
        }
    } // sendMessage(BrilabexMessage)

    /**
     * @brief Sends a response message over a connection of this endpoint
     * 
     * Sends a response message over a connection of this endpoint
     * @param message - the response message to be sent out
     * 
     * @throws Exception
     */
    public void sendResponse(ResponseMessage message) throws Exception {
        this.sendMessage(message);
    }

    /**
     * @brief Creates the synchronization context for a message and sends it over
     * 
     * Creates the synchronization context for a message and sends it over the established tunnel, waiting up to this
     * endpoint's time-out for a response
     *
     * @param message - The RequestMessage to be sent
     *
     * @throws TimeoutException
     * @throws Exception
     *
     * @return {@link ResponseMessage} The message from the platform responding to the sent message
     */
    public ResponseMessage sendRequest(RequestMessage message) throws TimeoutException, Exception {
        // This uses the endpoint's current timeout in milliseconds, which is 60000 unless
        // setTimeout changed it.
        return this.sendRequest(message, this.getTimeout());
    } //sendRequest(RequestMessage)

    /**
     * @brief Creates the synchronization context for a message and sends it over the established tunnel, waiting up to
     * <b>timeout</b> ms for a response
     * 
     * @param message - The request message to be sent
     * @param timeout - The maximum amount of time to wait for a response
     * 
     * @throws TimeoutException
     * @throws Exception
     * 
     * @return {@link ResponseMessage} The response message from the platform for this request
     */
    public ResponseMessage sendRequest(RequestMessage message, int timeout) throws TimeoutException, Exception {
        ResponseMessage response = null;
        ResponseSynchronizationContext sync = new ResponseSynchronizationContext(message);

        try {
            // The context is registered before sending, so a response that arrives immediately
            // still finds it. Request IDs must be unique among pending requests: put replaces an
            // earlier context with the same ID, and whichever call finishes first removes the
            // shared entry in its finally.
            this.getPendingOutboundRequests().put(message.getContext().getRequestId(), sync);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Sending synchronous message, waiting for response [message: {}]", message);
            }

            this.sendMessage(message);

            // await returns false when the timeout runs out. The unit is milliseconds.
            if (!sync.await(timeout, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("Timed out " + message);
            } else {
                response = sync.getResponse();
            }
        } finally {
            // The entry is removed on every path, including timeout and send failure, so it does
            // not outlive the waiting caller.
            this.getPendingOutboundRequests().remove(message.getContext().getRequestId());
        } // try-finally
        // This is reached only after a response was taken. A timeout or a send failure has already
        // thrown.
        response.populateFromMessage();
        return response;
    } // sendRequest(RequestMessage, int)

    /**
     * @brief Creates the synchronization context for a connection authentication message and sends it over the
     * established connection, waiting up to <b>timeout</b> ms for a response
     *
     * NOT FOR GENERAL USE!
     *
     * @param connection
     *            The connection object to send the request over
     * @param message
     *            The auth request message to be sent
     * @param timeout
     *            The maximum amount of time to wait for a response
     *
     * @throws TimeoutException
     * @throws Exception
     *
     * @return {@link ResponseMessage} The response message from the platform for this request
     */
    protected ResponseMessage sendConnectionAuthRequest(IConnection connection, AuthRequestMessage message, int timeout) throws TimeoutException, Exception {
        ResponseMessage response = null;
        ResponseSynchronizationContext sync = new ResponseSynchronizationContext(message);

        try {
            // The context is registered before writing, for the same reason as in sendRequest.
            this.getPendingOutboundRequests().put(message.getContext().getRequestId(), sync);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Sending connection authentication message, waiting for response [message: {}]", message);
            }

            // The message is written straight to the given connection. There is no random
            // selection, no releaseConnection and no packet splitting, whatever the message size.
            message.writeContent(connection);

            if (!sync.await(timeout, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("Timed out " + message);
            } else {
                response = sync.getResponse();
            }
        } finally {
            this.getPendingOutboundRequests().remove(message.getContext().getRequestId());
        } // try-finally
        response.populateFromMessage();
        return response;
    } // sendConnectionAuthRequest(IConnection,AuthRequestMessage, int)

    /**
     * @brief Pings all the connections.
     * 
     * Pings all the connections.
     */
    public void ping() throws Exception {
        // This runs over a snapshot of the list. The first connection that throws ends the loop,
        // and the remaining connections are not pinged.
        for(IConnection connection : this.getConnections()) {
            connection.ping();
        }
    }

    /**
     * @brief This is invoked by an <b>IConnection</b> implementation upon receipt of a message from the other side of
     * the connection associated with the endpoint
     * 
     * This is invoked by an <b>IConnection</b> implementation upon receipt of a message from the other side of the
     * connection associated with the endpoint
     * 
     * @param message The message received
     * @throws Exception
     */
    public abstract void messageReceived(BrilabexMessage message) throws Exception;

    /**********************************************
     * Message Processor and Observer Management Methods Section *
     **********************************************/

    /**
     * @brief Sets the message processor to be associated with this endpoint
     * 
     * Sets the message processor to be associated with this endpoint
     * 
     * @param value - the message processor to be associated with this endpoint
     */
    public void setMessageProcessor(IMessageProcessor value) {
        _messageProcessor = value;
    }

    /**
     * @brief Returns this endpoint's associated message processor
     * 
     * Returns this endpoint's associated message processor
     * 
     * @return The message processor associated with this endpoint
     */
    public IMessageProcessor getMessageProcessor() {
        return _messageProcessor;
    }

    /**
     * @brief Checks to see if this endpoint has a state change observer
     * 
     * Checks to see if this endpoint has a state change observer
     * 
     * @return <b>true</b> if a state change observer has been registered and <b>false</b> otherwise
     */
    public boolean hasEndpointObserver() {
        return _observer != null;
    }

    /**
     * @brief Registers a state change observer for this endpoint
     * 
     * Registers a state change observer for this endpoint
     * 
     * @param value - the observer to be associated with this endpoint
     */
    public void registerEndpointObserver(ICommunicationEndpointObserver value) {
        // Passing null is accepted and makes hasEndpointObserver return false, as
        // unregisterEndpointObserver does. Until either happens, the no-op default observer is in
        // place.
        _observer = value;
    }

    /**
     * @brief Removes the currently registered state change observer for this endpoint
     * 
     * Removes the currently registered state change observer for this endpoint
     */
    public void unregisterEndpointObserver() {
        _observer = null;
    }

    /**
     * @brief Gets this endpoint's current state change observer
     * 
     * Gets this endpoint's current state change observer
     * 
     * @return The current registered state change observer on this endpoint
     */
    public ICommunicationEndpointObserver getEndpointObserver() {
        return _observer;
    }

    /**
     * Gets the synchronous communication time-out in milliseconds of this endpoint
     * 
     * Gets the synchronous communication time-out in milliseconds of this endpoint
     * 
     * @return The synchronous communication time-out in milliseconds of this endpoint
     */
    public int getTimeout() {
        return _timeout;
    }

    /**
     * @brief Sets the synchronous communication time-out in milliseconds of this endpoint
     * 
     * Sets the synchronous communication time-out in milliseconds of this endpoint
     * 
     * @param value - the new synchronous communication time-out in milliseconds
     */
    public void setTimeout(int value) {
        // The new value applies to later sendRequest calls without an explicit timeout. Requests
        // already waiting keep the timeout they started with.
        _timeout = value;
    }

    /**************************************
     * Default Operation Methods Section *
     **************************************/

    /**
     * A default observer for endpoint state changes. <b>NOTE:</b> this is used if no other state change observer is
     * registered with the endpoint
     */
    private static class DefaultObserver implements ICommunicationEndpointObserver {
        @Override
        public void endpointOpened(CommunicationEndpoint endpoint) {
        }

        @Override
        public void endpointClosed(CommunicationEndpoint endpoint) {
        }
    } //DefaultObserver

    /**
     * String representation of this endpoint
     */
    @Override
    public String toString() {
        ObjectToString buf = new ObjectToString(this.getClass().getSimpleName());
        buf.append("id", this.getId());
        buf.append("isConnected", this.isConnected());
        buf.append("open connections", this.getOpenConnectionCount());

        return buf.toString();
    }
} //CommunicationEndpoint
