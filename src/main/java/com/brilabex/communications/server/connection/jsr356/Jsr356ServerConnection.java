package com.brilabex.communications.server.connection.jsr356;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.IServerEndpointContainer;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.BrilabexMessageFactory;
import com.brilabex.communications.common.security.NotAuthorizedException;
import com.brilabex.communications.server.logging.CommunicationLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// <summary>
/// Jsr356ServerConnection represents a connection to the BrilaBex
/// Communication Server using JSR-356 and implements the Server-side IConnection interface.
/// </summary>
/// <seealso cref="IConnection"/>
@ServerEndpoint("/WS")
public class Jsr356ServerConnection implements IConnection {

	/**
	 * The container creates one instance per WebSocket session. Instance fields hold
	 * per-connection state, while the static settings below are shared by every connection.
	 */
	protected static final boolean USE_ASYNC = false;

	/**
	 * Tomcat reads this session user property as the blocking send timeout in milliseconds. onOpen
	 * sets it from _requestTimeout.
	 */
	protected static final String TOMCAT_SEND_TIMEOUT_PROPERTY
		= "org.apache.tomcat.websocket.BLOCKING_SEND_TIMEOUT";

	protected static byte[] EMPTY_MESSAGE = new byte[0];

	protected static final Logger _logger = LoggerFactory.getLogger(Jsr356ServerConnection.class);
	protected static final Logger CommunicationLogger = CommunicationLog.getInstance().getLogger(Jsr356ServerConnection.class);

	/// <summary>
	/// Initializes shared settings for the Communication Server including IdleSessionTimeout, AuthTimeout,
	/// and ServerEndpointContainer to be used to validate and register connections.
	/// </summary>
	/// <param name="endpointContainer">The EndpointContainer to use to validate and register connections.</param>
	/// <param name="idleSessionTimeout">The SessionTimeout for idle client connections.</param>
	/// <param name="authTimeout">The AuthTimeout for authenticating new connections.</param>
	/// <param name="maxBinaryMessageSize">Max size of binary message that will be received</param>
	/// <param name="maxTextMessageSize">Max size of text message that will be received</param>
	/// <param name="requestTimeout">Number of seconds to wait for messages waiting for responses</param>
	public static final void initializeServerConnection(IServerEndpointContainer endpointContainer,
														int idleSessionTimeout, int authTimeout,
														int maxBinaryMessageSize, int maxTextMessageSize, int requestTimeout) {
		// These static fields are assigned without synchronization and affect only sessions opened
		// afterwards. Timeouts are in seconds and sizes in bytes.
		_idleSessionTimeout = idleSessionTimeout;
		_authTimeout = authTimeout;
		_serverEndpointContainer = endpointContainer;
		_maxBinaryMessageSize = maxBinaryMessageSize;
		_maxTextMessageSize = maxTextMessageSize;
		_requestTimeout = requestTimeout;
	}

	/// <summary>
	/// Setup server endpoint container
	/// </summary>
	protected static IServerEndpointContainer _serverEndpointContainer = null;
	public IServerEndpointContainer getServerEndpointContainer() {
		return _serverEndpointContainer;
	}

	/// <summary>
	/// Gets the number of seconds an idle connection is kept open.
	/// </summary>
	protected static int _idleSessionTimeout = 600;
	public int getIdleSessionTimeout() {
		return _idleSessionTimeout;
	}

	/// <summary>
	/// Gets the number of seconds to wait before timing out a connection that is not authenticated.
	/// </summary>
	protected static int _authTimeout = 3;
	public int getAuthTimeout() {
		return _authTimeout;
	}

	/// <summary>
	/// Gets the MaxBinaryMessageSize for this connection.
	/// </summary>
	protected static int _maxBinaryMessageSize = 8192;
	public int getMaxBinaryMessageSize() {
		return _maxBinaryMessageSize;
	}

	/// <summary>
	/// Gets the MaxTextMessageSize for this connection.
	/// </summary>
	protected static int _maxTextMessageSize = 1024;
	public int getMaxTextMessageSize() {
		return _maxTextMessageSize;
	}

	// Number of seconds to wait for requests to complete
	protected static int _requestTimeout = 30;
	public int getRequestTimeout() {
		return _requestTimeout;
	}

	protected long _createTime = 0;
	public long getCreateTime(){ return _createTime;}

	/// <summary>
	/// Gets the unique ID for this connection.
	/// </summary>
	private String _id = null;

	private Session _session = null;

	/// <summary>
	/// Whether the server has finished registering this connection with the communications server yet (i.e. authenticated).
	/// </summary>
	protected boolean connectionIsRegistered() {
		// Registration is tracked only by whether an endpoint is set. unregisterConnection clears
		// it, so an unregistered connection reads as not registered again.
		boolean isRegistered = false;
		if (getCommunicationEndpoint() != null )
			isRegistered = true;
		return isRegistered;
	}


	// Remote endpoints used to send websocket messages
	protected RemoteEndpoint.Async _asyncEndpoint = null;
	protected RemoteEndpoint.Basic _basicEndpoint = null;


	/// <summary>
	/// The CommunicationEndpoint that represents the Communication Server where this connection has been associated
	/// </summary>
	protected CommunicationEndpoint _communicationEndpoint = null;
	protected CommunicationEndpoint getCommunicationEndpoint() {
		return _communicationEndpoint; }
	@Override
	public void setCommunicationEndpoint(CommunicationEndpoint value) { _communicationEndpoint = value; }

	/// <summary>
	/// WebSocket Open event, called when a connection is received
	/// </summary>
	@OnOpen
	public void onOpen(Session session) {

		if (CommunicationLogger.isInfoEnabled()) {
			CommunicationLogger.info("(CONNECTION) Server WebSocket OPEN [session id: {}]", session.getId());
		}

		int idleTimeout = getIdleSessionTimeout();
		int authTimeout = getAuthTimeout();
		int maxBinaryMessageSize = getMaxBinaryMessageSize();
		int maxTextMessageSize = getMaxTextMessageSize();

		// Set the blocking request timeouts
		session.getUserProperties().put(TOMCAT_SEND_TIMEOUT_PROPERTY, getRequestTimeout() * 1000);
		// The stored value is an autoboxed int in milliseconds, e.g. 30 s becomes 30000.
		int requestTimeout = (Integer)session.getUserProperties().get(TOMCAT_SEND_TIMEOUT_PROPERTY);

		_createTime = System.currentTimeMillis();
		if (_logger.isDebugEnabled()) {
			Object[] logParams = {session.getId(), idleTimeout, requestTimeout, authTimeout, maxBinaryMessageSize, maxTextMessageSize};
			_logger.debug("Server WebSocket opened [session: {}, idle timeout: {} (secs), request timeout: {} (secs), auth timeout: {} (secs), max binary msg: {} (bytes), max text msg: {} (bytes)]", logParams);
		}

		// Set the Idle TIMEOUT as AuthTimeout to close if not authenticated within the timeout period
		session.setMaxIdleTimeout(authTimeout * 1000);
		// Incoming messages larger than these buffers make the container close the session.
		session.setMaxBinaryMessageBufferSize(maxBinaryMessageSize);
		session.setMaxTextMessageBufferSize(maxTextMessageSize);
		// getSession() returns null until this point. Every handler and send below depends on it.
		setSession(session);
	}

	/// <summary>
	/// Sets the Id for this connection
	/// </summary>
	@Override
	public void setId(String value) {
		_id = value; }

	/// <summary>
	/// Gets the Id for this connection
	/// </summary>
	@Override
	public String getId() {
		return _id; }

	protected Session getSession() { return _session; }
	protected void setSession(Session value) { _session = value;
	}


	/// <summary>
	/// WebSocket OnClose event, called when the connection is closed
	/// </summary>
	@OnClose
	public void onClose(CloseReason reason) {
		try {

			if (CommunicationLogger.isInfoEnabled()) {
				CommunicationLogger.info("(CONNECTION) Server WebSocket CLOSED [session id: {}, reason: {}]",
						getSession().getId(), reason);
			}

			if (_logger.isInfoEnabled()) {
				Object[] logParams = {getSession().getId(), getCommunicationEndpoint().getId(), reason};
				_logger.info("Server WebSocket closing, unregistering from Communication Endpoint [ws session id: {}, endpoint id: {}] {}", logParams);
			}

			// onClose and onError can both fire for one session. unregisterConnection is
			// synchronized and clears the endpoint, so the second call does nothing.
			unregisterConnection();
		}
		catch (Exception x) {
			// Not much that we can do if the connection is already closed
			_logger.error("WebSocket onClose problem: {}", x.getMessage(), x);
		}
	}

	/// <summary>
	/// WebSocket OnError event, called when an error occurs on the connection
	/// </summary>
	@OnError
    public void onError(Throwable cause) {
		try {
			Object[] logParams = {getSession().getId(), getCommunicationEndpoint().getId(), cause.getMessage()};
			_logger.info("Server WebSocket Closed Unexpectedly, unregistering from Communication Endpoint [ws session id: {}, endpoint id: {}] {}", logParams);
			unregisterConnection();
		} catch (Throwable x) {
			// Not much that we can do if the connection is already closed
			_logger.error("WebSocket onError problem: {}", x.getMessage(), x);
		}
	}

	/// <summary>
	/// Unregisters this server connection from the Communication Server
	/// </summary>
	private synchronized void unregisterConnection()
	throws Exception {
		// Synchronize unregistration so this is only done once
		CommunicationEndpoint ep = getCommunicationEndpoint();
		if (ep != null) {
			try { getCommunicationEndpoint().unregisterConnection(this); }
			catch(Exception e) {
				throw new Exception("Unable to Unregister Server Connection [" + e.getMessage() + "]");
			}
			// The endpoint is cleared only after unregistering succeeds. If it throws, the
			// endpoint stays set and a later close or error event tries again.
			setCommunicationEndpoint(null);
		}
	}

	/// <summary>
	/// WebSocket OnMessage event, called when the connection is sent a text message.
	/// Text messages are not supported, so the session is closed.
	/// </summary>
	@OnMessage
	public void onMessage(String message) throws IOException {
		_logger.warn("Reveived text message. Only binary messages are supported.");
		// Code 1003 (CANNOT_ACCEPT): this connection accepts binary frames only.
		getSession().close(new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT, "Text messages not supported"));
	}

	/// <summary>
	/// WebSocket OnMessage event, called when the connection is sent a binary message.
	/// Builds the message and routes it to the communication endpoint,
	/// or uses it to register the connection if not yet registered.
	/// </summary>
	@OnMessage
	public void onMessage(byte[] rawmessage) {

		BrilabexMessage message = null;
		try {
			// If parsing throws, message stays null and the error response below carries -1 ids.
			message = BrilabexMessageFactory.fromBinary(rawmessage);
			if (CommunicationLogger.isDebugEnabled()) {
				CommunicationLogger.debug(
						"(MESSAGE) received BINARY message over websocket [ws session id: {}, {}]",
						getSession().getId(), message);
			} else if (CommunicationLogger.isTraceEnabled()) {
				Object[] logparams = {getSession().getId(), message, message.getContent()};
				CommunicationLogger.trace(
						"(MESSAGE) received BINARY message over websocket [ws session id: {}, {}] data: {}", logparams);
			}


			if (connectionIsRegistered()) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Receiving BINARY message  [ws session id: {}] {}", getSession().getId(), message);
				}

				// Hand the message to the CommunicationEndpoint
				getCommunicationEndpoint().messageReceived(message);

			} else {
				// We don't have a valid authenticated connection yet,
				// check the incoming message to see if we can authenticate.
				// Switch to the idle session timeout while we authorize
				getSession().setMaxIdleTimeout(getIdleSessionTimeout() * 1000);
				// Any binary message on an unregistered connection is treated as the
				// authentication attempt. Anything other than a valid AuthRequestMessage ends with
				// an error response and a closed socket.
				registerConnection(message);
			}
		} catch (Exception e) {
			// The socket stays open here (closeConnection is false). This covers failures after
			// registration, and exceptions other than NotAuthorizedException thrown while
			// registering.
			processException(true, false, e,"Error receiving message", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, message);
		}
	}


	/// <summary>
	/// Attempts to register/activate a new connection.
	/// </summary>
	/// <param name='message'>The AuthRequestMessage this connection sent to authenticate.</param>
	private void registerConnection(BrilabexMessage message) {

		// If the authentication fails for whatever reason, the
		// ServerEndpointContainer will throw an exception which we
		// will handle by sending an error response and terminating
		// the connection.
		AuthRequestMessage authRequest = null;
		try {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Registering new websocket connection [ws session id: {}] {}", getSession().getId(), message);
			}

			if (!(message instanceof AuthRequestMessage)) {
				String errorMsg = String.format("INVALID message type [expected: AuthRequestMessage, received: %s]", message.toString());
				// authRequest is still null here, so the error response carries -1 ids rather than
				// the ids of the rejected message.
				throw new NotAuthorizedException(authRequest, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST, errorMsg);
			}

			// Initialize the request context from the message data
			authRequest = (AuthRequestMessage) message;
			try {
				// Initialization should insert/associate the request-context portion of the
				// relayed message data into our request message context
				authRequest.getRequestContext().initializeFromBinary(authRequest.getContent());
			} catch (Exception x) {
				throw new NotAuthorizedException(authRequest, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST,
						"Jsr356ServerConnection Could not initialize AuthRequest from data", x);
			}

			// Pass the AuthRequest to the container for authorization
			IServerEndpointContainer container = getServerEndpointContainer();
			if (container == null) {       // if the container has not been initialized
				throw new NotAuthorizedException(authRequest, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR,
						"Server EndpointContainer was not initialized!  Make sure the Communication Subsystem is configured/enabled!");
			}

			container.registerServerConnection(this, authRequest);
		}
		catch (NotAuthorizedException x) {
			// Only the status code is taken from the exception's prebuilt response.
			// processException builds a new response with its own text from authRequest.
			RESTAPIConstants.StatusCode rc = RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR;
			if (x.hasErrorResponse()) {
				rc = x.getErrorResponse().getResponseContext().getResultCode();
			}
			processException(true, true, x, "authenticating connection", rc, authRequest);
		}
	}

	/// <summary>
	/// Processes the indicated {@link Exception} condition. If specified, attempts to send an
	/// error response to the remote endpoint. If specified, the current WebSocket session
	/// is closed.
	/// </summary>
	/// <param name="sendErrorResponse">If <c>true</c>, attempt to send an error response, otherwise send nothing.</param>
	/// <param name="closeConnection">If <c>true</c>, the active WebSocket session will be closed, otherwise the WebSocket session is permitted to be used.</param>
	/// <param name="cause">The cause of the error message.</param>
	/// <param name="errorContext">The context messages associated with the error.</param>
	/// <param name="code">The {@link RESTAPIConstants.StatusCode } value to be sent in the error response message.</param>
	/// <param name="currentMessage">A {@link BrilabexMessage} message instance parsed from the api input stream.</param>
	private void processException( boolean sendErrorResponse,
								   boolean closeConnection,
								   Exception cause,
								   String errorContext,
								   RESTAPIConstants.StatusCode code,
								   BrilabexMessage currentMessage) {
		// This method never throws. Every failure, including in the catch-all below, is only
		// logged.
		try {
			StringBuilder errorBuffer = new StringBuilder("Error ");

			if(StringUtilities.isNonEmpty(errorContext)) {
				errorBuffer.append(String.format("[context: %s]", errorContext));
			}

			if(cause != null) {
				errorBuffer.append(String.format("[cause: %s]", cause.getMessage()));
			}

			String errorMsg = errorBuffer.toString();

			// A failure to send the response is logged and does not stop the close below.
			try {
				if (sendErrorResponse) {
					// the flag to send an error response is set, so try to send
					ResponseMessage errorResponse = initializeErrorResponse(currentMessage, code, errorMsg);
					if (CommunicationLogger.isDebugEnabled()) {
						CommunicationLogger.debug("(MESSAGE) sending ERROR response: {}", errorResponse);
					}
					// The response is sent before any close, so the client can receive the reason
					// it is being disconnected.
					errorResponse.getContext().write(this);
				}
			} catch (Exception x) {
				_logger.error("Unable to send error ResponseMessage [details: {}, cause: {}]", errorMsg, x.getMessage(), x);
			}

			if (closeConnection) {
				closeWebSocket(errorContext, cause);
			} else {
				_logger.error("{}", errorMsg);
			}
		} catch(Exception x) {
			String unexpectedError = x.getMessage();
			Object[] logParams = {sendErrorResponse, closeConnection, cause, errorContext, currentMessage, unexpectedError};
			_logger.error("UNABLE to process WebSocket Server Exception [send error response: {}, close connection: {}, cause: {}, context: {}, message: {}] - UNEXPECTED Error: {}",
					logParams, x);
		}
	}

	/**
	 * Initializes and returns a {@link ResponseMessage} that can be sent to indicate error conditions on the connection
	 *
	 * @param message   The current message being processed
	 * @param code  The {@link RESTAPIConstants.StatusCode} value to be sent in the {@link ResponseMessage}
	 * @param errorContext  The error context string that describes the circumstances that lead to the error being generated
	 * @return A valid {@link ResponseMessage} instance
	 */
	private ResponseMessage initializeErrorResponse(BrilabexMessage message, RESTAPIConstants.StatusCode code, String errorContext) {
		// Same -1 defaults as NotAuthorizedException when no parsed message is available.
		int msgId = -1;
		int endpointId = -1;
		int brilabexSessionId = -1;
		ResponseMessage errorResponse = null;

		if (message != null) {
            msgId = message.getContext().getRequestId();
            endpointId = message.getContext().getEndpointId();
            brilabexSessionId = message.getContext().getSessionId();
        }
        errorResponse = new ResponseMessage(msgId, endpointId, brilabexSessionId, code, errorContext, null);
        return errorResponse;
	}

	/**
	 * Attempts to close the WebSocket session as quickly as allowable
	 * @param errorContext	The error context string that describes the circumstances that lead to the error being generated
	 * @param cause	The {@link Throwable} instance of the exception generated
	 */
	private void closeWebSocket(String errorContext, Throwable cause) {
		try {
			// The cached remotes are dropped, so a later send fetches again from the session and
			// fails fast if the session is no longer open.
			_basicEndpoint = null;
			_asyncEndpoint = null;
			String errorMsg = String.format("Error [%s], Server websocket will be closed.", errorContext);
			if(cause != null) {
				_logger.error("{}  cause: {}", errorMsg, cause.getMessage());
			} else {
				_logger.error("{}", errorMsg);
			}

			// Code 1011 (UNEXPECTED_CONDITION). An IOException from the close is logged and not
			// rethrown.
			getSession().close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, errorMsg));
		} catch (IOException e2) {
			_logger.error("Exception trying to close server websocket:  {}", e2.getMessage(), e2);
		}
	}

	/// <summary>
	/// Closes this connection. Attempts to close the connecting client.
	/// </summary>
	@Override
	public void close() throws Exception {
		getSession().close();
	}

	/// <summary>
	/// Gets whether this connection is open and can be used to send messages to a client.
	/// This value will be false while we are establishing a new connection.
	/// </summary>
	@Override
	public boolean isConnected() {
		boolean isConnected = false;
		// This is false before onOpen has stored a session and after the session is closed.
		if((getSession() != null) && (getSession().isOpen())) {
			isConnected = true;
		}
		return isConnected;
	}

	/**
	 * The wait time is in seconds, and lock() uses it as the tryLock limit.
	 */
	private int _lockWaitTime = 120; // 2 minutes
	private ReentrantLock _sendLock = new ReentrantLock();


	public boolean isBusy() {
		// This is a snapshot that is true while any thread holds the send lock, including during a
		// blocking send. It may change right after it returns.
		return _sendLock.isLocked();
	}

	/**
	 * All sends share the single Basic remote, which cannot carry two messages at once, so this
	 * lock serializes them. It is reentrant, so the same thread can send again while holding it.
	 */
	private void lock() throws TimeoutException, InterruptedException {
		boolean locked = false;
		locked = _sendLock.tryLock(_lockWaitTime, TimeUnit.SECONDS);
		// After 120 s without the lock, the send fails with TimeoutException rather than blocking
		// forever.
		if (!locked) {
			String errorMsg = String.format("Server Connection CONTENTION, failed to acquire lock after [%d seconds]", _lockWaitTime);
			throw new TimeoutException(errorMsg);
		}
	}

	private void unlock() {
		_sendLock.unlock();
	}

	/// <summary>
	/// Sends a text message over the connection.
	/// </summary>
	/// <param name='message'>The message to send.</param>
	@Override
	public void sendTextMessage(String message) throws Exception {
		// Will just block until successful, unlike the Async calls...

		lock();

		try {
			if (CommunicationLogger.isTraceEnabled()) {
				CommunicationLogger.trace("(MESSAGE) sending TEXT message over websocket [session id: {}, {}]",
						getSession().getId(), message);
			}

			if (_logger.isDebugEnabled()) {
				_logger.debug("Sending TEXT message [session id: {}] {}", getSession().getId(), message);
			}
			getBasicRemoteEndpoint().sendText(message);
		}
		catch(IOException x) {
			// The socket is closed and the IOException is still rethrown, so the caller sees the
			// failure.
			closeWebSocket("Sending TEXT message", x);
			throw x;
		} finally {
			unlock();
		}
	}

	/// <summary>
	/// Sends a binary message over the connection, blocking until it is sent.
	/// </summary>
	/// <param name="rawmessage">The message to send.</param>
	@Override
	public void sendBinaryMessage(byte[] rawmessage) throws Exception {

		// lock() sits outside the try because a timed-out lock must not reach unlock(), which
		// would throw IllegalMonitorStateException for a lock not held.
		lock();
		try {
			if (CommunicationLogger.isTraceEnabled()) {
				CommunicationLogger.trace("(MESSAGE) sending BINARY message over websocket [ws session id: {}] data: {}",
						getSession().getId(), rawmessage);
			}

			getBasicRemoteEndpoint().sendBinary(ByteBuffer.wrap(rawmessage));
		}
		catch(IOException x) {
			closeWebSocket("sending BINARY message", x);
			throw x;
		}
		finally {
			unlock();
		}
	}

	/// <summary>
	/// Sends the contents of the stream as a binary message over the connection, blocking until it is sent.
	/// </summary>
	/// <param name="stream">The stream holding the message to send.</param>
	@Override
	public void sendBinaryMessage(FastByteArrayOutputStream stream) throws Exception {

		lock();
		try {
			if (CommunicationLogger.isTraceEnabled()) {
				CommunicationLogger.trace("(MESSAGE) sending BINARY message over websocket [ws session id: {}] data: {} bytes",
						getSession().getId(), stream.getSize());
			}

			// Only the first getSize() bytes are sent. The backing array may be larger than the
			// content.
			getBasicRemoteEndpoint().sendBinary(ByteBuffer.wrap(stream.getByteArray(), 0, stream.getSize()));
		}
		catch(IOException x) {
			closeWebSocket("sending BINARY message", x);
			throw x;
		}
		finally {
			unlock();
		}
	}

	/**
	 * Ping
	 * <p>Sends a ping to the remote endpoint, which on the other end will process the ping and reply with a pong.</p>
	 */
	@Override
	public void ping() throws Exception {
		lock();
		try {

			if (CommunicationLogger.isDebugEnabled()) {
				CommunicationLogger.debug("(MESSAGE) sending PING message over websocket [session id: {}]", getSession().getId());
			}
			if (_logger.isDebugEnabled()) {
				_logger.debug("Sending ping [endpoint id: {}, session id: {}]", getId(), getSession().getId());
			}

			// The ping carries an empty payload. WebSocket control frames allow at most 125 bytes.
			getBasicRemoteEndpoint().sendPing(ByteBuffer.wrap(EMPTY_MESSAGE));
		}
		catch(IOException x) {
			closeWebSocket("Sending websocket PING", x);
			throw x;
		}
		finally {
			unlock();
		}
	}

	// handles errors and makes sure that the session is open before returning the endpoint

	private RemoteEndpoint.Basic getBasicRemoteEndpoint() throws Exception {
		// The remote is fetched once and reused. The open check runs only on that first fetch or
		// after closeWebSocket clears the cache.
		if (_basicEndpoint == null) {
			if (!getSession().isOpen()) {
				throw new Exception("WebSocket session is not open, cannot get Basic RemoteEndpoint");
			}
			_basicEndpoint = getSession().getBasicRemote();
		}
		return _basicEndpoint;
	}
	/**
	 * Same caching rule as the Basic remote above.
	 */
	private RemoteEndpoint.Async getAsyncRemoteEndpoint() throws Exception {
		if (_asyncEndpoint == null) {
			if (!getSession().isOpen()) {
				throw new Exception("WebSocket session is not open, cannot get Async RemoteEndpoint");
			}
			_asyncEndpoint = getSession().getAsyncRemote();
		}
		return _asyncEndpoint;
	}


}
