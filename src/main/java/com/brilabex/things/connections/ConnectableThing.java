/*
 * Base for Things that reach remote services: it reads monitoring and retry settings from the
 * ConnectionMonitoring configuration table and keeps a connection status that is mirrored into the
 * isConnected and lastConnection properties. The platform lifecycle methods initializeThing,
 * startThing, processStartNotification and stopThing do the shared work and call the protected
 * hooks that subclasses override. When monitoring is enabled, a daemon Timer polls the abstract
 * isConnected method and updates the status. processServiceRequest guards remote services,
 * retrying through reConnect before it gives up.
 */
package com.brilabex.things.connections;

import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * This implements basic connection monitoring that is common across any Things
 * that provide the ability to connect to remote services.
 *
 */
@BrilabexConfigurationTableDefinitions(
		tables = {
			@BrilabexConfigurationTableDefinition(
						name = "ConnectionMonitoring", 
						description = "Connection Monitoring Settings", 
						isMultiRow = false, 
						ordinal = 0,
						dataShape = @BrilabexDataShapeDefinition(fields = {
							@BrilabexFieldDefinition(
								name = "enableMonitor",
								description = "Enable connection monitoring",
								baseType = "BOOLEAN", 
								aspects = {"defaultValue:false", "friendlyName:Enable Monitoring"}, 
								ordinal = 0), 
							@BrilabexFieldDefinition(
								name = "connectionMonitorRate", 
								description = "Monitor rate in milliseconds", 
								baseType = "NUMBER", 
								aspects = {"defaultValue:30000", "friendlyName:Monitor Rate (seconds)"}, 
								ordinal = 1),
							@BrilabexFieldDefinition(
								name = "numberOfRetries",
								description = "Number of retries",
								baseType = "NUMBER",
								aspects = {"defaultValue:1", "friendlyName:Number of Retries"},
								ordinal = 2),
							@BrilabexFieldDefinition(
								name = "retryDelay",
								description = "Retry delay in milliseconds",
								baseType = "NUMBER",
								aspects = {"defaultValue:2000", "friendlyName:Retry Delay (milliseconds)"},
								ordinal = 3)
						})
					)
		}
	)
@BrilabexPropertyDefinitions(
		properties = {
			@BrilabexPropertyDefinition(
						name = "isConnected", 
						description = "Flag indicating if connected or not", 
						baseType = "BOOLEAN", 
						aspects = {"isPersistent:false", "isReadOnly:false", "defaultValue:false"}),
			@BrilabexPropertyDefinition(
						name = "lastConnection", 
						description = "Last connection time", 
						baseType = "DATETIME", 
						aspects = {"isPersistent:false", "isReadOnly:false"}),
			@BrilabexPropertyDefinition(
						name = com.brilabex.things.connections.ConnectableThing.PROPERTY_LASTCONNECTIONERROR,
						description = "Last connection error",
						baseType = "STRING",
						aspects = {"isPersistent:false", "isReadOnly:false"})	
		})
public abstract class ConnectableThing extends Thing {
	
	// One logger is shared by every instance; instance names are added per call through
	// LogUtilities.
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ConnectableThing.class);
	
	// The isConnected and lastConnection names are written out literally, but this name is a
	// constant because the class annotation refers to it.
	public static final String PROPERTY_LASTCONNECTIONERROR = "lastConnectionError";
	
	protected static class Constants {
		public static final String ConnectionMonitoring = "ConnectionMonitoring";
		public static final String EnableMonitor = "enableMonitor";
		public static final String ConnectionMonitorRate = "connectionMonitorRate";
		public static final String NumberOfRetries = "numberOfRetries";
		public static final String RetryDelay = "retryDelay";
	}
	
	// Matches the connectionMonitorRate default in the configuration table, and is used when that
	// value is null.
	private static final long DEFAULT_MONITOR_RATE = 30000L;
	
	private long _monitorRate = DEFAULT_MONITOR_RATE;
	private boolean _enableMonitor = false;
	// Changed only through setConnectionStatus, which also writes the isConnected and
	// lastConnection properties.
	private ConnectionStatus _connectionStatus = ConnectionStatus.NOT_CONNECTED;
	// Created only in processStartNotification and only when monitoring is enabled; stopThing
	// cancels it and sets it back to null.
	private Timer _connectionMonitor = null;
	// These defaults match the table defaults of 1 retry and 2000 ms and stay in force when the
	// configuration value is null.
	protected long _numberOfRetries = 1;
	protected long _retryDelay = 2000;
	
	protected void initializeConnectableThing() throws Exception {}
	
	protected void startConnectableThing() throws Exception {}
	
	protected void stopConnectableThing() throws Exception {}
	
	protected void onConnection() throws Exception { }
	
	public abstract boolean isRemoteService(String serviceName);
	
	@Override
	protected final void initializeThing() throws Exception {
		// Configuration numbers arrive as Double and longValue truncates them, so 2.7 retries
		// becomes 2; a value of 0 or less means processServiceRequest makes no reconnect attempt.
		Double retryCount = (Double)this.getConfigurationData().getValue(Constants.ConnectionMonitoring, Constants.NumberOfRetries);
		if (retryCount != null)
			_numberOfRetries = retryCount.longValue();
		
		Double retryDelay = (Double)this.getConfigurationData().getValue(Constants.ConnectionMonitoring, Constants.RetryDelay);
		if (retryDelay != null)
			_retryDelay = retryDelay.longValue();
		
		// The monitor rate is read only when monitoring is enabled; otherwise _monitorRate keeps
		// its default.
		Boolean enableMonitor = (Boolean)this.getConfigurationData().getValue(Constants.ConnectionMonitoring, Constants.EnableMonitor);
		if (enableMonitor != null) {
			if (enableMonitor == true) {
				_enableMonitor = enableMonitor.booleanValue();
				Double monitorRate = (Double)this.getConfigurationData().getValue(Constants.ConnectionMonitoring, Constants.ConnectionMonitorRate);
				if (monitorRate != null) {
					_monitorRate = monitorRate.longValue();
				}
			}
		} else {
			// Only the local variable changes here, so the debug log prints false; _enableMonitor
			// is already false.
			enableMonitor = false;
		}
		
		Object[] logParams = { enableMonitor, _numberOfRetries, _retryDelay };
		String msg = "configuration [monitor enabled = {}, retry count = {}, retry delay = {}]";
		LogUtilities.logInstanceDebug(this.getName(), _logger, msg, logParams);
		
		// The subclass hook runs last so it can use the retry and monitor fields set above.
		initializeConnectableThing();
		
	}
	
	@Override
	protected final void startThing() throws Exception {
		// If the subclass start fails, the status and properties are reset to not connected before
		// the exception is passed on.
		try {
			startConnectableThing();
		} catch (Exception x) {
			this.setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
			throw x;
		}
	}
	
	@Override
	protected void processStartNotification() {
		try {
			if (_enableMonitor) {
				DateTime dt = new DateTime();
				_connectionMonitor = new Timer(true);
				// The first delay is the current second of the minute taken as milliseconds, so a
				// start at 12:00:45 runs the first check after 45 ms and then every _monitorRate
				// ms. Passing true makes the timer thread a daemon.
				_connectionMonitor.scheduleAtFixedRate(new ConnectionMonitorTask(), dt.getSecondOfMinute(), _monitorRate);
			} else {
				// Without monitoring nothing else ever sets CONNECTED, so the Thing is treated as
				// connected from start until stop.
				this.setConnectionStatus(ConnectionStatus.CONNECTED);
			}
		} catch (Exception eStart) {
			// Failures are logged and not rethrown, so the start notification itself does not
			// fail.
			_logger.error("Error Processing Start Notification in [" + this.getName() + "] : " + eStart.getMessage());
		}
	}
	
	@Override
	protected void stopThing() throws Exception {
		try {
			// The finally block makes the status NOT_CONNECTED even when stopConnectableThing
			// throws.
			if (_enableMonitor && _connectionMonitor != null) {
				_connectionMonitor.cancel();
				_connectionMonitor = null;
			}
			stopConnectableThing();
		} finally {
			this.setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
		}
	}
	
	public abstract boolean isConnected()  throws Exception;
	
	public ConnectionStatus getConnectionStatus() {
		return _connectionStatus;
	}
	
	// Both properties get the same timestamp t, so lastConnection is refreshed on every call,
	// including transitions to NOT_CONNECTED; withUpdate is passed as false to
	// internalSetPropertyVTQ.
	public void setConnectionStatus(ConnectionStatus status) throws Exception {
		_connectionStatus = status;
		
		boolean isConnected = false;
		
		if (status == ConnectionStatus.CONNECTED) {
			isConnected = true;
		}
		
		boolean withUpdate = false;
		BooleanPrimitive booleanPrimitive = new BooleanPrimitive(isConnected);
		DateTime t = new DateTime();
		QualityStatus q = QualityStatus.GOOD;
		VTQ newConnectedValue = new VTQ(booleanPrimitive, t, q);
		this.internalSetPropertyVTQ("isConnected", newConnectedValue, withUpdate);
		VTQ newLastConnectedValue = new VTQ(new DatetimePrimitive(t), t, q);
		this.internalSetPropertyVTQ("lastConnection", newLastConnectedValue, withUpdate);
	}
	
	public void connect() {
		
	}
	
	public void disconnect() {
		
	}
	
	// Both calls do nothing in this class, so retries in processServiceRequest only reconnect when
	// a subclass overrides connect and disconnect.
	public final void reConnect() {
		this.disconnect();
		this.connect();
	}
	
	/**
	 * Starts a task that periodically check the connection state.
	 */
	class ConnectionMonitorTask extends TimerTask {
		@Override
		public void run() {

			// Each tick runs under a superuser context, which the finally block clears so it does
			// not stay on the timer thread.
			try {
				SecurityContext systemContext = SecurityContext.createSuperUserContext();
				ThreadLocalContext.setSecurityContext(systemContext);
				
				boolean isConnected = ConnectableThing.this.isConnected();
				ConnectionStatus currentStatus = ConnectableThing.this.getConnectionStatus();
				
				// onConnection fires only on a transition into CONNECTED and before the status is
				// set, so during the hook getConnectionStatus still returns the old value; the
				// info log then reports that previous status.
				if (isConnected) {
					if (currentStatus != ConnectionStatus.CONNECTED) {
						ConnectableThing.this.onConnection();
					}
					ConnectableThing.this.setConnectionStatus(ConnectionStatus.CONNECTED);
					if (currentStatus != ConnectionStatus.CONNECTED) {
						LogUtilities.logInstanceInfo(ConnectableThing.this.getName(), _logger, "connection status = {}", currentStatus);
					}
				}else if (currentStatus != ConnectionStatus.NOT_CONNECTED) {
					// lost connection
					LogUtilities.logInstanceWarn(ConnectableThing.this.getName(), _logger, "connection status = {}", currentStatus);
					ConnectableThing.this.setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
				}
				
			} catch (Exception e) {
				// Exceptions are caught here because an exception escaping a TimerTask ends its
				// Timer thread and stops all later checks.
				LogUtilities.logInstanceExceptionDetails(ConnectableThing.this.getName(), ConnectableThing.class, e);
			} finally {
				ThreadLocalContext.cleanupContext();
			}

		}
	}
	
	// Non-remote services and already connected remote services are passed straight to the base
	// class; only a disconnected remote service enters the retry loop.
	@Override
	public InfoTable processServiceRequest(String serviceName, ValueCollection params) throws Exception {
		
		boolean retrySucceeded = false;
		InfoTable result = null;
		
		if (this.isRemoteService(serviceName)) {
	
			if (this.isConnected()) {
				return super.processServiceRequest(serviceName, params);
			} else {
				LogUtilities.logInstanceWarn(this.getName(), _logger, "NOT CONNECTED, entering retry phase for [service = {}]", serviceName);
				long currentRetry = 1;
				// Each attempt sleeps _retryDelay ms, reconnects and rechecks. With 2 retries and
				// a 2000 ms delay, two failures take about 4 s, leave currentRetry at 3, and the
				// exception text says (3) attempts.
				while (!retrySucceeded && (currentRetry <= _numberOfRetries)) {
					Object[] logParams = { currentRetry, _retryDelay, serviceName};
					LogUtilities.logInstanceWarn(this.getName(), _logger, "retry [attempt = {}, delay = {}, service = {}]", logParams);
					// Thread.sleep blocks the calling request thread for the whole delay.
					Thread.sleep(_retryDelay);
					this.reConnect();
					
					if (this.isConnected()) {
						// An exception from the service itself propagates out of the loop and is
						// not retried.
						result = super.processServiceRequest(serviceName, params);
						LogUtilities.logInstanceWarn(this.getName(), _logger, "CONNECTED, retry phase successful for [service = {}]", serviceName);
						retrySucceeded = true;
					} else {
						currentRetry++;
					}
				}
				
				if (!retrySucceeded) {
					String exceptionMsg = "Could not execute service [" + serviceName + "] after making (" + Long.toString(currentRetry) + ") attempts";
					throw new Exception(exceptionMsg);
				} else {
					return result;
				}
			}
		} else {
			return super.processServiceRequest(serviceName, params);
		}
	}
}
