/*
 * Wraps one client endpoint and turns entity operations into request messages sent over it. The
 * constructor builds a dispatching endpoint from the configurator and gives it a message processor
 * holding placeholder request and response handlers. start() then attaches a connection factory
 * (custom or a new Netty one) and launches a daemon thread that runs the endpoint monitor task.
 * Each read, write, event or service call fills an API request with the session id, a fresh
 * request id, the endpoint id, an HTTP-style method, the entity, a characteristic and a target. It
 * sends the request through sendRequest and raises GenericHTTPException on an error result code.
 * shutdown() must follow start(), since it stops the executor and closes the factory that start()
 * created.
 */
package com.brilabex.communications.client;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.communications.client.connection.netty.NettyClientConnectionFactory;
import com.brilabex.communications.client.endpoints.ClientCommunicationEndpoint;
import com.brilabex.communications.client.endpoints.DispatchingClientEndpoint;
import com.brilabex.communications.client.processor.ClientMessageProcessor;
import com.brilabex.communications.common.endpoints.monitor.CommunicationEndpointMonitorTask;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.RequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseClient {
	/**
	 * Name of the service readNamedProperties invokes on the entity.
	 */
	public static final String GET_NAMED_PROPERTIES_SERVICE = "GetNamedPropertyValues";

	private static final Logger LOG = LoggerFactory.getLogger(BaseClient.class);

	/**
	 * When null, start() builds a default Netty factory from the configurator's idle ping rate and
	 * connect timeout.
	 */
	private IClientConnectionFactory _customConnectionFactory = null;
    private ClientMessageProcessor _processor;
    /**
     * Null until startEndpointMonitor runs, and set back to null by stopEndpointMonitor.
     */
    protected ExecutorService _endpointMonitorService = null;
	protected ClientCommunicationEndpoint _endpoint;
	protected IRequestHandler _requestHandler = null;
	protected IResponseHandler _responseHandler = null;
	/**
	 * Starts false, becomes true only at the end of shutdown(), and is cleared again by start();
	 * while true, isConnected reports false.
	 */
	protected boolean _shutdown = false;
	protected ClientConfigurator _config = null;
	/**
	 * Stays empty until initialize copies the configurator's name and type, which are null unless
	 * set there.
	 */
	protected String _gatewayName = "";
	protected String _gatewayType = "";
	/**
	 * Static, so monitor thread numbers keep counting across every client instance in the JVM.
	 */
	private static AtomicInteger _threadFactoryID = new AtomicInteger();
	
	public BaseClient(ClientConfigurator config) throws Exception {
		_config = config;
        // initialize is protected and overridable; an override runs before the subclass's own
        // field initializers.
        initialize();
	}
	
	public BaseClient(ClientConfigurator config, IClientConnectionFactory factory) throws Exception {
		_config = config;
		_customConnectionFactory = factory;
        initialize();
	}
	
	public ClientConfigurator getClientConfigurator() {
		return _config;
	}

    protected void initialize() throws Exception {
        // The id from the global counter becomes this client's id through getId and is stamped on
        // every outgoing request as the endpoint id.
        _endpoint = new DispatchingClientEndpoint(UniqueID.globalCounter(), getClientConfigurator());
        _gatewayName = getClientConfigurator().getName();
        _gatewayType = getClientConfigurator().getType();
        getEndpoint().setName(getClientConfigurator().getName());

        // With default configurator values this pool gets 4 minimum threads, 10 maximum, a 10000
        // ms thread timeout and a queue of 1000.
        _processor = new ClientMessageProcessor(getClientConfigurator().getMinThreads(),
                                                getClientConfigurator().getMaxThreads(),
                                                getClientConfigurator().getThreadTimeout(),
                                                getClientConfigurator().getQueueSize());
        // Placeholders so the processor has handlers before the caller registers its own through
        // registerRequestHandler and registerResponseHandler.
        _processor.registerRequestHandler(new DefaultRequestHandler());
        _processor.registerResponseHandler(new DefaultResponseHandler());
        _endpoint.setMessageProcessor(_processor);
    }


	private IClientConnectionFactory createDefaultClientConnectionFactory() {
		return new NettyClientConnectionFactory.Builder()
			.setIdlePingRate(getClientConfigurator().getIdlePingRate())
			.setConnectTimeout(getClientConfigurator().getConnectTimeout())
			.build();
	}
	
	/**
	 * Without a custom factory, each call builds a new Netty factory; start() makes one such call
	 * per start.
	 */
	private IClientConnectionFactory getClientConnectionFactory() {
		if (_customConnectionFactory != null) {
			return _customConnectionFactory;
		}
		return createDefaultClientConnectionFactory();
	}
	
	public boolean isShutdown() {
		return _shutdown;
	}
	
	public String getGatewayName() {
		return _gatewayName;
	}
	
	public String getGatewayType() {
		return _gatewayType;
	}
	
	/**
	 * Both values must be non-empty; with a default configurator the name and type are null, so
	 * this is false.
	 */
	public boolean hasGateway() {
		return StringUtilities.isNonEmpty(_gatewayName) && StringUtilities.isNonEmpty(_gatewayType);
	}
	
	public ExecutorService getEndpointMonitor() {
		return _endpointMonitorService;
	}
	
	public int getId() {
		return _endpoint.getId();
	}

	public ClientCommunicationEndpoint getEndpoint() {
        return _endpoint;
	}

	public void connect() throws Exception {
		_endpoint.connect();
	}
	
	public void disconnect() throws Exception {
		_endpoint.close();
	}
	
	/**
	 * Sends a POST to the Services characteristic with the service name as target and returns the
	 * result table. An error result code becomes a GenericHTTPException carrying the whole
	 * response.
	 */
	public InfoTable invokeService(RelationshipTypes.BrilabexEntityTypes entityType, String entityName, String service, ValueCollection parameters, int timeout) throws TimeoutException, ConnectionException, Exception {
		APIRequestMessage message = new APIRequestMessage();
		setMessageAuthentication(message);
		message.getRequestContext().setRequestId(UniqueID.globalCounter());
		message.getRequestContext().setEndpointId(_endpoint.getId());
		message.getRequestContext().setMethod(RESTAPIConstants.Method.POST);
		message.getRequestContext().setEntityType(entityType);
		message.getRequestContext().setEntityName(entityName);
		message.getRequestContext().setCharacteristic(RESTAPIConstants.Characteristic.Services);
		message.getRequestContext().setTarget(service);
		message.getRequestContext().setParameters(parameters);
		ResponseMessage response = sendRequest(message, timeout);
		if (response.getResponseContext().getResultCode().isError()) {
			throw new GenericHTTPException(response);
		}
		return response.getResponseContext().getResult();
	}
	
	/**
	 * Wraps the single value in a one-entry collection, so it uses the same PUT request as a bulk
	 * write.
	 */
	public void writeProperty(RelationshipTypes.BrilabexEntityTypes entityType, String entityName, String propertyName, IPrimitiveType value, int timeout) throws TimeoutException, ConnectionException, Exception {
		ValueCollection propertyValues = new ValueCollection();
		propertyValues.put(propertyName, value);
		writeProperties(entityType, entityName, propertyValues, timeout);
	}

    /**
     * Sends a PUT with target "*", so every property named as a key in the collection is written
     * in one request; nothing is returned on success.
     */
    public void writeProperties(RelationshipTypes.BrilabexEntityTypes entityType, String entityName, ValueCollection propertyValues, int timeout) throws TimeoutException, ConnectionException, Exception {
        APIRequestMessage message = new APIRequestMessage();
        setMessageAuthentication(message);
        message.getRequestContext().setRequestId(UniqueID.globalCounter());
        message.getRequestContext().setEndpointId(_endpoint.getId());
        message.getRequestContext().setMethod(RESTAPIConstants.Method.PUT);
        message.getRequestContext().setEntityType(entityType);
        message.getRequestContext().setEntityName(entityName);
        message.getRequestContext().setCharacteristic(RESTAPIConstants.Characteristic.Properties);
        message.getRequestContext().setTarget("*");
        message.getRequestContext().setParameters(propertyValues);
        ResponseMessage response = sendRequest(message, timeout);
        if (response.getResponseContext().getResultCode().isError()) {
            throw new GenericHTTPException(response);
        }
    }
	
	/**
	 * Same request shape as invokeService, but against the Events characteristic, and any result
	 * is discarded.
	 */
	public void fireEvent(RelationshipTypes.BrilabexEntityTypes entityType, String entityName, String eventName, ValueCollection eventPayload, int timeout) throws TimeoutException, ConnectionException, Exception {
		APIRequestMessage message = new APIRequestMessage();
		setMessageAuthentication(message);
		message.getRequestContext().setRequestId(UniqueID.globalCounter());
		message.getRequestContext().setEndpointId(_endpoint.getId());
		message.getRequestContext().setMethod(RESTAPIConstants.Method.POST);
		message.getRequestContext().setEntityType(entityType);
		message.getRequestContext().setEntityName(entityName);
		message.getRequestContext().setCharacteristic(RESTAPIConstants.Characteristic.Events);
		message.getRequestContext().setTarget(eventName);
		message.getRequestContext().setParameters(eventPayload);
		ResponseMessage response = sendRequest(message, timeout);
		if (response.getResponseContext().getResultCode().isError()) {
			throw new GenericHTTPException(response);
		}
	}

	/**
	 * Target "*" makes the GET in readProperty return all properties rather than one.
	 */
	public InfoTable readProperties(RelationshipTypes.BrilabexEntityTypes entityType, String entityName, int timeout) throws TimeoutException, ConnectionException, Exception {
		return readProperty(entityType, entityName, "*" , timeout);
	}
	
	/**
	 * Builds a one-column "name" table with one row per property name, so ["a","b"] gives two
	 * rows. It is passed as the "propertyNames" parameter of GetNamedPropertyValues. An empty list
	 * sends a table with no rows.
	 */
	public InfoTable readNamedProperties(RelationshipTypes.BrilabexEntityTypes entityType, String entityName, List<String> propertyNames, int timeout) throws TimeoutException, ConnectionException, Exception {
		ValueCollection params = new ValueCollection();
		InfoTable it = new InfoTable();
		it.getDataShape().addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
		for(String propertyName : propertyNames) {
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(propertyName));
			it.addRow(values);
		}
		
		params.put("propertyNames", new InfoTablePrimitive(it));
		
		return invokeService(entityType, entityName, GET_NAMED_PROPERTIES_SERVICE, params, timeout);
	}

	/**
	 * GET on the Properties characteristic with no parameters; the named property is the target.
	 */
	public InfoTable readProperty(RelationshipTypes.BrilabexEntityTypes entityType, String entityName, String property, int timeout) throws TimeoutException, ConnectionException, Exception {
		APIRequestMessage message = new APIRequestMessage();
		setMessageAuthentication(message);
		message.getRequestContext().setRequestId(UniqueID.globalCounter());
		message.getRequestContext().setEndpointId(_endpoint.getId());
		message.getRequestContext().setMethod(RESTAPIConstants.Method.GET);
		message.getRequestContext().setEntityType(entityType);
		message.getRequestContext().setEntityName(entityName);
		message.getRequestContext().setCharacteristic(RESTAPIConstants.Characteristic.Properties);
		message.getRequestContext().setTarget(property);
		ResponseMessage response = sendRequest(message, timeout);
		if (response.getResponseContext().getResultCode().isError()) {
			throw new GenericHTTPException(response);
		}
		return response.getResponseContext().getResult();
	}
	
	/**
	 * An unauthenticated endpoint still lets the message go out, just without a session id; only a
	 * warning is logged.
	 */
	protected void setMessageAuthentication(BrilabexMessage message) {
		if (getEndpoint().isAuthenticated()) {
    		Integer sessionId = getEndpoint().getBrilabexSessionId();
    		message.getContext().setSessionId(sessionId);
    	}
    	else {
    		LOG.warn("Unable to set message authentication because Client CommunicationEndpoint is not authenticated");
    	}
	}
	
	// inner class for default request handler
	private class DefaultRequestHandler implements IRequestHandler {
		@Override
		public void handleRequest(APIRequestMessage request, ResponseMessage response) throws Exception {
			LOG.warn("Using default request handler. {}", request);
		}
	}
	
	// inner class for default response handler
	private class DefaultResponseHandler implements IResponseHandler {
		@Override
		public void handleResponse(ResponseMessage message) throws Exception {
			// do nothing
		}
	}
	
	public void registerRequestHandler(IRequestHandler handler) {
		_processor.registerRequestHandler(handler);
	}
	
	public void registerResponseHandler(IResponseHandler responseHandler) {
		_processor.registerResponseHandler(responseHandler);
	}
	
	/**
	 * A missing endpoint and an unconnected one give different messages, both as
	 * ConnectionException.
	 */
	public void checkConnection() throws ConnectionException {
		if (_endpoint == null) {
			throw new ConnectionException("Client does not have an endpoint connected");
		}
		else if (!_endpoint.isConnected()) {
			throw new ConnectionException("Client is not connected");
		}
	}

	/**
	 * Reports false after shutdown() even if the endpoint itself still reports connected.
	 */
	public boolean isConnected() {
		if(!this.isShutdown()) {
			if(this.getEndpoint() != null) {
				return this.getEndpoint().isConnected();
			} else {
				return false;
			}
		}
		return false;
	}
	
	protected ResponseMessage sendRequest(RequestMessage message, int timeout) throws TimeoutException, ConnectionException, Exception {
		// Fails fast with ConnectionException before anything is handed to the endpoint, so every
		// request method depends on a prior connect.
		checkConnection();
		return _endpoint.sendRequest(message, timeout);
	}
	
	/**
	 * Lists the endpoints the monitor task watches. A new list is built on each call.
	 */
	protected List<ClientCommunicationEndpoint> getClientEndpoints() {
		// startEndpointMonitor reads this list once, when it builds the monitor task.
		ArrayList<ClientCommunicationEndpoint> endpoints = new ArrayList<ClientCommunicationEndpoint>();
		endpoints.add(this.getEndpoint());
		return endpoints;
	}
	
	/**
	 * The factory must be set before the monitor starts so the endpoint has a factory to connect
	 * with. A failure inside startEndpointMonitor is only logged, so _shutdown is still cleared.
	 */
	public void start() throws Exception {
		_endpoint.setClientConnectionFactory(getClientConnectionFactory());
		startEndpointMonitor();
		_shutdown = false;
	}

	/**
	 * Steps run as monitor stop, endpoint close, processor shutdown, then closing the factory
	 * start() set on the endpoint; _shutdown is set only if all of them return without throwing.
	 */
	public void shutdown() throws Exception {
		stopEndpointMonitor();
		disconnect();
		_processor.shutdown();
		_endpoint.getClientConnectionFactory().close();
		_shutdown = true;
	}
	
	// start the client endpoint monitor
	protected void startEndpointMonitor() {
		try {
			// A single-thread executor runs the one monitor task; the reconnect interval comes
			// from the configurator, 60 by default.
			_endpointMonitorService = Executors.newSingleThreadExecutor(new EndpointMonitorThreadFactory());
			CommunicationEndpointMonitorTask monitorTask = new CommunicationEndpointMonitorTask(getClientEndpoints(), getClientConfigurator().getReconnectInterval());
			getEndpointMonitor().execute(monitorTask);
		} catch (Exception x) {
			// Only the exception's string form is logged, not its stack trace.
			LOG.error("ERROR occurred trying to start CommunicationEndpoint Monitor: {}", x.toString());
		}

	}

	// stop the client endpoint monitor
	protected void stopEndpointMonitor() {
		LOG.info("CommunicationEndpoint Monitor - STOPPING...");
		// shutdownNow interrupts the running monitor task rather than waiting for it to finish.
		getEndpointMonitor().shutdownNow();
		_endpointMonitorService = null;
		LOG.info("CommunicationEndpoint Monitor - OFF");
	}
	
	// inner class for endpoint monitor thread factories
	protected class EndpointMonitorThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
		     Thread thread = new Thread(r);
		     // incrementAndGet means the first thread is named Client-EndpointMonitor-1.
		     thread.setName("Client-EndpointMonitor-" + Integer.toString(_threadFactoryID.incrementAndGet()));
		     // As a daemon thread, the monitor does not keep the JVM alive when other threads end.
		     thread.setDaemon(true);
		     return thread;
		}
	}

}
