/*
 * Publishes this server's enabled, published things to remote federation subscribers and receives
 * their property and event updates in return. Startup reads the configuration tables into one
 * FederationClient per subscriber, then maps each published thing to a bound name. It binds the
 * visible things on each enabled client and starts a repeating timer. Property changes and events
 * are queued per subscriber in shared pending collections, and each timer tick sends them in bulk
 * to the remote subsystem. Anything that fails to send is put back in the queue. Thing updates and
 * deletions keep the bound-name maps, the bindings and the subscription records in step, and the
 * monitoring services read those maps.
 */
package com.brilabex.system.subsystems.federation;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.things.properties.PropertySubscription;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.federation.subscriptions.ThingEventSubscriptionMap;
import com.brilabex.system.subsystems.federation.subscriptions.ThingPropertySubscriptionMap;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.projections.GenericQuery;
import com.brilabex.types.events.collections.PendingEvents;
import com.brilabex.types.events.collections.PendingEventsBySubscriber;
import com.brilabex.types.events.collections.PendingEventsByThing;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.PropertyValue;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesByProperty;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesBySubscriber;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesByThing;
import com.brilabex.types.properties.collections.PropertyValueList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

@BrilabexConfigurationTableDefinitions(tables = { 
		@BrilabexConfigurationTableDefinition(name = FederationSubsystem.FEDERATION_SUBSCRIBERS, description = "Federation subscribers this server publishes to", isMultiRow = true,
                dataShape= @BrilabexDataShapeDefinition(
                        fields = { 
                                @BrilabexFieldDefinition(name = "name", description = "Logical Server name", baseType = "STRING", aspects = {"friendlyName:Logical Server Name"}, ordinal = 0),
                                @BrilabexFieldDefinition(name = "description", description = "Logical Server Description", baseType = "STRING" , aspects = {"friendlyName:Logical Server Description"},  ordinal = 1), 
                                @BrilabexFieldDefinition(name = "enabled", description = "Enable or disable publishing to this federated server", baseType = "BOOLEAN", aspects = {"defaultValue:true","friendlyName:Enable Publishing"}, ordinal = 2),
                                @BrilabexFieldDefinition(name = "uri", description = "Server URI", baseType = "STRING" , aspects = {"defaultValue:wss://127.0.0.1:443/Brilabex/WS","friendlyName:Server URI"}, ordinal = 3),     
                                @BrilabexFieldDefinition(name = "applicationKey", description = "Application key", baseType = "PASSWORD", aspects = {"friendlyName:Application Key"}, ordinal = 4),
                                @BrilabexFieldDefinition(name = "pipeCount", description = "Pipe count", baseType = "INTEGER", aspects = {"defaultValue:10","friendlyName:Pipe Count"}, ordinal = 5),
                                @BrilabexFieldDefinition(name = "reconnectInterval", description = "Reconnect interval", baseType = "INTEGER", aspects = {"defaultValue:60","friendlyName:Reconnection Interval (seconds)"}, ordinal = 6),
                                @BrilabexFieldDefinition(name = "timeout", description = "Timeout (milliseconds) to execute a request", baseType = "NUMBER", aspects = {"defaultValue:60000","friendlyName:Request Timout (milliseconds)"}, ordinal = 7),
                                @BrilabexFieldDefinition(name = "userName", description = "User name/account name associated with this subscriber", baseType = "USERNAME", aspects = {"friendlyName:Associated User Name"}, ordinal = 8)
                        }
                        )), 
		@BrilabexConfigurationTableDefinition(name = FederationSubsystem.SERVER_IDENTIFICATION, description = "Server identification", isMultiRow = false,
		        dataShape= @BrilabexDataShapeDefinition(
		                fields = { 
		                        @BrilabexFieldDefinition(name = "name", description = "My server name", baseType = "STRING", aspects = {"friendlyName:My Server Name"}, ordinal = 0),
		                        @BrilabexFieldDefinition(name = "description", description = "My server description", baseType = "STRING", aspects = {"friendlyName:My Server Description"},  ordinal = 1
		                    )
                        }
                        )),
                @BrilabexConfigurationTableDefinition(name = FederationSubsystem.SERVER_SETTINGS, description = "Server settings", isMultiRow = false,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = { 
                                        @BrilabexFieldDefinition(name = FederationSubsystem.UPDATE_INTERVAL, description = "Flush/send interval for property and event updates (milliseconds)", baseType = "INTEGER", aspects = {"friendlyName:Update Interval", "defaultValue:100"},  ordinal = 0
                                    )
                                }
                                ))
	})	
public class FederationSubsystem extends Subsystem {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(FederationSubsystem.class);
	
	public static final String SUBSYSTEM_NAME = "FederationSubsystem";
	// Minimum and maximum worker thread counts given to every subscriber's ClientConfigurator,
	// whatever the subscriber row says.
	public static final int FEDERATION_CLIENT_DEFAULT_MIN_THREAD_COUNT = 16;
	public static final int FEDERATION_CLIENT_DEFAULT_MAX_THREAD_COUNT = 32;
	// Names of the three configuration tables declared in the class annotation;
	// initializeSubsystem reads values back by these exact keys.
	public static final String FEDERATION_SUBSCRIBERS = "Subscribers";
	public static final String SERVER_IDENTIFICATION = "ServerIdentification";
	public static final String SERVER_SETTINGS = "ServerSettings";
	public static final String UPDATE_INTERVAL = "updateInterval";

	// Metric names reported by getSubsystemPerformanceMetrics alongside UPDATE_INTERVAL.
	private static final String CLIENT_COUNT = "clientCount";
	private static final String PUBLISHED_COUNT = "publishedCount";
	
	// One client per row of the Subscribers table, keyed by the row's name column; if two rows
	// share a name, the later row's client replaces the earlier one in the map.
	protected HashMap<String, FederationClient> _clients = new HashMap<String, FederationClient>();
	
	// Outbound queues keyed by subscriber name and then by bound thing name; the notify methods
	// fill them and the send methods drain them.
	protected PendingPropertyUpdatesBySubscriber _pendingPropertyUpdates = new PendingPropertyUpdatesBySubscriber();
	protected PendingEventsBySubscriber _pendingEvents = new PendingEventsBySubscriber();
	// Two inverse maps kept in step: thing name to bound name, and bound name back to thing name.
	// Every method that adds or removes a published thing updates both.
	protected HashMap<String,String>_publishedThingsByThingName = new HashMap<String,String>();
	protected HashMap<String,String> _publishedThingsByBoundName = new HashMap<String,String>();
	// Data shapes for the bulk update tables, looked up on first use by the getRemote...DataShape
	// methods and then reused.
	protected DataShapeDefinition _propertyUpdateShape = null;
	protected DataShapeDefinition _eventUpdateShape = null;
	protected String _serverName = "";
	protected String _serverDescription = "";
	
	// Subsystem-wide record of which subscribers follow which properties and events, keyed by
	// bound thing name; each FederationClient also keeps its own record.
	protected ThingPropertySubscriptionMap _thingPropertySubscriptions = new ThingPropertySubscriptionMap();
	protected ThingEventSubscriptionMap _thingEventSubscriptions = new ThingEventSubscriptionMap();
	public static final Long DEFAULT_TIMER_RATE = 100L;
	public Timer _timer;
	// Flush period of the update timer in milliseconds. It is overwritten from ServerSettings in
	// initializeSubsystem and only read when startTimer schedules the task, so a change needs the
	// timer restarted.
	public long _updateInterval = this.DEFAULT_TIMER_RATE;
	
	// Set by the constructor, so it refers to whichever instance was constructed last.
	public static FederationSubsystem _currentInstance;

	public static FederationSubsystem getSubsystemInstance() 
	{
		return _currentInstance;		
	}
	
	public FederationSubsystem() 
	{
		super();
		_currentInstance = this;
	}
	
	// For each subscriber row, builds a connection configuration and a FederationClient, and reads
	// this server's identity and update interval. If a row throws while its client is being built,
	// it is logged and skipped, so the remaining subscribers are still created.
	@Override
	public void initializeSubsystem() throws Exception {
		_serverName = (String)this.getConfigurationData().getValue(SERVER_IDENTIFICATION, "name");
		_serverDescription = (String)this.getConfigurationData().getValue(SERVER_IDENTIFICATION, "description");
		
		// Falls back to DEFAULT_TIMER_RATE (100 ms) when the setting is absent; the Number cast
		// accepts any numeric type the table returns.
		_updateInterval = ((Number)getConfigurationData().getValueWithDefault(SERVER_SETTINGS, UPDATE_INTERVAL, this.DEFAULT_TIMER_RATE)).longValue();
		
		ConfigurationTable subscribers = this.getConfigurationData().getConfigurationTable(FEDERATION_SUBSCRIBERS);
		for(ValueCollection subscriberInfo : subscribers.getRows()) {
			String name = subscriberInfo.getStringValue("name");
			String description = subscriberInfo.getStringValue("description");
			String uri = subscriberInfo.getStringValue("uri");
			String applicationKey = subscriberInfo.getStringValue("applicationKey");
			Integer pipeCount = (Integer)subscriberInfo.getValue("pipeCount");
			Integer reconnectInterval = (Integer)subscriberInfo.getValue("reconnectInterval");
			Boolean isEnabled = (Boolean)subscriberInfo.getValue("enabled");
			String userName = subscriberInfo.getStringValue("userName");
			
			try {
				ClientConfigurator config = new ClientConfigurator();
				config.setUri(uri);
				// The subscriber's application key is sent as the appKey security claim on this
				// connection.
				config.getSecurityClaims().addClaim("appKey", applicationKey);
				config.setPipeCount(pipeCount);
				// The connection is named after this server, not after the subscriber, so the
				// remote side sees which server is publishing.
				config.setName(this.getServerName());
				config.setAsBrilabexServerType();
				config.setReconnectInterval(reconnectInterval);
				config.setMinThreads(FEDERATION_CLIENT_DEFAULT_MIN_THREAD_COUNT);
				config.setMaxThreads(FEDERATION_CLIENT_DEFAULT_MAX_THREAD_COUNT);
				
				// The enabled flag is stored on the client rather than used to skip the row, so
				// disabled subscribers still appear in the client map and in status queries.
				_clients.put(name, new FederationClient(name, description, userName, this, config, isEnabled));
			}
			catch(Exception eCreate) {
				_logger.error("Unable To Initialize Connection To [" + name + "] at [" + uri + "] : " + eCreate.getMessage());
			}
		}
	}

	// Returns three metric rows: the configured client count, the count of currently published
	// things from the thing-name map, and the update interval.
	@Override
	protected InfoTable getSubsystemPerformanceMetrics() throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("BrilabexMetric");
		it.addRow(BrilabexMetric.create(CLIENT_COUNT, "Number of configured clients",_clients.size()));
		it.addRow(BrilabexMetric.create(PUBLISHED_COUNT, "Number of published things",_publishedThingsByThingName.size()));
		it.addRow(BrilabexMetric.create(UPDATE_INTERVAL, "Update interval",_updateInterval));

		return it;
	}
	
	public String getServerName() {
		return _serverName;
	}

	public String getServerDescription() {
		return _serverDescription;
	}
	
	public FederationClient getClient(String subscriberName) {
		return _clients.get(subscriberName);
	}
	
	public HashMap<String, FederationClient> getClients() {
		return _clients;
	}
	
	// Rebuilds both bound-name maps from every thing the ThingManager holds, keeping only those
	// that are enabled and published. It must run after initializeSubsystem, because
	// createIdentifier embeds the server name.
	public void initializePublishedThings() throws Exception {
		// New maps are assigned instead of clearing the old ones, so a caller still holding the
		// old maps keeps its previous contents.
		_publishedThingsByThingName = new HashMap<String,String>();
		_publishedThingsByBoundName = new HashMap<String,String>();
		
		for(RootEntity entity : ThingManager.getInstance().getEntityCollection().values()) {
			// Assumes every entity in the thing collection is a Thing; any other type would throw
			// ClassCastException here.
			Thing thing = (Thing)entity;
			if(thing.isEnabled() && thing.isPublished()) {
				String boundName = createIdentifier(entity.getName());
				
				_publishedThingsByBoundName.put(boundName, entity.getName());
				_publishedThingsByThingName.put(entity.getName(), boundName);
			}			
		}
	}
	
	public PendingPropertyUpdatesBySubscriber getPendingUpdates()
	{
		return _pendingPropertyUpdates;
	}

	public PendingEventsBySubscriber getPendingEvents()
	{
		return _pendingEvents;
	}
	
	// Removes a thing from federation: it clears the thing's subscriptions, drops it from both
	// bound-name maps, and unbinds it on each subscriber whose security context can see it. The
	// bound name is recomputed from the thing name, so it matches the name used when the thing was
	// bound.
	public void notifyThingDeleted(Thing entity) throws Exception {
		//Thing was potentially deleted so handle it
		String boundName = createIdentifier(entity.getName());
		
		//Cleanup subscriptions
		try {
			// Errors while clearing subscriptions are ignored so that unbinding still runs.
			removeAllEventSubscriptionsForThing(boundName);
			removeAllPropertySubscriptionsForThing(boundName);
		} catch(Exception eRemove) {}
		
		//Do an unbind on every subscriber that can see the thing
		try {
			// Only a thing already in the bound-name map is unbound; deleting a thing that was
			// never published only clears its subscriptions.
			if(isBound(boundName))
			{
				_publishedThingsByBoundName.remove(boundName);
				_publishedThingsByThingName.remove(entity.getName());
				for(String subscriberName : _clients.keySet()) {
					FederationClient client = getClient(subscriberName);
					try {
						// Visibility is checked per subscriber, so a thing is unbound only where
						// it was bound. A failure for one subscriber is logged and the loop
						// continues with the next.
						if(entity.isVisible(client.getSecurityContext()))
							client.unbindThing(boundName);
					}
					catch(Exception eUnbind) {
						_logger.warn("Unable to unbind [" + entity.getName() + "] on [" + subscriberName + "] : " + eUnbind.getMessage()); 
					}
				}
			}
		}
		catch(Exception eAdd) {
			_logger.warn("Unable to add [" + entity.getName() + "] " + eAdd.getMessage());
		}
	}

	public boolean isBound(String boundName) {
		return _publishedThingsByBoundName.containsKey(boundName);
	}
	
	// Reconciles a changed thing with federation. A bound thing that is now disabled or
	// unpublished goes through the delete path. A thing that is enabled and published is
	// registered in both maps and bound on every subscriber that can see it.
	public void notifyThingUpdated(Thing entity) throws Exception {
		if(isBound(createIdentifier(entity.getName()))) {
			// Example: a bound thing "Pump1" whose published flag is cleared is unbound everywhere
			// here, and the second block below then skips it because it is no longer published.
			if(!entity.isEnabled() || !entity.isPublished()) {
				//The thing state changed so we need to "delete" it
				notifyThingDeleted(entity);
			}
		}
		
		// This runs for things already bound as well as new ones, so each update of a published
		// thing repeats the bind call on every subscriber that can see it.
		if(entity.isEnabled() && entity.isPublished()) {
			//Published thing so bind it
			String boundName = createIdentifier(entity.getName());
			try {
				_publishedThingsByBoundName.put(boundName, entity.getName());
				_publishedThingsByThingName.put(entity.getName(), boundName);
				// Binding is attempted for every configured client, and a bind failure on one
				// subscriber does not stop the others.
				for(String subscriberName : _clients.keySet()) {
					FederationClient client = getClient(subscriberName);
					try {
						if(entity.isVisible(client.getSecurityContext()))
							client.bindThing(boundName);
					}
					catch(Exception eUnbind) {
						_logger.warn("Unable to bind [" + entity.getName() + "] on [" + subscriberName + "] : " + eUnbind.getMessage()); 
					}
				}
			}
			catch(Exception eAdd) {
				_logger.warn("Unable to add [" + entity.getName() + "] " + eAdd.getMessage());
			}
		}
	}
	
	// Queues a changed property value for every subscriber following that property, keyed by the
	// thing's bound name. Nothing is sent here; the timer task sends it on a later tick.
	public void notifyPropertyChanged(String thingName, String propertyName, VTQ value) {
		String boundName = _publishedThingsByThingName.get(thingName);
		// The lookup uses the bound name, because subscriptions are recorded under bound names,
		// not local thing names.
		HashSet<String> subscribers = getPropertySubscribers(boundName, propertyName);
		if(CollectionUtilities.isNonEmpty(subscribers)) {
			// A single PropertyValue is built and the same object is queued for every subscriber.
			PropertyValue propertyValue = new PropertyValue(propertyName, value);
			for(String subscriberName : subscribers) {
				_pendingPropertyUpdates.queuePropertyUpdate(subscriberName, boundName, propertyValue);
			}
		}
	}

	// Queues an event for each subscriber of that event on its source thing, using the same
	// bound-name lookup as notifyPropertyChanged.
	public void notifyEvent(BrilabexEvent event) {
		String thingName = event.getSource();
		String boundName = _publishedThingsByThingName.get(thingName);
		HashSet<String> subscribers = getEventSubscribers(boundName, event.getEventName());
		if(CollectionUtilities.isNonEmpty(subscribers)) {
			for(String subscriberName : subscribers) {
				_pendingEvents.addEvent(subscriberName, boundName, event);
			}
		}
	}
	
	/**
	 * Starts the timer that periodically flushes pending updates
	 */
	protected void startTimer() {
		// The debug guard avoids building the log string when debug logging is off.
		if(_logger.isDebugEnabled()) {
			_logger.debug("Starting update timer in federated server subsystem " + getName());
		}

		// Any existing timer is cancelled first, so calling startTimer twice does not leave two
		// timers flushing the same queues.
		stopTimer();
        DateTime dt = new DateTime();
        // The timer runs on a daemon thread, so it does not keep the JVM alive on its own.
        _timer = new Timer(true);
        // The initial delay is the current second of the minute read as milliseconds, so the first
        // run comes 0 to 59 ms after this call. It then repeats every _updateInterval milliseconds
        // at a fixed rate.
        _timer.scheduleAtFixedRate(new UpdateTimerHandler(), dt.getSecondOfMinute(), this._updateInterval);
	}
	
	/**
	 * Stops the update timer
	 */
	protected void stopTimer() {
		if(_logger.isDebugEnabled()) {
			_logger.debug("Stopping update timer in federated server subsystem" + getName());
		}

		// Timer.cancel lets a task that is already running finish but stops any further runs; the
		// field is then cleared so startTimer can create a new one.
		if (_timer != null) {
			_timer.cancel();
			if(_logger.isDebugEnabled()) {
				_logger.debug("Stopped update timer in federated server subsystem " + getName());
			}
			_timer = null;
		}
	}
	
	/**
	 * A TimerTask run every update interval that sends pending property updates and events to subscribers
	 */
	class UpdateTimerHandler extends TimerTask {     
	    /**
	     * Each tick sends pending property updates, then pending events, each inside its own try
	     * block. A failure in one send does not skip the other, and no exception escapes run,
	     * which would otherwise end the Timer's thread and stop all later ticks.
	     */
	    @Override
	    public void run()
	    {
	    	try {
				// A fixed 60000 ms timeout is passed to both sends on every tick.
				sendBulkPropertyUpdates(60000);
			}
	    	catch(Exception e)
	        {
	            _logger.error("Unable to Send Bulk Property Updates " + this.toString() +   " " + getName() +" : " + e.getMessage());
	            LogUtilities.logInstanceExceptionDetails(getName(), FederationSubsystem.class, e);
	        }
	    	finally {
	    		
	    	}
	    	
	    	try {
	    		sendBulkEventNotifications(60000);
	    	}
	    	catch(Exception e)
	        {
	            _logger.error("Unable to Send Bulk Event Updates " + this.toString() +   " " + getName() +" : " + e.getMessage());
	            LogUtilities.logInstanceExceptionDetails(getName(), FederationSubsystem.class, e);
	        }
	    	finally {
	    		
	    	}
	    }
	}
	
	// Sends pending property updates one thing at a time, calling UpdateSubscribedPropertyValues
	// on the remote thing with that thing's drained updates. Subscribers that have no client or
	// are not connected are skipped, and their queues stay as they are until a later call.
	public void sendPropertyUpdates(int timeout) throws Exception {
		for(String subscriberName : _pendingPropertyUpdates.keySet()) {
			FederationClient client = getClient(subscriberName);
			if(client != null && client.isConnected()) {
				PendingPropertyUpdatesByThing pendingUpdates = _pendingPropertyUpdates.getUpdatesForSubscriber(subscriberName);
				if(pendingUpdates != null) {
					for(String thingName : pendingUpdates.keySet()) {
						if(CollectionUtilities.isNonEmpty(pendingUpdates.getPendingUpdates(thingName))) {
							// Draining empties the queue for this thing, so if the call below
							// fails, the drained values must be put back or they are lost.
							PendingPropertyUpdatesByProperty updates = pendingUpdates.drainPendingUpdates(thingName);
							ValueCollection parameters = new ValueCollection();
							parameters.put("values", new InfoTablePrimitive(updates.toInfoTable()));
													
							try {
								// The remote call targets the thing by its bound name, e.g.
								// "*Pump1@SiteA".
								client.invokeService(RelationshipTypes.BrilabexEntityTypes.Things, thingName, "UpdateSubscribedPropertyValues", parameters, timeout);
							}
							catch(Exception eUpdate) {
								// On failure, each property's drained list is put back in the
								// queue that still exists for that thing and property.
								for(String propertyKey : updates.keySet()) {
									PropertyValueList propertyUpdates = updates.get(propertyKey);
									pendingUpdates.getPendingUpdates(thingName).get(propertyKey).replaceInQueue(propertyUpdates);
								}
								_logger.error("Unable To Send Property Updates: " + eUpdate.getMessage());
							}
						}
					}
				}					
			}
		}
	}

	// Sends pending events one thing at a time to each connected subscriber through the remote
	// thing's ProcessRemoteEvents service. Unlike sendPropertyUpdates, it drains before checking
	// whether anything is there.
	public void sendEventNotifications(int timeout) throws Exception {
		for(String subscriberName : _pendingEvents.keySet()) {
			FederationClient client = getClient(subscriberName);
			if(client != null && client.isConnected()) {
				PendingEventsByThing pendingEvents = _pendingEvents.getEventsForSubscriber(subscriberName);
				if(pendingEvents != null) {
					for(String thingName : pendingEvents.keySet()) {
						// Draining takes the events out of the queue; an empty result produces no
						// call.
						PendingEvents events = pendingEvents.drainPendingEvents(thingName);
						if(CollectionUtilities.isNonEmpty(events)) {
							ValueCollection parameters = new ValueCollection();
							parameters.put("values", new InfoTablePrimitive(events.toInfoTable()));
													
							try {
								client.invokeService(RelationshipTypes.BrilabexEntityTypes.Things, thingName, "ProcessRemoteEvents", parameters, timeout);
							}
							catch(Exception eUpdate) {
								// On failure the drained events go back into this thing's pending
								// events so a later send can retry them.
								pendingEvents.getPendingEvents(thingName).replaceEvents(events);
								_logger.error("Unable To Send Events: " + eUpdate.getMessage());
							}
						}
					}
				}					
			}
		}
	}
	
	// Looks up the RemotePropertyUpdates data shape on first call and caches it in the field for
	// later calls.
	public DataShapeDefinition getRemotePropertyUpdateDataShape() {
		if(_propertyUpdateShape == null) {
			_propertyUpdateShape = DataShapeManager.getInstance().getEntityDirect("RemotePropertyUpdates").getDataShape();
		}
		return _propertyUpdateShape;
	}

	// Same lazy lookup and caching as the property shape, for RemoteEventUpdates.
	public DataShapeDefinition getRemoteEventUpdateDataShape() {
		if(_eventUpdateShape == null) {
			_eventUpdateShape = DataShapeManager.getInstance().getEntityDirect("RemoteEventUpdates").getDataShape();
		}
		return _eventUpdateShape;
	}
	
	// Sends one bulk call per connected subscriber, holding every thing with pending property
	// updates. Each row of the table is a bound thing name and an inner table of its drained
	// updates, and the call goes to ProcessRemotePropertyUpdates on the remote subsystem of the
	// same name. Exceptions for one subscriber are logged so the loop continues with the rest.
	public void sendBulkPropertyUpdates(int timeout) throws Exception {
		for(String subscriberName : _pendingPropertyUpdates.keySet()) {
			FederationClient client = getClient(subscriberName);
			if(client != null && client.isConnected()) {
				try {
					// The outer table uses the cached RemotePropertyUpdates shape, which has name
					// and values columns, matching what ProcessRemotePropertyUpdates reads on the
					// receiving side.
					InfoTable itUpdates = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getRemotePropertyUpdateDataShape());
					PendingPropertyUpdatesByThing pendingUpdates = _pendingPropertyUpdates.getUpdatesForSubscriber(subscriberName);
					// Keeps a record of every drained batch per thing so that all of them can be
					// requeued if the single remote call fails.
					PendingPropertyUpdatesByThing updatesByThing = new PendingPropertyUpdatesByThing();
					
					if(pendingUpdates != null) {
						for(String thingName : pendingUpdates.keySet()) {
							// Things with nothing pending are left out, so a tick with no changes
							// adds no rows and makes no remote call.
							if(pendingUpdates.hasPendingPropertyUpdates(thingName)) {
								PendingPropertyUpdatesByProperty updates = pendingUpdates.drainPendingUpdates(thingName);
								updatesByThing.put(thingName, updates);
								ValueCollection values = new ValueCollection();
								values.put("name", new StringPrimitive(thingName));
								values.put("values", new InfoTablePrimitive(updates.toInfoTable()));
								itUpdates.addRow(values);
							}
						}
					
						// Example: if Pump1 and Valve2 both have pending changes for one
						// subscriber, the table has two rows and the subscriber receives one call
						// instead of two.
						if(itUpdates.getRowCount() > 0) {
							ValueCollection parameters = new ValueCollection();
							parameters.put("updates", new InfoTablePrimitive(itUpdates));
													
							try {
								// The target is the subsystem named like this one, so the remote
								// server must run this same subsystem to receive the call.
								client.invokeService(RelationshipTypes.BrilabexEntityTypes.Subsystems, this.getName(), "ProcessRemotePropertyUpdates", parameters, timeout);
							}
							catch(Exception eUpdate) {
								// A failed call requeues every drained batch, thing by thing and
								// property by property, into the subscriber's live queues.
								for(String thingName : updatesByThing.keySet())
								{
									PendingPropertyUpdatesByProperty thingUpdates = updatesByThing.get(thingName);
									for(String propertyKey : thingUpdates.keySet()) {
										PropertyValueList propertyUpdates = thingUpdates.get(propertyKey);
										pendingUpdates.getPendingUpdates(thingName).get(propertyKey).replaceInQueue(propertyUpdates);
									}
								}
								_logger.error("Unable To Send Federated Property Updates To " + client.getSubscriberName() + " : " + eUpdate.getMessage());
							}
						}
					}
				}
				catch(Exception ex) {
					// Covers errors outside the remote call, such as building the table; any
					// updates already drained before such an error are not requeued here.
					_logger.error("Unable To Send Federated Property Updates To " + client.getSubscriberName() + " : " + ex.getMessage());
				}
			}
		}
	}

	// Event counterpart of sendBulkPropertyUpdates: one table per connected subscriber, with a row
	// of drained events per bound thing name, sent to the remote subsystem's ProcessRemoteEvents.
	// All drained events are requeued if that call fails.
	public void sendBulkEventNotifications(int timeout) throws Exception {
		for(String subscriberName : _pendingEvents.keySet()) {
			FederationClient client = getClient(subscriberName);
			if(client != null && client.isConnected()) {
				try {
					InfoTable itUpdates = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getRemoteEventUpdateDataShape());
					PendingEventsByThing pendingEvents = _pendingEvents.getEventsForSubscriber(subscriberName);
					if(pendingEvents != null) {
						// Records each thing's drained events so the catch block can return them
						// to the live queues.
						PendingEventsByThing updatesByThing = new PendingEventsByThing();
						
						for(String thingName : pendingEvents.keySet()) {
							if(pendingEvents.hasPendingEvents(thingName)) {
								PendingEvents events = pendingEvents.drainPendingEvents(thingName);
								updatesByThing.put(thingName, events);
								ValueCollection values = new ValueCollection();
								values.put("name", new StringPrimitive(thingName));
								values.put("values", new InfoTablePrimitive(events.toInfoTable()));
								itUpdates.addRow(values);
							}
						}
					
						if(itUpdates.getRowCount() > 0) {
							ValueCollection parameters = new ValueCollection();
							parameters.put("updates", new InfoTablePrimitive(itUpdates));
													
							try {
								// The remote subsystem's ProcessRemoteEvents takes an updates
								// table in the same name and values row layout.
								client.invokeService(RelationshipTypes.BrilabexEntityTypes.Subsystems, this.getName(), "ProcessRemoteEvents", parameters, timeout);
							}
							catch(Exception eUpdate) {
								for(String thingName : updatesByThing.keySet())
								{
									PendingEvents eventUpdates = updatesByThing.get(thingName);
									// Puts each thing's drained events back so a later tick can
									// retry them.
									pendingEvents.getPendingEvents(thingName).replaceEvents(eventUpdates);
								}
								_logger.error("Unable To Send Federated Property Updates To " + client.getSubscriberName() + " : " + eUpdate.getMessage());
							}
						}
					}
				}
				catch(Exception ex) {
					_logger.error("Unable To Send Federated Property Updates To " + client.getSubscriberName() + " : " + ex.getMessage());
				}
			}
		}
	}

	// Receiving end of sendBulkPropertyUpdates from another server. Each row names a local thing
	// by the sender's bound name and carries its values table. Only rows naming a RemoteThing are
	// applied; other names, and things that are missing, are skipped without error.
	@BrilabexServiceDefinition(name = "ProcessRemotePropertyUpdates", description = "Write property values", isPrivate = true, category = "Updates")
	public void ProcessRemotePropertyUpdates(
			@BrilabexServiceParameter(name = "updates", description = "Collection of properties to be updated", baseType = "INFOTABLE", aspects = {"dataShape:RemotePropertyUpdates"}) InfoTable updates
			) throws Exception {
		
		// A null table is treated as nothing to do.
		if(updates == null) {
			return;
		}
	
		for(ValueCollection row : updates.getRows()) {
			String thingName = row.getStringValue("name");
			// The thing is looked up under the bound name sent by the publisher, so a local
			// RemoteThing must exist under that exact name, e.g. "*Pump1@SiteA".
			Thing thing = ThingManager.getInstance().getEntityDirect(thingName);
			if(thing instanceof RemoteThing) {
				InfoTable values = (InfoTable)row.get("values").getValue();
				((RemoteThing)thing).UpdatePropertyValues(values);
			}
		}
	}
	
	// Receiving end of sendBulkEventNotifications. Rows are handled like property updates: each
	// RemoteThing named in a row is given its events table to process, and other rows are skipped.
	@BrilabexServiceDefinition(name = "ProcessRemoteEvents", description = "Process remote events", isPrivate = true, category = "Update")
	public void ProcessRemoteEvents(
			@BrilabexServiceParameter(name = "updates", description = "Collection of events to be dispatched", baseType = "INFOTABLE", aspects = {"dataShape:RemoteEventUpdates"}) InfoTable updates
			) throws Exception {
		
		if(updates == null) {
			return;
		}
	
		for(ValueCollection row : updates.getRows()) {
			String thingName = row.getStringValue("name");
			Thing thing = ThingManager.getInstance().getEntityDirect(thingName);
			if(thing instanceof RemoteThing) {
				InfoTable values = (InfoTable)row.get("values").getValue();
				((RemoteThing)thing).ProcessRemoteEvents(values);
			}
		}
	}
	
	// Lists the things one subscriber currently follows through property or event subscriptions.
	// Bound names are mapped back to local things, and the list is cut to maxItems. An unknown
	// subscriber name fails with a not-found request error.
	@BrilabexServiceDefinition(name = "GetActiveSubscriptions", description = "Get a list of subscribed things for a specific subscriber", category = "Monitoring")
	@BrilabexServiceResult(name = "result", description = "List of subscribed things", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"})
	public InfoTable GetActiveSubscriptions(
			@BrilabexServiceParameter(name = "subscriberName", description = "Subscriber name", baseType = "STRING") String subscriberName,
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems
			) throws Exception {
		
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		
		FederationClient client = getClient(subscriberName);
		if(client == null) {
			throw new InvalidRequestException("Subscriber [" + subscriberName + "] not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// A HashSet merges property and event subscriptions, so a thing followed both ways appears
		// once.
		HashSet<String> boundNames = new HashSet<String>();
		boundNames.addAll(client.getPropertySubscriptions().keySet());
		boundNames.addAll(client.getEventSubscriptions().keySet());

		ThingManager thingManager = ThingManager.getInstance();
		// A null maxItems means 500; other values are truncated by intValue, e.g. 12.7 gives 12.
		int nMaxItems = 500;
		if(maxItems != null) {
			nMaxItems = maxItems.intValue();
		}
		
		for(String boundName : boundNames) {
			String thingName = _publishedThingsByBoundName.get(boundName);
			// Bound names with no entry in the published map, or whose thing no longer exists, are
			// not listed.
			Thing thing = thingManager.getEntity(thingName);
			if(thing != null) {
				it.addRow(thing.toValueCollection());
			}
		}
		
		// The limit is applied after every row has been built, so the table is trimmed at the end.
		it.topN(nMaxItems);
		
		return it;
	}

	// Lists the things bound on one subscriber, which were chosen by visibility to its security
	// context. Each row holds only the thing's name and description.
	@BrilabexServiceDefinition(name = "GetPublishedThings", description = "Get a list of things published to a specific subscriber (based on visibility permissions)", category = "Monitoring")
	@BrilabexServiceResult(name = "result", description = "List of published things", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"})
	public InfoTable GetPublishedThings(
			@BrilabexServiceParameter(name = "subscriberName", description = "Subscriber name", baseType = "STRING") String subscriberName,
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems
			) throws Exception {

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		
		FederationClient client = getClient(subscriberName);
		if(client == null) {
			throw new InvalidRequestException("Subscriber [" + subscriberName + "] not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		HashSet<String> boundNames = new HashSet<String>();
		// The client's bound-thing set is copied into a new set before the loop.
		boundNames.addAll(client.getBoundThings());

		ThingManager thingManager = ThingManager.getInstance();
		int nMaxItems = 500;
		if(maxItems != null) {
			nMaxItems = maxItems.intValue();
		}
		
		for(String boundName : boundNames) {
			String thingName = _publishedThingsByBoundName.get(boundName);
			Thing thing = thingManager.getEntity(thingName);
			if(thing != null) {
				ValueCollection values = new ValueCollection();
				values.put("name", new StringPrimitive(thing.getName()));
				values.put("description", new StringPrimitive(thing.getDescription()));
				it.addRow(values);
			}
		}
		
		it.topN(nMaxItems);
		
		return it;
	}

	// Lists every thing currently in the published map, regardless of subscriber, as full entity
	// rows cut to maxItems.
	@BrilabexServiceDefinition(name = "GetAllPublishedThings", description = "Get a list of all published things", category = "Monitoring")
	@BrilabexServiceResult(name = "result", description = "List of all published things", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"})
	public InfoTable GetAllPublishedThings(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems
			) throws Exception {
		
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		
		HashSet<String> things = new HashSet<String>();
		// Iterates over a copy of the map keys.
		things.addAll(_publishedThingsByThingName.keySet());
		
		ThingManager thingManager = ThingManager.getInstance();
		int nMaxItems = 500;
		if(maxItems != null) {
			nMaxItems = maxItems.intValue();
		}
		
		for(String thingName : things) {
			Thing thing = thingManager.getEntity(thingName);
			if(thing != null) {
				it.addRow(thing.toValueCollection());
			}
		}
		
		it.topN(nMaxItems);
		
		return it;
	}

	// Like GetActiveSubscriptions but across all subscribers: it merges the subsystem-wide
	// property and event subscription maps rather than one client's.
	@BrilabexServiceDefinition(name = "GetAllActiveSubscriptions", description = "Get a list of subscribed things for a specific subscriber", category = "Monitoring")
	@BrilabexServiceResult(name = "result", description = "List of subscribed things", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"})
	public InfoTable GetAllActiveSubscriptions(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems
			) throws Exception {
			
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
			
			HashSet<String> boundNames = new HashSet<String>();
			boundNames.addAll(getPropertySubscriptions().keySet());
			boundNames.addAll(getEventSubscriptions().keySet());
	
			ThingManager thingManager = ThingManager.getInstance();
			int nMaxItems = 500;
			if(maxItems != null) {
				nMaxItems = maxItems.intValue();
			}
			
			for(String boundName : boundNames) {
				String thingName = _publishedThingsByBoundName.get(boundName);
				Thing thing = thingManager.getEntity(thingName);
				if(thing != null) {
					it.addRow(thing.toValueCollection());
				}
			}
			
			it.topN(nMaxItems);
			
			return it;
		}
		
	
	// Searches the published things, optionally keeping only those that implement a given thing
	// shape. It builds name and description rows, applies the query to them, and then cuts the
	// result to maxItems.
	@BrilabexServiceDefinition(name = "SearchPublishedThings", description = "Get a list of published things", category = "Monitoring")
	@BrilabexServiceResult(name = "result", description = "List of published things", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"})
	public InfoTable SearchPublishedThings(
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
			@BrilabexServiceParameter(name = "thingShape", description = "Filter only for devices that implement this shape", baseType = "THINGSHAPENAME") String thingShape,
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems
			) throws Exception {
		
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		
		ThingManager thingManager = ThingManager.getInstance();
		int nMaxItems = 500;
		if(maxItems != null) {
			nMaxItems = maxItems.intValue();
		}
		
		for(String thingName : _publishedThingsByThingName.keySet()) {
			Thing thing = thingManager.getEntity(thingName);
			if(thing != null) {
				// A null thingShape means no shape filter.
				if(thingShape == null || thing.implementsShape(thingShape)) {
					ValueCollection values = new ValueCollection();
					values.put("name", new StringPrimitive(thing.getName()));
					values.put("description", new StringPrimitive(thing.getDescription()));
					it.addRow(values);
				}
			}
		}
		
		// The query runs before topN, so maxItems limits the matching rows rather than the rows
		// searched.
		it = GenericQuery.query(it, query);
		it.topN(nMaxItems);
		
		return it;
	}

	
	// Returns one status row per configured subscriber, whether its client is enabled or not.
	@BrilabexServiceDefinition(name = "GetSubscriberStatus", description = "Get the subscriber status", category = "Monitoring")
	@BrilabexServiceResult(name = "result", description = "Current subscriber status", baseType = "INFOTABLE", aspects = {"dataShape:SubscriberStatus"})
	public InfoTable GetSubscriberStatus() throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("SubscriberStatus");
		
		for(FederationClient subscriber : getClients().values())
		{
			it.addRow(subscriber.toValueCollection());
		}
		
		return it;
	}
	
	@BrilabexServiceDefinition(name = "GetServerName", description = "Get this server's name", category = "Monitoring")
	@BrilabexServiceResult(name = "result", description = "Server name", baseType = "STRING")
	public String GetServerName() throws Exception {
		return getServerName();
	}
	
	// True if any subscriber follows any property or any event of the named thing, checked in the
	// subsystem-wide maps.
	public boolean hasSubscribers(String thingName) {
		return _thingPropertySubscriptions.isSubscribedToThing(thingName) || _thingEventSubscriptions.isSubscribedToThing(thingName);
	}
	
	public ThingPropertySubscriptionMap getPropertySubscriptions()
	{
		return _thingPropertySubscriptions;
	}
	
	public boolean hasPropertySubscribers(String thingName) {
		return _thingPropertySubscriptions.isSubscribedToThing(thingName);
	}
	
	public boolean isSubscribedToProperty(String thingName, String propertyName) {
		return _thingPropertySubscriptions.isSubscribedToProperty(thingName, propertyName);
	}
	
	// Records the subscription in the subsystem-wide map only, keyed by subscriber, thing and
	// property.
	public void addPropertySubscription(String subscriberName, String thingName, String propertyName, PropertySubscription propertySubscription) {
		_thingPropertySubscriptions.addSubscription(subscriberName, thingName, propertyName);
	}
	
	public HashSet<String> getPropertySubscribers(String thingName, String propertyName) {
		return _thingPropertySubscriptions.getSubscribers(thingName, propertyName);
	}
	
	public void removePropertySubscription(String subscriberName, String thingName, String propertyName) {
		_thingPropertySubscriptions.removeSubscription(subscriberName, thingName, propertyName);
	}
	
	// Clears the thing's property subscriptions in the subsystem-wide map and in each client's own
	// record, since both are kept separately.
	public void removeAllPropertySubscriptionsForThing(String thingName)
	{
		_thingPropertySubscriptions.removeAllForThing(thingName);
		for(String subscriberName : _clients.keySet())
		{
			getClient(subscriberName).removeAllPropertySubscriptionsForThing(thingName);;
		}
	}

	
	public ThingEventSubscriptionMap getEventSubscriptions()
	{
		return _thingEventSubscriptions;
	}
	
	public boolean hasEventSubscribers(String thingName) {
		return _thingEventSubscriptions.isSubscribedToThing(thingName);
	}
	
	public boolean isSubscribedToEvent(String thingName, String eventName) {
		return _thingEventSubscriptions.isSubscribedToEvent(thingName, eventName);
	}
	
	public void addEventSubscription(String subscriberName, String thingName, String eventName) {
		_thingEventSubscriptions.addSubscription(subscriberName, thingName, eventName);
	}
	
	public HashSet<String> getEventSubscribers(String thingName, String eventName) {
		return _thingEventSubscriptions.getSubscribers(thingName, eventName);
	}
	
	public void removeEventSubscription(String subscriberName, String thingName, String eventName) {
		_thingEventSubscriptions.removeSubscription(subscriberName, thingName, eventName);
	}
	
	// Event counterpart of removeAllPropertySubscriptionsForThing: it clears the subsystem-wide
	// map and each client's records.
	public void removeAllEventSubscriptionsForThing(String thingName) {
		_thingEventSubscriptions.removeAllForThing(thingName);
		for(String subscriberName : _clients.keySet())
		{
			getClient(subscriberName).removeAllEventSubscriptionsForThing(thingName);;
		}
	}
	
	/**
	 * 1) Initialize
	 * 2) Bind Local Things
	 * 3) Start Client
	 */
	@Override
	public void startSubsystem() throws Exception {
		// The bound-name maps have to be built before any client is bound, because the bind lists
		// below are taken from them.
		initializePublishedThings();
		
		for(String subscriberName : _clients.keySet()) {
			FederationClient client = getClient(subscriberName);
			// Disabled subscribers are neither bound nor started, though their clients stay in the
			// map.
			if(client.isEnabled())
			{
				SecurityContext securityContext = client.getSecurityContext();
				try {
					// Only published things visible to this subscriber's security context are
					// bound, and each is added under its bound name.
					ArrayList<String> thingsToBind = new ArrayList<String>();
					for(String thingName : _publishedThingsByThingName.keySet()) {
						Thing thing = ThingUtilities.findThingDirect(thingName);
						if(thing != null && thing.isVisible(securityContext)) {
							thingsToBind.add(_publishedThingsByThingName.get(thingName));
						}
					}
					
					// All visible things are bound before the client starts. If binding or
					// starting fails for one subscriber, it is logged and the loop continues.
					client.bindThings(thingsToBind);
					client.start();					
				}
				catch(Exception ex) {
					_logger.error("Unable To Connect To Federated Server [" + subscriberName +"] : " + ex.getMessage());
				}
			}
		}
	
		// The timer starts even if some or all clients failed to connect; ticks skip clients that
		// are not connected.
		startTimer();
	}

	// Shuts down each enabled client, logging any failure and going on to the next, then stops the
	// update timer.
	@Override
	public void stopSubsystem() throws Exception {
		for(String subscriberName : _clients.keySet()) {
			try {
				FederationClient client = getClient(subscriberName);
				if(client != null && client.isEnabled()) {
					getClient(subscriberName).shutdown();
				}
			}
			catch(Exception ex) {
				_logger.warn("Unable To Disconnect From Federated Server [" + subscriberName +"] : " + ex.getMessage());
			}
		}
		
		stopTimer();
	}

	// Builds the name a thing is published under, an asterisk, the thing name, "@" and this
	// server's name; e.g. thing "Pump1" on server "SiteA" becomes "*Pump1@SiteA". It depends on
	// _serverName, so calls made before initializeSubsystem use the empty initial name.
	public String createIdentifier(String thingName) {
		return '*' + thingName + "@" + _serverName;
	}
}
