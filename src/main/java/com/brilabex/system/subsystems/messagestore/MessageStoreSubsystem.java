/*
 * Keeps one message store per connected-thing name, holding that thing's queued property writes
 * and service invocations, and hands drained batches to a shared thread pool for delivery.
 * initializeSubsystem reads the pool sizes, queue capacity, idle thread life and per-store message
 * limit from the single-row settings table, then builds the dispatcher. startSubsystem and
 * stopSubsystem rebuild or shut down that dispatcher. createMessageStore registers a store under a
 * thing name with the current limit. queueConnectedThingUpdate empties that store into a
 * MessageStoreTask run on the dispatcher. The remaining services list, count, delete or clear
 * queued entries, and read or change the limit; SetMaxMessageCount also applies a new limit to
 * every existing store and saves it.
 */
package com.brilabex.system.subsystems.messagestore;

import ch.qos.logback.classic.Level;

import com.brilabex.common.utils.MonitoredThreadPoolExecutor;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.messagestore.messages.PropertyMessage;
import com.brilabex.system.subsystems.messagestore.messages.ServiceMessage;
import com.brilabex.system.subsystems.messagestore.store.MessageStore;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * The first four fields size the dispatcher in initializeDispatcher, and maxMessageCount sets the
 * limit given to each new MessageStore.
 */
@BrilabexConfigurationTableDefinitions(
		tables = {
				@BrilabexConfigurationTableDefinition(
						name = MessageStoreSubsystem.MESSAGE_STORE_SETTINGS, 
						description = "Message Store Settings", 
						isMultiRow = false,
						dataShape = 
					@BrilabexDataShapeDefinition( fields = {
						@BrilabexFieldDefinition(name="minimumThreadPoolSize", description="Minimum number of threads allocated to the message store processing thread pool", baseType="NUMBER", ordinal = 0, aspects = {"defaultValue:10", "friendlyName:Min threads allocated to message store processing pool"}),
						@BrilabexFieldDefinition(name="maximumThreadPoolSize", description="Maximum number of threads allocated to the message store processing thread pool", baseType="NUMBER", ordinal = 1, aspects = {"defaultValue:100", "friendlyName:Max threads allocated to message store processing pool"}),
						@BrilabexFieldDefinition(name="maximumQueueSize", description="Maximum number of entries to queue before adding an additional worker thread to the pool", baseType="NUMBER", ordinal = 2, aspects = {"defaultValue:1000", "friendlyName:Max Queue Entries Before Adding New Working Thread"}),
						@BrilabexFieldDefinition(name="maximumThreadLife", description="How long idle threads should remain in the pool in seconds", baseType="NUMBER", ordinal = 3, aspects = {"defaultValue:600000", "friendlyName:Idle Thread Timeout (sec)"}),
						@BrilabexFieldDefinition(name = "maxMessageCount", description = "Maximum number of messages to store.", ordinal = 4, baseType = "NUMBER", aspects = { "defaultValue:1000",
								"friendlyName:Max Message Count" })					
					})
				)
			}
	)

public class MessageStoreSubsystem extends Subsystem {

	public static final String SUBSYSTEM_NAME = "MessageStoreSubsystem";
	public static final String MESSAGE_STORE_SETTINGS = "MessageStoreSettings";

	// Milliseconds handed to each MessageStoreTask, which sleeps this long before sending its
	// batch.
	public static final int DEFAULT_MESSAGE_STORE_DELAY = 5000; //store and forward waits 5 seconds

	// These five fields copy the settings read in initializeSubsystem; only _maxMessageCount
	// changes afterwards, through SetMaxMessageCount.
	private int _minPoolSize;
	private int _maxPoolSize;
	private int _maxQueueSize;
	private int _maxThreadLife;
	private int _maxMessageCount;
	
	public class Settings {
		/**
		 * The settings-table field name used both when the limit is read at initialization and
		 * when SetMaxMessageCount writes it back.
		 */
		public static final String MaximumMessageCount = "maxMessageCount";
	}
	
	// Initialize the Message Processing Loggers
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MessageStoreSubsystem.class);

	// Message stores keyed by connected thing name
	private ConcurrentHashMap<String, MessageStore> _memoryStore = new ConcurrentHashMap<String, MessageStore>();

	// Each constructor overwrites it, so getSubsystemInstance() returns the last instance built,
	// or null before any.
	public static MessageStoreSubsystem _currentInstance;


	public MessageStoreSubsystem() {
		_currentInstance = this;
	}

	public static MessageStoreSubsystem getSubsystemInstance() {
		return _currentInstance;
	}

	// Returns the live map itself, so removals or additions made by a caller change the stores
	// this subsystem sees.
	public ConcurrentHashMap<String, MessageStore> getMessageStore() {
		return _memoryStore;
	}

	// The dispatcher is static and shared by every instance. Each initializeSubsystem() replaces
	// it, stopSubsystem() shuts down the current one, and startSubsystem() replaces a shut one.
	protected static MonitoredThreadPoolExecutor dispatcher = null;

	public static MonitoredThreadPoolExecutor getDispatcher() {
		return dispatcher;
	}

	// Must run after the five settings are read, because the pool and queue are sized from those
	// fields.
	protected void initializeDispatcher() {
		// The work queue is bounded at _maxQueueSize entries; LinkedBlockingQueue throws
		// IllegalArgumentException for a capacity of zero or less, so that setting must be
		// positive.
		BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(_maxQueueSize);
		dispatcher = new MonitoredThreadPoolExecutor("MessageStore", 
				_minPoolSize /* this really will become the core pool size */, _maxPoolSize,
				_maxThreadLife, TimeUnit.SECONDS, workQueue);
		// Core threads may also time out after _maxThreadLife idle seconds, so an unused pool can
		// shrink below _minPoolSize.
		dispatcher.allowCoreThreadTimeOut(true);
		_logger.info("Message Store Async task created [pool size: {}, thread idle timeout: {}]", _minPoolSize, _maxThreadLife);
	}

	@Override
	public void initializeSubsystem() throws Exception {
		// All five settings are read before initializeDispatcher() is called, since the dispatcher
		// is built from these fields.
		_minPoolSize = getIntegerConfigurationSetting(MESSAGE_STORE_SETTINGS, "minimumThreadPoolSize");
		_maxPoolSize = getIntegerConfigurationSetting(MESSAGE_STORE_SETTINGS, "maximumThreadPoolSize");
		_maxQueueSize = getIntegerConfigurationSetting(MESSAGE_STORE_SETTINGS, "maximumQueueSize");
		_maxThreadLife = getIntegerConfigurationSetting(MESSAGE_STORE_SETTINGS, "maximumThreadLife");
		_maxMessageCount = getIntegerConfigurationSetting(MESSAGE_STORE_SETTINGS, Settings.MaximumMessageCount);
		initializeDispatcher();
	}

	// Needs the dispatcher that initializeSubsystem creates; before initialization getDispatcher()
	// returns null.
	@Override
	public void startSubsystem() throws Exception {
		// A stop shuts the dispatcher down, so a start after it builds a new one.
		if (getDispatcher().isShutdown())
			initializeDispatcher();
	}

	@Override
	public void stopSubsystem() throws Exception {
		// shutdown() still runs tasks that are already queued but accepts no new ones. Until the
		// next start, queueConnectedThingUpdate() gets a rejection, which it logs after putting the
		// drained messages back.
		getDispatcher().shutdown();
	}

	// Raises the logger named for this object's class to INFO only for this block, so the settings
	// print even when that logger normally sits at WARN.
	public void logSubsystemSettings() {
		try {
			enableLogging();

			_logger.info("MessageStore Subsystem Settings");
			_logger.info("----------------------------------------");
			_logger.info("Thread Pool Minimum Size = {}", _minPoolSize);
			_logger.info("Thread Pool Maximum Size = {}", _maxPoolSize);
			_logger.info("Max Queue Size = {}", _maxQueueSize);
			_logger.info("Max Thread Life = {}", _maxThreadLife);
			_logger.info("Max Message Count = {}", _maxMessageCount);
			_logger.info("----------------------------------------");

		} catch (Exception x) {
			// A failure here only produces a warning, and the finally block still sets the level
			// to WARN whatever it was before.
			_logger.warn("A problem occurred while trying to log MessageStore subsystem settings, continuing: {} ",
					x.getMessage());
		} finally {
			disableLogging();
		}
	}

	// The new store takes the current _maxMessageCount. put replaces any store already held under
	// the same name, so that store's queued messages leave the map.
	public MessageStore createMessageStore(String thingName) {
		MessageStore store = new MessageStore(_maxMessageCount);
		this._memoryStore.put(thingName, store);
		return store;
	}

	@Override
	protected InfoTable getSubsystemPerformanceMetrics() throws Exception {
		// Both metrics methods read the static dispatcher, so they depend on initializeSubsystem
		// having run.
		return (getDispatcher().getBrilabexMetrics());
	}

	@Override
	protected void resetSubsystemPerformanceMetrics() {
		getDispatcher().resetBrilabexMetrics();
	}

	@BrilabexServiceDefinition(
			name = "GetAllMessageStoreEntries",
			description = "Returns all of the items waiting in the message store",
			category = "Queuing"
			)
	@BrilabexServiceResult(name = "result", description = "Message Store Entries", baseType = "INFOTABLE", aspects = {"dataShape:MessageStoreList"})
	public InfoTable GetAllMessageStoreEntries() throws Exception {
		// Walks every store in the map's iteration order. For each thing, its property writes are
		// added before its service invocations, and every row gets a ConnectedThing column holding
		// the thing name.
		ConcurrentHashMap<String, MessageStore> store = this.getMessageStore();
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("MessageStoreList");
		
		for (Map.Entry<String, MessageStore> storeEntry : store.entrySet()) {
			for (Map.Entry<String, PropertyMessage> propertyEntry : storeEntry.getValue().getPropertyWritesMap().entrySet()) {
				ValueCollection values = propertyEntry.getValue().toValueCollection();
				values.put("ConnectedThing", new StringPrimitive(storeEntry.getKey()));
				result.addRow(values);
			}
			for (ServiceMessage serviceMessage : storeEntry.getValue().getServiceInvocations()) {
				ValueCollection values = serviceMessage.toValueCollection();
				values.put("ConnectedThing", new StringPrimitive(storeEntry.getKey()));
				result.addRow(values);
			}
		}
		
		return result;
	}


	@BrilabexServiceDefinition(
			name = "GetMessageStoreEntries",
			description = "Returns all of the items waiting in the message store",
			category = "Queuing"
			)
	@BrilabexServiceResult(name = "result", description = "Message Store Entries", baseType = "INFOTABLE", aspects = {"dataShape:MessageStoreList"})
	public InfoTable GetMessageStoreEntries(
			@BrilabexServiceParameter(name = "thingName", description = "Name of the connected thing", baseType = "STRING") String thingName
			) throws Exception {
		// Unlike the other queue services, this one checks the thing in ThingManager. Because the
		// result is cast to RemoteThing, an entity of another type ends the call with a
		// ClassCastException.
		if (StringUtilities.isNullOrEmpty(thingName))
			throw new Exception("Parameter 'thingName' must be supplied");

		ThingManager manager = ThingManager.getInstance();
		RemoteThing ct = (RemoteThing) manager.getEntity(thingName);
		if (ct == null)
			throw new Exception("Connected thing [" + thingName + "] not found");

		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("MessageStoreList");
		MessageStore store = getMessageStore().get(thingName);
		// A thing that exists but has no store yet gives an empty table rather than an error.
		if (store == null)
			return result;
		for (Map.Entry<String, PropertyMessage> propertyEntry : store.getPropertyWritesMap().entrySet()) {
			ValueCollection values = propertyEntry.getValue().toValueCollection();
			values.put("ConnectedThing", new StringPrimitive(thingName));
			result.addRow(values);
		}
		
		for (ServiceMessage serviceMessage : store.getServiceInvocations()) {
			ValueCollection values = serviceMessage.toValueCollection();
			values.put("ConnectedThing", new StringPrimitive(thingName));
			result.addRow(values);
		}

		return result;

	}

	@BrilabexServiceDefinition(
			name = "DeletePropertyWrite",
			description = "Removes a queued property write from the message store",
			category = "Queuing"
			)
	public void DeletePropertyWrite(
			@BrilabexServiceParameter(name = "thingName", description = "Name of the connected thing", baseType = "STRING") String thingName,
			@BrilabexServiceParameter(name = "propertyName", description = "Name of the property to remove", baseType = "STRING") String propertyName
			) throws Exception {
		// The services from here on check only the store map, not ThingManager, so a real thing
		// with no store is reported as not found. The argument checks run before that lookup.
		ConcurrentHashMap<String, MessageStore> store = this.getMessageStore();
		if (StringUtilities.isNullOrEmpty(thingName))
			throw new Exception("Parameter 'thingName' must be supplied");
		if (StringUtilities.isNullOrEmpty(propertyName))
			throw new Exception("Parameter 'propertyName' must be supplied");
		if (!store.containsKey(thingName)) 
			throw new Exception("Connected thing [" + thingName + "] not found");
		store.get(thingName).removePropertyWrite(propertyName);
	}

	@BrilabexServiceDefinition(
			name = "ClearPropertyWrites",
			description = "Removes all queued property writes from the message store",
			category = "Queuing"
			)
	public void ClearPropertyWrites(
			@BrilabexServiceParameter(name = "thingName", description = "Name of the connected thing", baseType = "STRING") String thingName
			) throws Exception {
		ConcurrentHashMap<String, MessageStore> store = this.getMessageStore();
		if (StringUtilities.isNullOrEmpty(thingName))
			throw new Exception("Parameter 'thingName' must be supplied");
		if (!store.containsKey(thingName)) 
			throw new Exception("Connected thing [" + thingName + "] not found");
		store.get(thingName).clearPropertyWrites();
	}

	@BrilabexServiceDefinition(
			name = "DeleteServiceInvoke",
			description = "Removes a queued service invocation from the message store",
			category = "Queuing"
			)
	public void DeleteServiceInvoke(
			@BrilabexServiceParameter(name = "thingName", description = "Name of the connected thing", baseType = "STRING") String thingName,
			@BrilabexServiceParameter(name = "messageID", description = "ID of the service invocation to remove", baseType = "INTEGER") Integer messageID
			) throws Exception {
		ConcurrentHashMap<String, MessageStore> store = this.getMessageStore();
		if (StringUtilities.isNullOrEmpty(thingName))
			throw new Exception("Parameter 'thingName' must be supplied");
		// A missing messageID is rejected before the store lookup, so the caller sees the
		// parameter error first.
		if (messageID == null)
			throw new Exception("Parameter 'messageID' must be supplied");
		if (!store.containsKey(thingName)) 
			throw new Exception("Connected thing [" + thingName + "] not found");
		store.get(thingName).deleteServiceInvoke(messageID);
	}

	@BrilabexServiceDefinition(
			name = "ClearServiceInvocations",
			description = "Removes all queued service invocations from the message store",
			category = "Queuing"
			)
	public void ClearServiceInvocations(
			@BrilabexServiceParameter(name = "thingName", description = "Name of the connected thing", baseType = "STRING") String thingName
			) throws Exception {
		ConcurrentHashMap<String, MessageStore> store = this.getMessageStore();
		if (StringUtilities.isNullOrEmpty(thingName))
			throw new Exception("Parameter 'thingName' must be supplied");
		if (!store.containsKey(thingName)) 
			throw new Exception("Connected thing [" + thingName + "] not found");
		store.get(thingName).clearServiceInvocations();
	}
	
	@BrilabexServiceDefinition(
			name = "GetMessageCount",
			description = "Get the number of messages queued.",
			category = "Queuing"
			)
	@BrilabexServiceResult(
			name = "result",
			description = "Message Count",
			baseType = "NUMBER"
			)
	public int GetMessageCount( 
			@BrilabexServiceParameter(name = "thingName", description = "The name of the thing to query", baseType = "STRING") String thingName
			) throws Exception {
		ConcurrentHashMap<String, MessageStore> store = this.getMessageStore();
		
		if (StringUtilities.isNullOrEmpty(thingName))
			throw new Exception("Parameter 'thingName' must be supplied");
		if (!store.containsKey(thingName)) 
			throw new Exception("Connected thing [" + thingName + "] not found");
		
		// The count comes from the thing's own store; an unknown name has already thrown above
		// instead of returning zero.
		return store.get(thingName).getCurrentMessageCount();
	}
	
	@BrilabexServiceDefinition(
			name = "GetMaxMessageCount",
			description = "Get the maximum number of messages that can be queued per thing.",
			category = "Settings"
			)
	@BrilabexServiceResult(
			name = "result",
			description = "Max Message Count",
			baseType = "NUMBER"
			)
	public int GetMaxMessageCount(
			) throws Exception {
		// Returns the in-memory integer limit, which can differ from the stored setting when a
		// fractional value was saved.
		return _maxMessageCount;
	}
	
	@BrilabexServiceDefinition(
			name = "SetMaxMessageCount",
			description = "Set the maximum number of messages that can be queued per thing.",
			category = "Settings"
			)
	public void SetMaxMessageCount(
			@BrilabexServiceParameter(name = "maxMessages", description = "Maximum number of messages", baseType = "NUMBER") Double maxMessages
			) throws Exception {
		// intValue() truncates, so 250.7 becomes a limit of 250 in memory while the config table
		// keeps the original 250.7.
		int maxMessageCount = maxMessages.intValue();
		
		// The field is updated first so stores created afterwards get the new limit. Each existing
		// store is then updated, and the setting is saved last; for example, 500.0 gives every
		// store a limit of 500.
		_maxMessageCount = maxMessageCount;
		
		for (MessageStore store : _memoryStore.values()) {
			store.setMaxMessageCount(maxMessageCount);
		}
		
		// Writes the caller's original Double, not the truncated int, before the tables are saved.
		setConfigurationSetting(MESSAGE_STORE_SETTINGS, Settings.MaximumMessageCount, maxMessages);
		SaveConfigurationTables();
	}

	// Failures never reach the caller: an unknown thing, a rejected task or any other exception is
	// caught below and logged with the same rejection context text.
	public void queueConnectedThingUpdate(String thingName) {
		try {
			if (!_memoryStore.containsKey(thingName))
				throw new Exception("Unknown thing: [" + thingName + "]");
			MessageStore store = _memoryStore.get(thingName);
			// The clear calls return the removed contents, and those returned collections become
			// the task's batch, so the store is empty while the task is pending.
			HashMap<String, PropertyMessage> properties = store.clearPropertyWrites();
			Queue<ServiceMessage> services = store.clearServiceInvocations();
			// When both collections are empty, no task is created and the dispatcher is not
			// touched.
			if (!properties.isEmpty() || !services.isEmpty()) {
				MessageStoreTask task = new MessageStoreTask(thingName, properties, services, DEFAULT_MESSAGE_STORE_DELAY);
				// On a rejection from execute() the drained messages are put back into the store, to
				// be sent on a later update, and the rejection is logged by the catch below.
				try {
					this.getDispatcher().execute(task);
				} catch (RejectedExecutionException x) {
					for (PropertyMessage message : properties.values())
						store.addPropertyWrite(message);
					for (ServiceMessage message : services)
						store.addServiceInvoke(message);
					// Rethrowing after the messages are restored passes the rejection to the outer
					// catch for logging.
					throw x;
				}
			}
		} catch (Exception x) {
			// The stack trace is always included in the logged details.
			boolean dumpStack = true;
			String context = "Message Store Task Rejected for connected thing: [" + thingName + "]";
			LogUtilities.logExceptionDetails(MessageStoreSubsystem.class, x, context, dumpStack);
		}
	}
	
	// Sets the level by this object's class name, which matches _logger's name when the class is
	// not subclassed.
	private void enableLogging() {
		LogUtilities.setLoggerLevel(this.getClass().getName(), Level.INFO);
	}

	private void disableLogging() {
		LogUtilities.setLoggerLevel(this.getClass().getName(), Level.WARN);
	}
}
