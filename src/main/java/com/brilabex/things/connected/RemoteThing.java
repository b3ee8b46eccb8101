package com.brilabex.things.connected;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.IEndpointBindingObserver;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.server.modules.DispatchingServerCommunicationModule;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.exceptions.CouldNotConnectException;
import com.brilabex.interfaces.IDynamicServiceShape;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.subsystems.eventprocessing.QueuedEvents;
import com.brilabex.system.subsystems.messagestore.MessageStoreSubsystem;
import com.brilabex.system.subsystems.messagestore.messages.PropertyMessage;
import com.brilabex.system.subsystems.messagestore.messages.ServiceMessage;
import com.brilabex.system.subsystems.messagestore.store.MessageStore;
import com.brilabex.system.subsystems.messagestore.store.MessageStoreFullException;
import com.brilabex.system.subsystems.websockets.AsyncServiceTask;
import com.brilabex.system.subsystems.websockets.WSCommunicationsSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.events.QueuedEvent;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.VTQList;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Both status properties are local-only and non-persistent. They start from their defaults after a
 * restart and are kept by this class rather than bound to the edge.
 */
@BrilabexPropertyDefinitions(properties = {
		@BrilabexPropertyDefinition(name = "isConnected", description = "Flag indicating if connected or not", baseType = "BOOLEAN", category = "ConnectionStatus", isLocalOnly = true, aspects = {
				"isPersistent:false", "isReadOnly:true", "defaultValue:false" }),
		@BrilabexPropertyDefinition(name = "lastConnection", description = "Last connection time", baseType = "DATETIME", category = "ConnectionStatus", isLocalOnly = true, aspects = {
				"isPersistent:false", "isReadOnly:true" }) })
@BrilabexImplementedShapeDefinitions(shapes = {
		@BrilabexImplementedShapeDefinition(name = "Connectable"),
		@BrilabexImplementedShapeDefinition(name = "Remotable"),
		@BrilabexImplementedShapeDefinition(name = "RemoteMetadataBrowsing") })
/**
 * Class to model a Remote Thing.  This class manages the command and control communication
 * necessary to marshal messages between the BrilaBex platform and the Edge.
 */
public class RemoteThing extends Thing implements IEndpointBindingObserver, IConnectedDevice {
	
    /**
     * Time, in milliseconds, to delay the connected notification.
     */
    public static final int NOTIFICATION_DELAY = 1000;
    
	public static class Constants {
    	/**
    	 * The same result field name is used by the service annotations here and by the lookup in
    	 * GetRemoteMetadata.
    	 */
    	public static final String ServiceResultName = "result";
    	public static final String Service_GetMetadata = "GetMetadata";
	}
    
    public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RemoteThing.class);
    
    // This is keyed by service name and filled on the first call through executeRemoteService.
    protected HashMap<String, DataShapeDefinition> _serviceResultShapes = new HashMap<String, DataShapeDefinition>();
    
    private MessageStore _messageStore;
    
    protected boolean _isConnected;
    // Epoch zero means no connection has been recorded yet.
    protected DateTime _lastConnectionTime = new DateTime(0);
    protected CommunicationEndpoint _communicationEndpoint = null;

    // *************** INITIALIZATION AND STARTUP ***************
    
	/**
	 * Initializes the edge connection, including last connection time and message store.
	 * 
	 * @see RemoteThing#startThing()
	 * @see RemoteThing#stopThing()
	 * @see com.brilabex.things.Thing#initializeThing()
	 */
	@Override
	public void initializeThing() throws Exception {
		// An epoch-zero time stands for "never connected". It is set here because
		// setConnected(false) leaves the last connection time alone.
		updateLastConnection(new DateTime(0));
		setConnected(false);
		// The store is named after the thing, so each thing keeps its own queued property writes
		// and service invokes.
		setMessageStore(MessageStoreSubsystem.getSubsystemInstance().createMessageStore(getName()));
	}

    /**
     * Dynamic Endpoint Startup Logic
     * Effectively, this method ends up being part of the regular BrilaBex Thing startup, but
     * is created as a "final" method so that implementations of Remote Things
     * have a consistent way to resolve a Dynamic Communication Endpoint (i.e. a device
     * that is connected) on startup.
      */
	@Override
	protected final void startThing() throws Exception {
		// A null endpoint is normal when nothing is connected, and startup still succeeds. Binding
		// can still happen later through bindEndpoint.
		CommunicationEndpoint endpoint = resolveCommunicationEndpoint();
		if (endpoint == null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("CommunicationEndpoint could not be resolved, most likely because there is nothing connected");
			}
		} else {
			bindEndpoint(endpoint);
		}	
	}
	
	/**
	 * Marks the associated edge as not connected
	 */
	@Override
	protected final void stopThing() throws Exception {
		// Only the flag is cleared; the endpoint reference is left in place. checkConnection
		// consults the endpoint, not this flag.
		setConnected(false);
	}
	
	protected MessageStore getMessageStore() { 
		return _messageStore; 
	}
	
	protected void setMessageStore(MessageStore value) { 
		_messageStore = value; 
	}
	
    // *************** SERVICE RESULT LOGIC ***************

	/**
	 * Gets a local cache of service result data shapes
	 * 
	 * @return map of services to data shapes (name-to-DataShapeDefinition)
	 */
	protected HashMap<String, DataShapeDefinition> getServiceResultShapes() { 
		return _serviceResultShapes; 
	}

	// *************** CONNECTION AND COMMUNICATION LOGIC ***************

	/**
	 * Gets the thing Last Connection Time in a Date Time object.
	 * 
	 * @return the time of the last connection
	 * 
	 * @see org.joda.time.DateTime
	 */
	@Override
	public DateTime getLastConnectionTime() {
		return _lastConnectionTime;
	}
	
	/**
	 * Gets the connection status of this Remote Thing
	 */
	@Override
	public boolean isConnected() { 
		return _isConnected; 
	}

	/**
	 * Sets the connection status of this Remote Thing and fires a property notification if needed.
	 * If the Remote Thing is connected status is set, updates the last connected time.
	 * 
	 * @param value the flag for indicating if edge is connected or not
	 * 
	 * @see RemoteThing#updateLastConnection(DateTime)
	 */
	public void setConnected(boolean value) {
		// The field is set before the property, so isConnected() reflects the new state even if
		// updating the property fails. That failure is logged and never thrown.
		_isConnected = value;
		// Only a change to connected stamps lastConnection; disconnecting keeps the time of the
		// last connection.
		if (_isConnected) {
			updateLastConnection(DateTime.now());
		}
		try {
	    	ThingProperty thingProperty = internalGetProperty("isConnected");
			QueuedEvent queuedEvent = rawSetPropertyVTQ(thingProperty, new VTQ(new BooleanPrimitive(_isConnected)), true);
				
			// Any returned event is not fired here. It is added to this thread's QueuedEvents,
			// created on first use, so whatever drains that queue delivers it.
			if (queuedEvent != null) {
				if (ThreadLocalContext.getQueuedEvents() == null) {
					ThreadLocalContext.setQueuedEvents(new QueuedEvents());
				}
            	ThreadLocalContext.getQueuedEvents().add(queuedEvent.getEvent());
            }
		} catch (Exception e) {
			String msg = "ERROR occurred trying to set IsConnected property: " + e.getMessage();
			LogUtilities.logInstanceError(this.getName(), _logger, msg);
		}
	}
	
	/**
	 * Updates the last connected time of this edge and fires a property notification if needed.
	 * @param time the last time edge was connected. 
	 */
	public void updateLastConnection(DateTime time) {
		_lastConnectionTime = time;
		
		try {
	    	ThingProperty thingProperty = internalGetProperty("lastConnection");
			QueuedEvent queuedEvent = rawSetPropertyVTQ(thingProperty, new VTQ(new DatetimePrimitive(time)), true);
				
			// Events are handled the same way as in setConnected.
			if (queuedEvent != null) {
				if (ThreadLocalContext.getQueuedEvents() == null) {
					ThreadLocalContext.setQueuedEvents(new QueuedEvents());
				}
            	ThreadLocalContext.getQueuedEvents().add(queuedEvent.getEvent());
            }
		} catch (Exception e) {
			String msg = "ERROR occurred trying to set property 'lastConnection':" + e.getMessage();
			LogUtilities.logInstanceError(this.getName(), _logger, msg);
		}
	}

	/**
	 * Checks whether edge is still connected.
	 * 
	 * @throws CouldNotConnectException if thing is not connected
	 */
	public void checkConnection() throws CouldNotConnectException {
		if (getCommunicationEndpoint() == null || getCommunicationEndpoint().isConnected() == false) {
			throw new CouldNotConnectException(getName() + " is not connected");
		}
	}
	
	/**
	 * Sets the communication endpoint for this thing. 
	 * Assigns the local communicationEndpoint variable to the value and sets the associated edge
	 * as connected if the value is not null. If value is null, will mark the edge as disconnected.
	 * 
	 * @param value the communication endpoint to set as the edge's endpoint
	 * 
	 * @see RemoteThing#getCommunicationEndpoint()
	 * @see RemoteThing#setConnected(boolean)
	 */
	public void setCommunicationEndpoint(CommunicationEndpoint value) {
		// Connected state follows whether a reference is held, not whether the endpoint itself
		// reports a live connection.
		_communicationEndpoint = value;
		
		if (value != null) {
			setConnected(true);			
		} else {
			setConnected(false);
		}	
	}
	
	/**
	 * Gets the communication endpoint of this edge.
	 * 
	 * @return communication endpoint for this edge
	 */
	protected CommunicationEndpoint getCommunicationEndpoint() {
	    return _communicationEndpoint;
	}
	
	/**
	 * Resolves the communication endpoint for this thing.
	 * 
	 * @return a communication endpoint, or null if none is bound
	 * 
	 * @see com.brilabex.communications.common.endpoints.CommunicationEndpoint
	 */
	protected CommunicationEndpoint resolveCommunicationEndpoint() {
		// Get binding identifier
		String bindingId = getEffectiveIdentifier();
		
		// Get Server Communication Module
		DispatchingServerCommunicationModule serverCommunicationModule = WSCommunicationsSubsystem.getSubsystemInstance().getServerModule();
		// Query Binding Registry
		CommunicationEndpoint endpoint = serverCommunicationModule.getEndpointBindingRegistry().findEndpointForBinding(bindingId);
		if (endpoint == null && _logger.isDebugEnabled()) {
			_logger.debug("No CommunicationEndpoint binding was found [binding id: {}]", bindingId);
		}
		return endpoint;
	}

	/**
	 * Sets the communication endpoint for this thing and sends tasks to the connected edge.
	 * 
	 * @param activeEndpoint the communication endpoint to be used
	 * 
	 * @see RemoteThing#setCommunicationEndpoint(CommunicationEndpoint)
	 * @see RemoteThing#callServiceAsync(String, ValueCollection, BaseTypes, int)
	 * @see com.brilabex.communications.common.endpoints.IEndpointBindingObserver#bindEndpoint(com.brilabex.communications.common.endpoints.CommunicationEndpoint)
	 */
	@Override
	public void bindEndpoint(CommunicationEndpoint activeEndpoint) {
		if (_logger.isInfoEnabled()) {
			_logger.info("Communication binding is ACTIVE [endpoint id: {}]", activeEndpoint.getId());
		}
		// The endpoint is set first so the queued tasks and the notification below have a
		// connection to use.
		setCommunicationEndpoint(activeEndpoint);
			
		// Re-send any queued tasks before processing any new ones
		try {
			// SendQueuedTasks throws when there is no message store. That, and any other failure,
			// is ignored so the binding still completes.
			SendQueuedTasks();
		} catch(Exception e) {
			//Fail silently
		}

		// Notify the edge thing after a brief delay
        try {
            // NotifyPropertyUpdate is dispatched to run NOTIFICATION_DELAY (1000 ms) later. This
            // method does not wait for it, and a dispatch failure is only logged.
            callServiceAsync("NotifyPropertyUpdate", null, BaseTypes.NOTHING, NOTIFICATION_DELAY);
        } catch (Exception e) {
            _logger.warn("[" + getName() + "] could not notify bound edge thing of startup. " + e.getMessage());
        }
	}
	
	/**
	 * Removes the active communication endpoint.
	 * 
	 * @see com.brilabex.communications.common.endpoints.IEndpointBindingObserver#unbindEndpoint()
	 */
	@Override
	public void unbindEndpoint() {
		if (_logger.isInfoEnabled()) {
			_logger.info("Communication binding is DE-ACTIVATED");
		}		
		// A null endpoint also sets the thing disconnected. Anything already in the message store
		// stays there.
		setCommunicationEndpoint(null);
	}

    // The property's cacheTime decides whether a read must go to the edge. A null or zero value
    // always serves the cached value. A negative value reads from the edge on every access. A
    // positive value is a maximum age in milliseconds.
    @Override
	public void checkDemandRead(ThingProperty property) throws Exception {
		boolean demandRead = false;
		Integer cacheTime = property.getPropertyDefinition().getCacheTime();
		if (cacheTime != null) {
			long currentTime = System.currentTimeMillis();
			if (cacheTime < 0) {
				demandRead = true;
				// Exceptions are left to the calling code to handle.
				handleCacheExpiration(property);
			} else if (cacheTime > 0) {
				// Age is measured from the property's own timestamp, and pushed values may carry
				// the edge's time. Clock skew between edge and platform therefore shifts when the
				// cache expires.
				long lastTime = property.getTime().getMillis();
				long diff = (currentTime - lastTime);
				if (_logger.isDebugEnabled()) {
					Object[] logParams = { currentTime, lastTime, diff, cacheTime };
					if (_logger.isDebugEnabled()) {
						_logger.debug("Cache property read diagnostics [current: {}, last: {}, diff: {}, cache: {}]", logParams);
					}
				}
				// The test is strictly greater. With cacheTime 5000 and a value stamped 6000 ms
				// ago, diff is 6000 and the edge is read. At exactly 5000 ms the cache is still
				// used.
				if (diff > cacheTime) { // Cache expired
					demandRead = true;
					// Exceptions are left to the calling code to handle.
					handleCacheExpiration(property);
				}
			}
		}
		if (!demandRead && _logger.isDebugEnabled()) {
			_logger.debug("Performing property read from CACHE: [name = {}, value = {}]", property.getPropertyDefinition().getName(), property.getValue().getStringValue());
		}
	}

	// Only remote properties are refreshed; local ones pass through untouched. A failed read, or a
	// disconnected thing, keeps the old value but sets its quality to UNKNOWN so readers can tell
	// it may be stale.
	protected void handleCacheExpiration(ThingProperty property) throws Exception {
		String propertyName = property.getPropertyDefinition().getName();
		if (isPropertyRemote(propertyName)) {
			if (isConnected()) {
				try {
					BaseTypes propertyType = property.getPropertyDefinition().getBaseType();
					VTQ propertyVTQ = readProperty(property.getPropertyDefinition().getName(), propertyType);
					if (propertyVTQ != null) {
						if (_logger.isDebugEnabled()) {
							_logger.debug("Performing property read [name = {}, value = {}]", propertyName, propertyVTQ.getValue().getStringValue());
						}
						// The value read is stored without going through the update path, so it is
						// not written back to the edge it just came from.
						handleSetPropertyWithoutUpdate(property, propertyVTQ, false);
					}
				}
				catch (Exception ex) {
					Object[] logParams = { getName(), propertyName, ex.getMessage() };
					_logger.error("Error reading property [thing: {}, property: {}] {}", logParams);
					// The read failed, so the current quality is no longer reliable.
					property.setQuality(QualityStatus.UNKNOWN);
				}
			}
			else {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Unable to read property [thing: {}, property: {}], because thing is not connected", getName(), propertyName);
				}
				// The read could not be attempted, so clear any lingering quality.
				property.setQuality(QualityStatus.UNKNOWN);
			}
		}
	}

	// Writes to remote properties are sent to the edge instead of being stored locally. The local
	// value is not changed here, and no queued event is returned for them.
	@Override
	public QueuedEvent handleSetPropertyWithUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications) throws Exception {
		QueuedEvent result = null;
		String propertyName = property.getPropertyDefinition().getName();
		if (isPropertyRemote(propertyName)) { // Remote properties are written to the edge
			processPropertyUpdate(property.getPropertyDefinition().getName(), newValue);
		} else {
			result = super.handleSetPropertyWithUpdate(property, newValue, deferNotifications);
		}
		return result;
	}

	// This sends a write to the edge or fails. When disconnected it always throws: a plain
	// Exception, or CouldNotConnectException when the binding folds and the write was stored.
	// Errors from writeProperty itself propagate unchanged, and nothing is stored for them.
	protected void processPropertyUpdate(String propertyName, VTQ newValue) throws Exception {
		Exception failure = null;
		
		if (isConnected()) {
			writeProperty(propertyName, newValue);
		} else {
			String xMsg = String.format("Unable to write property [thing: %s, property: %s] because thing is not connected.", getName(), propertyName);
			LogUtilities.logInstanceError(this.getName(), _logger, xMsg);			
			failure = new Exception(xMsg);
		}
		
		if (failure != null) {
			// Handle any failure to write properties based on the Fold definition
			if (getMessageStore() != null) {
				RemotePropertyBinding remotePropertyBinding = _effectiveRemotePropertyBindings.get(propertyName);
				if (remotePropertyBinding != null) {
					// Only the FOLD type stores the write. Any other fold type, a missing binding
					// or a missing store leaves the plain failure.
					switch(remotePropertyBinding.getFoldType()) {
					case FOLD:
						// Save the current property write
						getMessageStore().addPropertyWrite(propertyName, newValue);
						// Stored writes are kept per property name, so a later write while
						// disconnected replaces an earlier one. The changed exception tells the
						// caller the write was kept.
						failure = new CouldNotConnectException(getName() + " is not connected.  Last property write will be queued and set when the connection is reestablished.");
						break;
					default:
						break;
					}
				}				
			}
			throw failure;
		}
		
	}
	
    // *************** EXECUTION OVERRIDES ***************
	
	/**
	 * Process and dispatch service request for this thing.
	 * 
	 * @param serviceProvider the service provider that is calling this service
	 * @param serviceDefinition the service to be executed
	 * @param params the value collection of params to be used in the service call
	 * 
	 * @return the info table of service data
	 * 
	 * @see RemoteThing#executeRemoteService(ServiceDefinition, ValueCollection, boolean)
	 * @see com.brilabex.things.Thing#processRemoteService(IServiceProvider, ServiceDefinition, ValueCollection)
	 */
	@Override
	protected InfoTable processRemoteService(IServiceProvider serviceProvider, ServiceDefinition serviceDefinition, ValueCollection params) throws Exception {
        return executeRemoteService(serviceDefinition, params, false);
	}

	
	/**
	 * Executes a service running on the associated edge Remote Thing with the specified parameters.
	 * 
     * @see com.brilabex.things.Thing#processRemoteService(IServiceProvider, ServiceDefinition, ValueCollection)
     * @see RemoteThing#queueServiceInvoke(ServiceDefinition, ValueCollection)
     * @see RemoteThing#checkConnection()
     * @see RemoteThing#callService(String, ValueCollection, BaseTypes)
     * @see InfoTableInstanceFactory#convertInfoTableUsingDataShape(com.brilabex.types.InfoTable, DataShapeDefinition)
     * 
	 * @param def The service definition
	 * @param params The parameters associated with the service being invoked
	 * @param isPrivate not used
	 * @return The result of the service call
	 * @throws Exception If edge is not connected or if an error occurs
	 */
	public InfoTable executeRemoteService(ServiceDefinition def, ValueCollection params, boolean isPrivate) throws Exception {
		try {
			checkConnection();
		} catch (CouldNotConnectException x) {
			// The invoke is queued before rethrowing. When the service is async and its binding
			// enables queueing, queueServiceInvoke throws its own CouldNotConnectException or
			// MessageStoreFullException, and that replaces x.
			queueServiceInvoke(def, params);
			throw x;
		}
		
		// Check to see if we have a cached data shape.  If not, cache it
		DataShapeDefinition resultShape = _serviceResultShapes.get(def.getName());
		if (resultShape == null) {
			if (this instanceof IDynamicServiceShape) {
				resultShape = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), def, ((IDynamicServiceShape) this).getDataShape());
			}
			else {
				resultShape = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), def);
			}
			_serviceResultShapes.put(def.getName(), resultShape);
		}
		
		// Call service to retrieve the result
		try {
			InfoTable result = callService(def.getName(), params, def.getResultType().getBaseType());
			// The edge result is converted in place to the cached shape before it is returned.
			InfoTableInstanceFactory.convertInfoTableUsingDataShape(result, resultShape);
			return result;
		} catch(InvalidRequestException x) {
			
			// Queue the request if: error, or edge Thing not found
			if (x.getStatusCode().isError() || x.getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NOT_FOUND) {
				queueServiceInvoke(def, params);
			}
			throw x;
		}
	}

	/**
	 * Queue a service invoke and throws exceptions as needed.
	 * 
     * @see RemoteThing#getMessageStore()
     * @see RemoteThing#getEffectiveRemoteServiceBindings() 
     *  
	 * @param serviceDefinition The service definition
	 * @param params The parameters associated with the service being invoked
	 * @throws MessageStoreFullException if message store is at the max size
	 * @throws CouldNotConnectException if the invocation was queued
	 */
    private void queueServiceInvoke(ServiceDefinition serviceDefinition, ValueCollection params) throws MessageStoreFullException, CouldNotConnectException {
    	// Only async services are queued
		if (serviceDefinition.isAsync()) {
			// Only queue the message if the service binding has queue enabled
			RemoteServiceBinding binding = _effectiveRemoteServiceBindings.get(serviceDefinition.getName());
			// Only async services whose binding has queueing enabled are stored. For any other
			// service this returns normally, and the caller's own exception stands.
			if (binding != null && binding.getEnableQueue() == true) {
				getMessageStore().addServiceInvoke(new ServiceMessage(serviceDefinition.getName(), params));
				throw new CouldNotConnectException(getName() + " is not connected.  Service invocation will be queued and invoked when the connection is reestablished.");
			}
		}
    }
	
    // *************** SERVICE ***************
    
    /**
     * Returns the metadata from the connected edge as a JSONObject
     * 
     * @return A RemoteThingMetadata JSON Object
     * @throws Exception if the thing is not connected
     */
    @BrilabexServiceDefinition(
    		name = "GetRemoteMetadata", 
    		description = "Return the metadata for the connected thing", 
    		aspects = { 
    				"isRemote:true" },
    		isLocalOnly = true, 
    		category = "Metadata")
    @BrilabexServiceResult(
    		name = Constants.ServiceResultName, 
    		description = "Connected Thing metadata", 
    		baseType = "JSON")
    public JSONObject GetRemoteMetadata() throws Exception {
        // Only the "result" value of the first row is returned, cast to JSONObject.
        checkConnection();
        // Return only the requested service result
        return (JSONObject) callService(Constants.Service_GetMetadata, null, BaseTypes.JSON).getFirstRow().getValue(Constants.ServiceResultName);
    }
    
    /**
	 * Updates the associated edge property values.
	 * 
	 * @param values info table to contain all the data updates
	 * @throws Exception if a property was not set properly
	 * 
	 * @see RemoteThing#getPropertyType(String)
	 * @see RemoteThing#hasProperty(String)
	 * @see RemoteThing#forcePropertiesVTQ(HashMap)
	 */
	@BrilabexServiceDefinition(
			name = "UpdateSubscribedPropertyValues",
			description = "Write subscribed property values for a connected thing",
			isLocalOnly = true,
			category = "Updates")
	public void UpdateSubscribedPropertyValues(
			@BrilabexServiceParameter(
				name = "values",
				description = "Collection of properties to be updated",
				baseType = "INFOTABLE",
				aspects = {"dataShape:NamedVTQ"}) InfoTable values
			) throws Exception {
		if (values == null) {
			return;
		}
		
		if (_logger.isInfoEnabled()) {
			DataShapeDefinition dsd = DataShapeManager.getInstance().getDataShapeDefinition("NamedVTQ");
			String valuesDump = values.getRows().toJSONTyped(dsd).toString();
			_logger.info("PUSHED PROPERTIES = {}", valuesDump);
		}
		
		HashMap<String, VTQList> pendingWrites = new HashMap<>();
		
		// Parse the input properties
		for (ValueCollection row : values.getRows()) {
			
			// Get the property name
			String edgePropName = row.getStringValue("name");
			// Rows carry the edge-side name, which is mapped back to the platform property name
			// here.
			String propName = _propertyBindingLookup.get(edgePropName);
			// The forced update runs only after the loop, so every row is checked first. One
			// unknown name throws, and none of the batch is applied.
			if (!this.hasProperty(propName)) {
				// Hard exception trying to update an invalid property
				throw new Exception("Invalid Property Name: [" + propName + "]");
			}
			
			// Get the value
			Object rawValue = row.getValue("value");
			// A null value skips the row entirely, so the property keeps its prior value, time and
			// quality.
			if (rawValue == null) {
				// Do not overwrite with null
				continue;
			}
			
			// Get the quality
			String rawQuality = (String)row.getValue("quality");
			// A missing or unrecognised quality string falls back to GOOD rather than failing the
			// row.
			QualityStatus quality = QualityStatus.GOOD;
			if (rawQuality != null) {
				try {
					quality = QualityStatus.valueOf(rawQuality);
				} catch(Exception eParse) {
					//Ignore and leave it default
				}
			}
			
			// Get the time stamp
			DateTime rawTimestamp = (DateTime)row.getValue("time");
			DateTime timestamp;
			// A missing timestamp means the value is stamped with the platform's time of receipt.
			if (rawTimestamp == null) {
				timestamp = DateTime.now();
			} else {
				timestamp = rawTimestamp;
			}
			
			// Create the VTQ
			VTQ vtq = new VTQ(BaseTypes.ConvertToPrimitive(rawValue, this.getPropertyType(propName)), 
					timestamp, quality);
			
			// Add to pending writes
			if (!pendingWrites.containsKey(propName)) {
				// Several rows for the same property are kept in arrival order in one list, so
				// each is applied rather than only the last.
				pendingWrites.put(propName, new VTQList());
			}
			VTQList writeQueue = pendingWrites.get(propName);
			writeQueue.add(vtq);
		}
		// Force property updates
		this.forcePropertiesVTQ(pendingWrites);
	}	
	
	/**
	 * Processing remote events when data is received from an edge device.
	 * 
	 * @param values a list of events to be fired
	 * 
	 * @throws Exception if the events are not able to be properly dispatched
	 */
	@BrilabexServiceDefinition(
			name = "ProcessRemoteEvents",
			description = "Process remote events",
			isLocalOnly = true,
			category = "Updates")
	public void ProcessRemoteEvents(
			@BrilabexServiceParameter(
				name = "values",
				description = "Collection of events to be dispatched",
				baseType = "INFOTABLE",
				aspects = { "dataShape:RemoteEvent" }) InfoTable values
			) throws Exception {
		
		if (values == null) {
			return;
		}
		
		// Dispatch all initiated events
		for (ValueCollection row : values.getRows()) {
			String eventName = (String)row.getValue("eventName");
			// Rows with a null or empty event name are skipped without error.
			if (StringUtilities.isNonEmpty(eventName)) {
				DateTime eventTime = (DateTime)row.getValue("eventTime");
				if (eventTime == null) {
					eventTime = DateTime.now();
				}
				InfoTable eventData = (InfoTable)row.getValue("eventData");
				// Only the first row of eventData is fired, and an event with zero data rows is
				// not fired at all.
				if (eventData.getRowCount() > 0) {
					internalFireEvent(eventName, eventTime, eventData.getFirstRow());						
				}
			}
		}		
	}
	
	/**
	 * Get the bound properties plus data change type and data change threshold
	 * 
	 * @return info table of the subscribed properties for this edge
	 * 
	 * @see InfoTableInstanceFactory#createInfoTableFromDataShape(String)
	 * @see RemoteThing#getEffectiveRemotePropertyBindings()
	 */
	@BrilabexServiceDefinition(
			name = "GetPropertySubscriptions",
			description = "Get the properties plus data change type and data change threshold for the edge Thing",
			isPrivate = true,
			category = "Metadata")
	@BrilabexServiceResult(
			name = "Result",
			description = "The subscribed properties for the Remote Thing",
			baseType = "INFOTABLE",
			aspects = { "dataShape:EdgeThingPropertyNotification"} 
			)
	public InfoTable GetPropertySubscriptions() throws Exception {
		// Create Output InfoTable
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(
				"EdgeThingPropertyNotification"); 
		
		RemotePropertyBindingCollection remoteBindings = getEffectiveRemotePropertyBindings();
		
		// Guard against missing bindings
		if (remoteBindings != null && !remoteBindings.isEmpty()) {
			for (RemotePropertyBinding binding : remoteBindings.values()) {
				
				// Default the pushType to NEVER
				DataChangeType effectivePushType = DataChangeType.NEVER;
				// Default the pushThreshold to a big number
				Double effectivePushThreshold = 100000.0;
				
				// If not NEVER, update the effective values
				if (binding.getPushType() != DataChangeType.NEVER) {
					// effectivePushType always starts as NEVER here, so this test always passes
					// and the binding's own push type is used.
					if (effectivePushType != DataChangeType.ALWAYS) {
						effectivePushType = binding.getPushType();
					}
					// The threshold is capped at 100000. A binding threshold of 250000 is reported
					// as 100000, while 5 stays 5. NEVER bindings always report 100000.
					if (binding.getPushThreshold() < effectivePushThreshold) {
						effectivePushThreshold = binding.getPushThreshold();
					}
				}
				
				ValueCollection values = new ValueCollection();
				// The edge name is the binding's source name when set, otherwise the platform
				// name. Reads, writes, calls and event subscriptions follow the same rule.
				if (StringUtilities.isNonEmpty(binding.getSourceName())) {
					values.put("edgeName", new StringPrimitive(binding.getSourceName()));
				} else {
					values.put("edgeName", new StringPrimitive(binding.getName()));
				}
				
				values.put("pushType", new StringPrimitive(effectivePushType.name()));
				values.put("pushThreshold", new NumberPrimitive(effectivePushThreshold));
				it.addRow(values);
			}			
		}
		return it;
	}
	
	/**
	 * Get the events that are bound to the remote thing
	 * 
	 * @return info table of the subscribed events
	 * 
	 * @see InfoTableInstanceFactory#createInfoTableFromDataShape(String)
	 * @see RemoteThing#getEffectiveRemoteEventBindings()
	 */
    @BrilabexServiceDefinition(
    		name = "GetEventSubscriptions", 
    		description = "Get the events that are bound to the remote Thing",
			isPrivate = true,
			category = "Metadata")
    @BrilabexServiceResult(
    		name = "Result", 
    		description = "The subscribed events for the Remote Thing", 
    		baseType = "INFOTABLE",
			aspects = { "dataShape:EdgeThingEventNotification"} 
			)
	public InfoTable GetEventSubscriptions() throws Exception {
		// Create Output InfoTable
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(
				"EdgeThingEventNotification"); 
		
		RemoteEventBindingCollection remoteBindings = getEffectiveRemoteEventBindings();
		
		if (remoteBindings != null && !remoteBindings.isEmpty()) {
			for (RemoteEventBinding binding : remoteBindings.values()) {
				ValueCollection values = new ValueCollection();
				if (StringUtilities.isNonEmpty(binding.getSourceName())) {
					values.put("edgeName", new StringPrimitive(binding.getSourceName()));
				} else {
					values.put("edgeName", new StringPrimitive(binding.getName()));
				}
				it.addRow(values);
			}			
		}
		return it;
	}
    
	/**
	 * Queues up an update of the connected thing with its queued messages
	 * 
	 * @see MessageStoreSubsystem#queueConnectedThingUpdate(String)
	 */
	@BrilabexServiceDefinition(
			name = "SendQueuedTasks",
			description = "Sends any queued tasks to the connected thing.",
			isLocalOnly = true,
			category = "Queueing")
	public void SendQueuedTasks() throws Exception {
	    if (getMessageStore() == null) {
	    	throw new Exception("Store and forward is not enabled.");
	    }
	    MessageStoreSubsystem.getSubsystemInstance().queueConnectedThingUpdate(getName());
	}
	
	/**
	 * Retrieves and clears any queued tasks for this connected thing.
	 * 
	 * @return info table of datashape MessageStoreList
	 * 
	 * @see InfoTableInstanceFactory#createInfoTableFromDataShape(String)
	 * @see RemoteThing#getMessageStore()
	 * @see com.brilabex.system.subsystems.messagestore.store.MessageStore#clearPropertyWrites()
	 * @see com.brilabex.system.subsystems.messagestore.store.MessageStore#clearServiceInvocations()
	 */
	@BrilabexServiceDefinition(
			name = "GetQueuedTasks",
			description = "Retrieve any tasks for this connected thing.",
			isLocalOnly = true,
			category = "Queueing")
	@BrilabexServiceResult(
			name = Constants.ServiceResultName, 
			description = "Edge things",
    		baseType = "INFOTABLE",
    		aspects = {"dataShape:MessageStoreList"})
	public InfoTable GetQueuedTasks() throws Exception {
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("MessageStoreList");
		
	    String name = getName();
	    MessageStore store = getMessageStore();
	    // The store is checked before anything is cleared, so a thing without a store loses
	    // nothing.
	    if (store == null) {
	    	throw new Exception("Store and forward is not enabled.");
	    }
	    // Clearing both lists hands the tasks to the caller and removes them from the store. They
	    // are not put back if the caller fails to deliver them.
	    HashMap<String, PropertyMessage> properties = store.clearPropertyWrites();
	    Queue<ServiceMessage> services = store.clearServiceInvocations();
	    
	    // Property writes come first, at most one per property name, then service invokes in queue
	    // order.
	    for (PropertyMessage message : properties.values()) {
	    	ValueCollection values = message.toValueCollection();
	    	values.put("ConnectedThing", new StringPrimitive(name));
	    	result.addRow(values);
	    }
	    
	    ServiceMessage message = null;
	    while ((message = services.poll()) != null) {
	    	ValueCollection values = message.toValueCollection();
	    	values.put("ConnectedThing", new StringPrimitive(name));
	    	result.addRow(values);
	    }
	    return result;
	}
	
	// *************** HELPER METHODS ***************
	
	/**
	 * Send the queued property writes to the edge device.
	 * Writes that fail are put back into the message store.
	 * 
	 * @param properties a map of property names to queued writes (string to PropertyMessage)
	 * 
	 * @throws IllegalArgumentException if properties is null
	 * 
	 * @see RemoteThing#isPropertyRemote(String)
	 */
	public void sendQueuedPropertyWrites(HashMap<String, PropertyMessage> properties) throws Exception {
		if (properties == null) {
			throw new IllegalArgumentException("properties");
		}
		
		for (PropertyMessage message : properties.values()) {
			String propertyName = message.getName();
			VTQ value = (VTQ)message.getValue();
			try {
				// Names that are no longer remote are dropped with a warning, not put back.
				if (isPropertyRemote(propertyName)) {
					processPropertyUpdate(propertyName, value);
				} else {
					LogUtilities.logInstanceWarn(getName(), _logger, "Property [{}] is not a remote property", propertyName);
				}
			} catch(Exception x) {
				String msg = "Could not write [property: {}] from the message store: " + x.getMessage();
				LogUtilities.logInstanceError(getName(), _logger, msg, propertyName);
				// A failed write goes back into the store to be tried again on a later send.
				getMessageStore().addPropertyWrite(message);
			}
		}
	}
	
	/**
	 * Send the queued service calls to the edge.
	 * Calls that fail are put back into the message store.
	 * 
	 * @param services All of the tasks that need to be completed
	 * 
	 * @throws IllegalArgumentException if services is null
	 */
	public void sendQueuedServiceCalls(Queue<ServiceMessage> services) throws Exception {
		if (services == null) {
			throw new IllegalArgumentException("services");
		}
		ServiceMessage message = null;
		// Polling drains the passed queue. Failed calls go back into the store, not into this
		// queue, so the loop always ends.
		while ((message = services.poll()) != null) {
			ServiceDefinition definition = null;
			try {
				definition = getInstanceServiceDefinition(message.getName());
				// Services that are not remote are dropped with a warning.
				if (isServiceRemote(definition)) {
					executeRemoteService(definition, (ValueCollection)message.getValue(), false);
				} else {
					LogUtilities.logInstanceWarn(getName(), _logger, "Service [{}] is not a remote service", message.getName());
				}
			} catch (Exception x) {
				LogUtilities.logInstanceWarn(getName(), _logger, "Could not execute remote Service [{}]", message.getName());
				// Queue-enabled async invokes are already stored again by executeRemoteService.
				RemoteServiceBinding binding = (definition != null) ? _effectiveRemoteServiceBindings.get(definition.getName()) : null;
				if (!(x instanceof CouldNotConnectException && binding != null && binding.getEnableQueue() == true && definition.isAsync())) {
					getMessageStore().addServiceInvoke(message);
				}
			}
		}
	}

	/**
	 * Finds the edge name for a property
	 * 
	 * @param propertyName the name of the property
	 * @return the name of the edge property 
	 * 
	 * @see RemoteThing#getEffectiveRemotePropertyBindings()
	 */
	protected String getPropertyEdgeName(String propertyName) {
	    
	    // A missing binding or an empty source name falls back to the platform property name.
	    RemotePropertyBinding binding = _effectiveRemotePropertyBindings.get(propertyName);
	    if (binding != null && StringUtilities.isNonEmpty(binding.getSourceName())) {
	    	return binding.getSourceName();
	    }
	    return propertyName;
	}
    
	/**
	 * Reads on the active edge property
	 * 
	 * @param propertyName The name of the property we want to read
	 * @param propertyType the type of value that this property holds
	 * @return Value, Time, and Quality of the property
	 * 
	 * @throws Exception if the property does not have a value or cannot be read
	 * 
	 * @see RemoteThing#getEffectiveIdentifier()
	 * @see RemoteThing#getEffectiveRemotePropertyBindings()
	 * @see WSCommunicationsSubsystem#getRequestTimeout()
	 * @see RemoteThing#createRequestMessage(RelationshipTypes.BrilabexEntityTypes, String, RESTAPIConstants.Characteristic, String, RESTAPIConstants.Method, ValueCollection)
	 * @see RemoteThing#sendRequest(APIRequestMessage, int)
	 */
	public VTQ readProperty(String propertyName, BaseTypes propertyType) throws Exception {
		String edgeName = propertyName;
		int timeout = WSCommunicationsSubsystem.getSubsystemInstance().getRequestTimeout();
		RemotePropertyBinding binding = _effectiveRemotePropertyBindings.get(propertyName);
		if (binding != null) { 
			// A binding timeout above zero, in seconds, replaces the subsystem default; zero or
			// less keeps the default.
			if (binding.getTimeout() > 0) {
				timeout = binding.getTimeout();
			}
			if (StringUtilities.isNonEmpty(binding.getSourceName())) {
				edgeName = binding.getSourceName();
			}
		}
		
		// Build the READ PROPERTY request
		APIRequestMessage request = createRequestMessage(
				RelationshipTypes.BrilabexEntityTypes.Things, 
				this.getEffectiveIdentifier(), 
				RESTAPIConstants.Characteristic.Properties, 
				edgeName, 
				RESTAPIConstants.Method.GET, 
				null);
		
		// Send the request
		ResponseMessage response = sendRequest(request, timeout);			

		InfoTable result = response.getResponseContext().getResult();
		
		// Validate the response
		if (result != null) {
			// The edge returns the value in a column named by the edge name, not the platform
			// name.
			IPrimitiveType value = result.getFirstRow().getPrimitive(edgeName);
			if (value != null) {
				// The returned value carries the timestamp at which it was received
				VTQ vtq = new VTQ(BaseTypes.ConvertToPrimitive(value, propertyType));
				if (_logger.isTraceEnabled()) {
					Object[] logParams = { response.getResponseContext().getRequestId(), getName(), vtq.toString() };
					_logger.trace("READ PROPERTY RESPONSE [id: {}, caller: {}] RESULT: {}", logParams);
				}
				return vtq;
			} else {
				throw new Exception("No Value In Property Read Request");
			}
		} else {
			throw new Exception("No Return From Property Read Request");
		}
	}
	
	/**
	 * Writes and replaces the current property value with the new value passed in on the active edge
	 * 
	 * @param propertyName The name of the property we want to set
	 * @param value The new value
	 * 
	 * @throws Exception if the edge is not connected, does not have the property, or the endpoint cannot be reached
	 * 
	 * @see RemoteThing#getEffectiveIdentifier()
	 * @see WSCommunicationsSubsystem#getRequestTimeout()
	 * @see RemoteThing#createRequestMessage(RelationshipTypes.BrilabexEntityTypes, String, RESTAPIConstants.Characteristic, String, RESTAPIConstants.Method, ValueCollection)
	 * @see RemoteThing#sendRequest(APIRequestMessage, int)
	 */
	public void writeProperty(String propertyName, VTQ value) throws Exception {
		String edgeName = propertyName;
		int timeout = WSCommunicationsSubsystem.getSubsystemInstance().getRequestTimeout();
		RemotePropertyBinding binding = _effectiveRemotePropertyBindings.get(propertyName);
		if (binding != null) { 
			if (binding.getTimeout() > 0) {
				timeout = binding.getTimeout();
			}
			if (StringUtilities.isNonEmpty(binding.getSourceName())) {
				edgeName = binding.getSourceName();
			}
		}

		// The value is keyed by the edge name
		ValueCollection values = new ValueCollection();
		// Only the value is sent; the time and quality of the VTQ do not reach the edge.
		values.put(edgeName, value.getValue());
		
		// Build the WRITE PROPERTY request
		APIRequestMessage request = createRequestMessage(
				RelationshipTypes.BrilabexEntityTypes.Things, 
				this.getEffectiveIdentifier(), 
				RESTAPIConstants.Characteristic.Properties, 
				edgeName, 
				RESTAPIConstants.Method.PUT, 
				values);
		
		// Send the request
		ResponseMessage response = sendRequest(request, timeout);
		if (_logger.isTraceEnabled()) {
			Object[] logParams = { response.getResponseContext().getRequestId(), getName(), response.getResponseContext().getResultCode() };
			_logger.trace("WRITE PROPERTY RESPONSE [id: {}, caller: {}] CODE( {} )", logParams);
		}
	}

	/**
	 * Executes a service running on the active Edge Thing with the specified parameters
	 * 
	 * @param serviceName The name of the service we want to execute
	 * @param params The parameters associated with the service being called
	 * @param resultType the result value's base type
	 * @return The result of the service call as an Info Table
	 * 
	 * @throws Exception  if the service call fails or the endpoint cannot be reached
	 * 
	 * @see RemoteThing#getEffectiveIdentifier()
	 * @see RemoteThing#getEffectiveRemoteServiceBindings()
	 * @see WSCommunicationsSubsystem#getRequestTimeout()
	 * @see RemoteThing#createRequestMessage(RelationshipTypes.BrilabexEntityTypes, String, RESTAPIConstants.Characteristic, String, RESTAPIConstants.Method, ValueCollection)
	 * @see RemoteThing#sendRequest(APIRequestMessage, int)
	 */
	public InfoTable callService(String serviceName, ValueCollection params, BaseTypes resultType) throws Exception {
		// A successful response without a result returns this empty InfoTable, never null.
		InfoTable result = new InfoTable();
		String edgeName = serviceName;
		int timeout = WSCommunicationsSubsystem.getSubsystemInstance().getRequestTimeout();
		
		RemoteServiceBinding binding = _effectiveRemoteServiceBindings.get(serviceName);
		if (binding != null) { 
			if (binding.getTimeout() > 0) {
				timeout = binding.getTimeout();
			}
			if (StringUtilities.isNonEmpty(binding.getSourceName())) {
				edgeName = binding.getSourceName();
			}
		}
		APIRequestMessage request = createRequestMessage(
				RelationshipTypes.BrilabexEntityTypes.Things, 
				this.getEffectiveIdentifier(), 
				RESTAPIConstants.Characteristic.Services, 
				edgeName, 
				RESTAPIConstants.Method.POST, 
				params);
		
		// Send the request
		ResponseMessage response = sendRequest(request, timeout);
		
		// Process the response
		if (response.getResponseContext().getResultCode().isError()) {
			throw new GenericHTTPException(response);
		} else if (response.getResponseContext().hasResult()) {
			result = response.getResponseContext().getResult();
			if (_logger.isTraceEnabled()) {
				StringBuilder resultBuffer = new StringBuilder();
				for (ValueCollection vc : result.getRows()) {
					resultBuffer.append("ROW").append(vc.toJSON().toString()).append(" ");	
				}
				Object[] logParams = { response.getResponseContext().getRequestId(), getName(), response.getResponseContext().getResultCode(), resultBuffer.toString() };
				_logger.trace("CALL SERVICE RESPONSE [id: {}, caller: {}] CODE( {} ) RESULT: {}", logParams);
			}
		} else {
			if(_logger.isTraceEnabled()) {
				Object[] logParams = { response.getResponseContext().getRequestId(), getName(), response.getResponseContext().getResultCode() };
				_logger.trace("CALL SERVICE RESPONSE [id: {}, caller: {}] CODE( {} )", logParams);
			}
		}
		return result;
	}

	/**
	 * Dispatch an asynchronous service call
	 * 
	 * @param serviceName the name of the service we want to call
	 * @param params The parameters associated to the service being called
	 * @param resultType the result value's base type
	 * @param delay  time to wait before calling service (in milliseconds)
	 * 
	 * @throws Exception if the call fails to dispatch
	 * @see AsyncServiceTask
	 * @see TimeUnit#MILLISECONDS
	 */
    public void callServiceAsync(String serviceName, ValueCollection params, BaseTypes resultType, int delay) throws Exception {
    	AsyncServiceTask task = new AsyncServiceTask(this, serviceName, params, resultType);
    	WSCommunicationsSubsystem.getSubsystemInstance().dispatchAsyncServiceCall(task, delay, TimeUnit.MILLISECONDS);
    }

	/**
	 * Modular method of creating request messages
	 * 
	 * @param entityType The Target Thing Type (Things or Thingtemplate)
	 * @param entityName The Target Thing Name 
	 * @param characteristic The Target characteristic (either Properties, Services or Events)
	 * @param target The Name of the Characteristic
	 * @param method The request method
	 * @param parameters Serialized types to be sent with the call
	 * @return The APIRequestMessage
	 * 
	 * @see UniqueID
	 * @see RemoteThing#generateNewRequestId() 
	 * @see StringUtilities#isNonEmpty(String)
	 * @see RemoteThing#getName()
	 */
	public APIRequestMessage createRequestMessage(RelationshipTypes.BrilabexEntityTypes entityType, String entityName, RESTAPIConstants.Characteristic characteristic, String target, RESTAPIConstants.Method method, ValueCollection parameters) throws Exception {
		// Null parameters are replaced, so every request carries a parameter collection, possibly
		// empty.
		if (parameters == null) {
			parameters = new ValueCollection();
		}
		APIRequestMessage request = new APIRequestMessage();
		int requestId = generateNewRequestId();
		request.getRequestContext().setRequestId(requestId);
		request.getRequestContext().setMethod(method);
		request.getRequestContext().setEntityType(entityType);
		request.getRequestContext().setEntityName(entityName);
		request.getRequestContext().setCharacteristic(characteristic);
		// A null or empty target leaves the request's target unset.
		if (StringUtilities.isNonEmpty(target)) {
			request.getRequestContext().setTarget(target);
		}
		request.getRequestContext().setParameters(parameters);
		if (_logger.isTraceEnabled()) {
			String prefix = "CALL SERVICE";
			// The prefix only labels the trace line and has no effect on the request.
			if (characteristic == RESTAPIConstants.Characteristic.Properties && method == RESTAPIConstants.Method.GET) {
				prefix = "READ PROPERTY";
			} else if (characteristic == RESTAPIConstants.Characteristic.Properties && method == RESTAPIConstants.Method.PUT) {
				prefix = "WRITE PROPERTY";
			} 
			if (parameters.isEmpty()) {
				Object[] logParams = { prefix, requestId, getName(), method, entityName, characteristic, target };
				_logger.trace("{} REQUEST [id: {}, caller: {}] {} /{}/{}/{}", logParams);				
			} else {
				String valueString = parameters.toJSON().toString();
				Object[] logParams = { prefix, requestId, getName(), method, entityName, characteristic, target, valueString };
				_logger.trace("{} REQUEST [id: {}, caller: {}] {} /{}/{}/{} VALUES:{}", logParams);				
			}
		}
		return request;
	}

	/**
	 * Generates a new request Id for the RemoteThing class
	 * 
	 * @return incremented id for this request call
	 * @see UniqueID
	 */
	protected int generateNewRequestId() {
		return UniqueID.globalCounter();
	}
		
	/**
	 * Sends a request message through the current endpoint in a synchronized manner.
	 * @param request the request to send
	 * @param timeout time in seconds
	 * @return the response message
	 * @throws TimeoutException
	 * @throws Exception
	 */
	protected ResponseMessage sendRequest(APIRequestMessage request, int timeout) throws TimeoutException, Exception {
		// The lock on this thing is held for the whole round trip, so only one request per thing
		// is outstanding. A slow edge holds up every other read, write or call on the same thing
		// until its timeout ends.
		synchronized(this)
		{
			CommunicationEndpoint endpoint = getCommunicationEndpoint();
			// This throws CouldNotConnectException when the endpoint is null or reports itself
			// disconnected, before anything is sent.
			checkConnection();
			// The timeout is taken in seconds and converted to milliseconds here. A binding
			// timeout of 30 waits 30000 ms, so passing a value already in milliseconds would wait
			// a thousand times longer.
			return endpoint.sendRequest(request, timeout * 1000);
		}
	}
    
}
