/*
 * Connects this server to a remote federation peer over a BaseClient endpoint and serves API
 * requests that arrive back over that endpoint against either the federation subsystem or local
 * things. The constructor registers the client as endpoint observer and request handler, so
 * endpoint open events trigger rebinding and incoming requests reach handleRequest. handleRequest
 * runs each request in a transaction under the associated user's security context, resolves the
 * target entity, then dispatches invocations, property writes and property reads. Bound names are
 * kept in a set so they can be resent whenever the endpoint reopens, and subscription maps are
 * reloaded per thing and mirrored into the subsystem.
 */
package com.brilabex.system.subsystems.federation;

import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IDataShapeDefinitionProvider;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.client.BaseClient;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.IRequestHandler;
import com.brilabex.communications.client.things.events.EventSubscriptionCollection;
import com.brilabex.communications.client.things.properties.PropertySubscription;
import com.brilabex.communications.client.things.properties.PropertySubscriptionCollection;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.ICommunicationEndpointObserver;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BindRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.subsystems.federation.subscriptions.EventSubscriptionMap;
import com.brilabex.system.subsystems.federation.subscriptions.PropertySubscriptionMap;
import com.brilabex.things.Thing;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Acts as the client of a connection, as the handler of requests coming in over that same
 * connection, and as the observer of its endpoint's open and close events.
 */
public class FederationClient extends BaseClient implements IRequestHandler, IDataShapeDefinitionProvider, ICommunicationEndpointObserver {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(FederationClient.class);

	/**
	 * Per-thing subscriptions held by this client; the load methods keep these in step with the
	 * entries they add to and remove from the federation subsystem.
	 */
	protected PropertySubscriptionMap _propertySubscriptions = new PropertySubscriptionMap();
	protected EventSubscriptionMap _eventSubscriptions = new EventSubscriptionMap();

	protected String _subscriberName = "";
	protected String _subscriberDescription = "";
	protected String _associatedUserName = "";

	protected FederationSubsystem _federationSubsystem = null;
	/**
	 * Names recorded as bound even while disconnected, so rebindThings can resend them all once
	 * the endpoint opens; being a set, adding a name twice keeps one copy.
	 */
	protected HashSet<String> _boundThings = new HashSet<String>();

	protected boolean _enabled = false;
	/**
	 * Stays null until the first endpointOpened call, and toValueCollection omits it while null.
	 */
	protected DateTime _lastConnectionTime = null;

	public FederationClient(String subscriberName, String subscriberDescription, String userName, FederationSubsystem subsystem, ClientConfigurator config, boolean enabled) throws Exception {

		super(config);

		this._subscriberName = subscriberName;
		this._subscriberDescription = subscriberDescription;
		this._associatedUserName = userName;
		this._federationSubsystem = subsystem;
		this._enabled = enabled;

		// Registers as observer before any start so endpointOpened can rebind, then as request
		// handler so incoming API requests reach handleRequest.
		this.getEndpoint().registerEndpointObserver(this);
		this.registerRequestHandler(this);
	}

	public String getSubscriberName() {
		return _subscriberName;
	}

	public String getAssociatedUserName() {
		return _associatedUserName;
	}

	/**
	 * Looks the user up by name on every call; when no user is found it returns a newly built
	 * SecurityContext rather than null.
	 */
	public SecurityContext getSecurityContext() {

		User user = UserUtilities.findUserDirect(_associatedUserName);
		if (user != null) {
			return user.getSecurityContext();
		}

		// else return empty context
		return new SecurityContext();
	}

	public String getSubscriberDescription() {
		return _subscriberDescription;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public DateTime getLastConnectionTime() {
		return _lastConnectionTime;
	}

	public void setLastConnectionTime(DateTime value) {
		_lastConnectionTime = value;
	}

	public void setEnabled(boolean value) {
		_enabled = value;
	}

	/**
	 * Starts the connection only if the associated user exists; a null lookup or an exception from
	 * it both leave valid false, so the client is logged as not started and never connects.
	 */
	@Override
	public void start() throws Exception {

		// validate user before starting
		boolean valid = false;
		try {

			User user = UserUtilities.findUserDirect(this._associatedUserName);
			if (user != null) {
				valid = true;
			}
		} catch (Exception eValidate) {
		}

		if (valid) {
			super.start();
		} else {

			// log error 
			_logger.error("No Valid User Name Assigned To Federation Subscriber [" + this.getSubscriberName() + "] - subscriber will not be started");
		}
	}

	@Override
	public void shutdown() throws Exception {
		super.shutdown();
	}

	@Override
	public DataShapeDefinition getDataShapeDefinition(String name) {
		return DataShapeManager.getInstance().getDataShapeDefinition(name);
	}

	public Thing getThing(String name) {
		return ThingUtilities.findThingDirect(name);
	}


	/**
	 * Replaces this thing's property subscriptions: each existing entry is removed from the
	 * subsystem and the local collection is cleared, then the current list is fetched from the
	 * remote thing and every row is added to both the subsystem and the local map.
	 */
	public void loadPropertySubscriptionsForThing(String thingName) throws Exception {

		PropertySubscriptionCollection existingPropertySubscriptions = this.getPropertySubscriptions().getSubscriptionsForThing(thingName);
		if (existingPropertySubscriptions != null) {

			// remove all existing subscriptions 
			for (String propertyName : existingPropertySubscriptions.keySet()) {
				this._federationSubsystem.removePropertySubscription(this.getSubscriberName(), thingName, propertyName);
			}

			existingPropertySubscriptions.clear();
		}

		// Remote service call with a timeout argument of 60000; each returned row supplies
		// edgeName, pushThreshold and pushType, e.g. edgeName Temp with threshold 0.5 becomes a
		// PropertySubscription(0.5, type) stored under this subscriber, the thing and Temp.
		InfoTable subscriptions = this.invokeService(RelationshipTypes.BrilabexEntityTypes.Things, thingName, "GetPropertySubscriptions", new ValueCollection(), 60000);
		for (ValueCollection row : subscriptions.getRows()) {

			String name = row.getStringValue("edgeName");
			// The cast requires the column value to be a Double; a null value passes through as
			// null.
			Double threshold = (Double) row.getValue("pushThreshold");
			String type = row.getStringValue("pushType");

			PropertySubscription subscription = new PropertySubscription(threshold, type);

			this._federationSubsystem.addPropertySubscription(getSubscriberName(), thingName, name, subscription);
			this.addPropertySubscription(thingName, name, subscription);
		}
	}

	/**
	 * Same replace-then-reload sequence as the property loader, but event rows carry only the
	 * event name in edgeName.
	 */
	public void loadEventSubscriptionsForThing(String thingName) throws Exception {

		EventSubscriptionCollection existingEventSubscriptions = this.getEventSubscriptions().getSubscriptionsForThing(thingName);
		if (existingEventSubscriptions != null) {

			// remove all existing subscriptions 
			for (String eventName : existingEventSubscriptions) {
				this._federationSubsystem.removeEventSubscription(this.getSubscriberName(), thingName, eventName);
			}

			existingEventSubscriptions.clear();
		}

		InfoTable subscriptions = this.invokeService(RelationshipTypes.BrilabexEntityTypes.Things, thingName, "GetEventSubscriptions", new ValueCollection(), 60000);
		for (ValueCollection row : subscriptions.getRows()) {

			String name = row.getStringValue("edgeName");

			this._federationSubsystem.addEventSubscription(getSubscriberName(), thingName, name);
			this.addEventSubscription(thingName, name);
		}
	}

	/**
	 * Every request runs inside its own transaction with the associated user's security context
	 * set on the thread; the finally block commits and clears that thread state whether or not the
	 * request succeeded.
	 */
	@Override
	public void handleRequest(APIRequestMessage request, ResponseMessage response) throws Exception {
		ITransactionState transaction = TransactionFactory.createTransactionState();
		try {

			transaction.start();

			ThreadLocalContext.setSecurityContext(this.getSecurityContext());

			APIRequestContext context = request.getRequestContext();

			// we get in here by name if
			// - a service on the subsystem is invoked
			// - a service on any thing is invoked
			// - a property is read/write on any thing
			// - some other api query is executed on any thing
			String boundName = context.getEntityName();
			IEntityDefinition entity;
			// A request naming the server itself targets the federation subsystem; any other name
			// is treated as a bound name and mapped to a local thing name, and a missing thing
			// ends the request with a not found status.
			if (boundName.equals(this._federationSubsystem.getServerName())) {
				entity = this._federationSubsystem;
			} else {
				String thingName = this._federationSubsystem._publishedThingsByBoundName.get(boundName);
				entity = getThing(thingName);
				if (entity == null) {
					throw new InvalidRequestException("Thing [" + thingName + "] Does Not Exist", StatusCode.STATUS_NOT_FOUND);
				}
			}

			// handle invocation supported function  
			switch (context.getFunctionType()) {
				case INVOKE:

					// Invocations are accepted only for services or events, and each kind requires
					// the entity to implement the matching provider interface, otherwise a bad
					// request status is raised.
					if (context.getCharacteristic() != Characteristic.Services && context.getCharacteristic() != Characteristic.Events) {
						throw new InvalidRequestException("Invalid Invocation Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", StatusCode.STATUS_BAD_REQUEST);
					}

					if (context.getCharacteristic() == Characteristic.Services && !(entity instanceof IServiceProvider)) {
						throw new InvalidRequestException("Invalid Invocation Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", StatusCode.STATUS_BAD_REQUEST);
					}

					if (context.getCharacteristic() == Characteristic.Events && !(entity instanceof IEventProvider)) {
						throw new InvalidRequestException("Invalid Invocation Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", StatusCode.STATUS_BAD_REQUEST);
					}

					// handle GetMetadata special request 
					if (context.getTarget().equals("GetMetadata")) {
						response.getResponseContext().setResult(this.createJSONMetadata(entity));
					}
					// handle property update notification
					else if (context.getTarget().equals("NotifyPropertyUpdate")) {

						// A property update notification reloads both subscription kinds for the
						// bound name; failures are only logged, so the request still completes,
						// and no result is set.
						try {

							// load property and event subscriptions for this thing 
							this.loadPropertySubscriptionsForThing(boundName);
							this.loadEventSubscriptionsForThing(boundName);

						} catch (Exception e) {
							_logger.error("Unable to get federated client property subscriptions for " + this.getSubscriberName() + " [" + e.getMessage() + "]");
						}
					} else {
						response.getResponseContext().setResult(((IServiceProvider) entity).processServiceRequest(context.getTarget(), context.getParameters()));
					}

					break;
				case WRITE:

					// Writes are allowed only on properties and only when the resolved entity is a
					// Thing.
					if (context.getCharacteristic() != Characteristic.Properties) {
						throw new InvalidRequestException("Invalid Write Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", StatusCode.STATUS_BAD_REQUEST);
					}

					if (!(entity instanceof Thing)) {
						throw new InvalidRequestException("Invalid Invocation Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", StatusCode.STATUS_BAD_REQUEST);
					}

					this.handlePropertyWrite((Thing) entity, context.getTarget(), context.getParameters());
					break;
				case QUERY:
					// Reads follow the same rule as writes: properties only, on a Thing.
					if (context.getCharacteristic() != Characteristic.Properties) {
						throw new InvalidRequestException("Invalid Read Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", StatusCode.STATUS_BAD_REQUEST);
					}

					if (!(entity instanceof Thing)) {
						throw new InvalidRequestException("Invalid Invocation Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", StatusCode.STATUS_BAD_REQUEST);
					}

					response.getResponseContext().setResult(this.handlePropertyRead((Thing) entity, context.getTarget()));
					break;
				// Other function types do nothing and still fall through to the success marking
				// below.
				default:
					break;
			}

			// Reached only when no exception was thrown, so queued events are dispatched after
			// commit only for successful requests.
			transaction.success();
			ThreadLocalContext.setTransactionSuccess(true);
		} catch (Exception e) {
			// Rethrown unchanged; the finally block still commits and cleans up the thread
			// context.
			throw e;
		} finally {
			transaction.commit();
			if (ThreadLocalContext.getTransactionSuccessStatus()) {
				try {
					ThreadLocalContext.dispatchQueuedEvents();
				} catch (Exception ePostProcessEvents) {
					_logger.error("Unable to post-process events after database commit", ePostProcessEvents);
				}
			}
			// Clears the thread-local state set at the start of this request.
			ThreadLocalContext.cleanupContext();
		}
	}

	/**
	 * Builds a one-row InfoTable: with "*" every property becomes a field, so a thing with
	 * properties A and B gives fields A and B and a single row holding both current values;
	 * otherwise only the named property is included and an unknown name raises not found.
	 */
	public InfoTable handlePropertyRead(Thing thing, String propertyName) throws Exception {

		InfoTable result = new InfoTable();
		ValueCollection values = new ValueCollection();

		if (propertyName.equals("*")) {

			for (ThingProperty property : thing.getProperties().values()) {

				result.addField(property.getPropertyDefinition());
				values.put(property.getPropertyDefinition().getName(), thing.getPropertyValue(property));
			}

		} else {

			ThingProperty property = thing.getProperty(propertyName);
			if (property == null) {
				throw new InvalidRequestException("Property [" + propertyName + "] Does Not Exist On Thing [" + thing.getName() + "]", StatusCode.STATUS_NOT_FOUND);
			}

			result.addField(property.getPropertyDefinition());
			values.put(property.getPropertyDefinition().getName(), thing.getPropertyValue(property));
		}

		result.addRow(values);

		return result;
	}

	/**
	 * With "*" every key in parameters is written as a property; the first unknown key raises not
	 * found after earlier keys in the loop were already set, and null values are skipped. With a
	 * single name, only the value stored under that same name is written, and an absent value
	 * writes nothing.
	 */
	public void handlePropertyWrite(Thing thing, String propertyName, ValueCollection parameters) throws Exception {

		if (propertyName.equals("*")) {

			for (String propToWrite : parameters.keySet()) {

				ThingProperty property = thing.getProperty(propToWrite);
				if (property == null) {
					throw new InvalidRequestException("Property [" + propToWrite + "] Does Not Exist On Thing [" + thing.getName() + "]", StatusCode.STATUS_NOT_FOUND);
				}

				IPrimitiveType newValue = parameters.get(propToWrite);
				if (newValue != null) {
					thing.internalSetPropertyVTQ(property, new VTQ(newValue), true, false);
				}
			}

		} else {

			ThingProperty property = thing.getProperty(propertyName);
			if (property == null) {
				throw new InvalidRequestException("Property [" + propertyName + "] Does Not Exist On Thing [" + thing.getName() + "]", StatusCode.STATUS_NOT_FOUND);
			}

			IPrimitiveType newValue = parameters.get(propertyName);
			if (newValue != null) {
				thing.internalSetPropertyVTQ(property, new VTQ(newValue), true, false);
			}
		}
	}


	public InfoTable createJSONMetadata(IEntityDefinition thing) throws Exception {
		return MetadataUtilities.createJSONMetadata(DataShapeManager.getInstance(), thing);
	}

	/**
	 * Returns the live set, so changes made by callers also change what rebindThings sends.
	 */
	public HashSet<String> getBoundThings() {
		return _boundThings;
	}

	/**
	 * Resends every recorded name when connected and does nothing otherwise.
	 */
	public void rebindThings() throws Exception {
		if (this.isConnected()) {
			bind(_boundThings);
		}
	}

	/**
	 * The names are sent only when connected but recorded either way; if the bind request fails,
	 * the exception skips the addAll, so the names are not recorded.
	 */
	public void bindThings(List<String> things) throws Exception {
		if (this.isConnected()) {
			this.bind(things);
		}
		_boundThings.addAll(things);
	}

	public void bindThings(Set<String> things) throws Exception {
		if (this.isConnected()) {
			this.bind(things);
		}
		_boundThings.addAll(things);
	}

	public void bindThing(String boundName) throws Exception {
		if (this.isConnected()) {
			this.bind(boundName);
		}
		_boundThings.add(boundName);
	}

	/**
	 * Names are removed locally only after a connected unbind succeeds; when disconnected they are
	 * simply removed from the set.
	 */
	public void unbindThings(Set<String> things) throws Exception {
		if (this.isConnected()) {
			this.unbind(things);
		}
		_boundThings.removeAll(things);
	}

	public void unbindThing(String thingName) throws Exception {
		if (this.isConnected()) {
			this.unbind(thingName);
		}
		_boundThings.remove(thingName);
	}


	/**
	 * Convenience overloads wrap the single name or set into a List for the list version.
	 */
	public void bind(String thing) throws Exception {
		this.bind(Arrays.asList(new String[] { thing }));
	}

	public void bind(Set<String> things) throws Exception {
		this.bind(Arrays.asList(things.toArray(new String[0])));
	}

	/**
	 * Sends a bind request with a fresh global request id and the given names; gateway name and
	 * type are attached only when the configurator has both non-empty, and any result other than
	 * success becomes an exception carrying the remote message.
	 */
	public void bind(List<String> things) throws Exception {
		BindRequestMessage bind = new BindRequestMessage();
		bind.getRequestContext().setRequestId(UniqueID.globalCounter());
		bind.getRequestContext().setMethod(Method.BINDREQUEST);
		bind.getRequestContext().setNames(things);

		if (StringUtilities.isNonEmpty(getClientConfigurator().getName()) && StringUtilities.isNonEmpty(getClientConfigurator().getType())) {
			bind.getRequestContext().setGatewayName(getClientConfigurator().getName());
			bind.getRequestContext().setGatewayType(getClientConfigurator().getType());
		}

		ResponseMessage response = this._endpoint.sendRequest(bind);
		if (response.getResponseContext().getResultCode() != StatusCode.STATUS_SUCCESS) {
			throw new Exception("Could not bind things: " + response.getResponseContext().getResultMessage());
		}
	}

	public void unbind(String thing) throws Exception {
		this.unbind(Arrays.asList(new String[] { thing }));
	}

	public void unbind(Set<String> things) throws Exception {
		this.unbind(Arrays.asList(things.toArray(new String[0])));
	}

	/**
	 * Mirrors bind with the unbind method and without gateway fields.
	 */
	public void unbind(List<String> things) throws Exception {
		BindRequestMessage bind = new BindRequestMessage();
		bind.getRequestContext().setRequestId(UniqueID.globalCounter());
		bind.getRequestContext().setMethod(Method.UNBINDREQUEST);
		bind.getRequestContext().setNames(things);

		ResponseMessage response = this._endpoint.sendRequest(bind);
		if (response.getResponseContext().getResultCode() != StatusCode.STATUS_SUCCESS) {
			throw new Exception("Could not unbind things: " + response.getResponseContext().getResultMessage());
		}
	}

	/**
	 * Records the connection time and rebinds all recorded names; a rebind failure is logged
	 * without its cause and does not stop the endpoint.
	 */
	@Override
	public void endpointOpened(CommunicationEndpoint endpoint) {

		_logger.info("Federation Endpoint Opened For Server [" + this._subscriberName + "]");

		// set connection time
		this.setLastConnectionTime(new DateTime());

		// rebind things  
		try {
			this.rebindThings();
		} catch (Exception e) {
			_logger.error("Unable To Bind Things For Server [" + this._subscriberName + "]");
		}
	}

	@Override
	public void endpointClosed(CommunicationEndpoint endpoint) {
		_logger.info("Federation Endpoint Closed For Server [" + this._subscriberName + "]");
	}

	/**
	 * True when the thing has either a property or an event subscription.
	 */
	public boolean isSubscribedtoThing(String thingName) {
		return _propertySubscriptions.isSubscribedToThing(thingName) || _eventSubscriptions.isSubscribedToThing(thingName);
	}

	public PropertySubscriptionMap getPropertySubscriptions() {
		return _propertySubscriptions;
	}

	public boolean isSubscribedToProperty(String thingName, String propertyName) {
		return _propertySubscriptions.isSubscribedToProperty(thingName, propertyName);
	}

	public void addPropertySubscription(String thingName, String propertyName, PropertySubscription propertySubscription) {
		_propertySubscriptions.addSubscription(thingName, propertyName, propertySubscription);
	}

	public void removePropertySubscription(String thingName, String propertyName) {
		_propertySubscriptions.removeSubscription(thingName, propertyName);
	}

	public void removeAllPropertySubscriptionsForThing(String thingName) {
		_propertySubscriptions.removeSubscriptionsForThing(thingName);
	}

	public EventSubscriptionMap getEventSubscriptions() {
		return _eventSubscriptions;
	}

	public boolean isSubscribedToEvent(String thingName, String eventName) {
		return _eventSubscriptions.isSubscribedToEvent(thingName, eventName);
	}

	public void addEventSubscription(String thingName, String eventName) {
		_eventSubscriptions.addSubscription(thingName, eventName);
	}

	public void removeEventSubscription(String thingName, String eventName) {
		_eventSubscriptions.removeSubscription(thingName, eventName);
	}

	public void removeAllEventSubscriptionsForThing(String thingName) {
		_eventSubscriptions.removeSubscriptionsForThing(thingName);
	}

	/**
	 * Summarises this client as a value collection; lastConnection is left out entirely when the
	 * client has never connected.
	 */
	public ValueCollection toValueCollection() {

		ValueCollection values = new ValueCollection();
		values.put("name", new StringPrimitive(this.getSubscriberName()));
		values.put("description", new StringPrimitive(this.getSubscriberDescription()));
		values.put("enabled", new BooleanPrimitive(this.isEnabled()));
		values.put("isConnected", new BooleanPrimitive(this.isConnected()));

		if (this.getLastConnectionTime() != null) {
			values.put("lastConnection", new DatetimePrimitive(this.getLastConnectionTime()));
		}

		return values;
	}
}
