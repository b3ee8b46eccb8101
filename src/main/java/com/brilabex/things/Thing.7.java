package com.brilabex.things;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.helpers.AlertHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.alerts.AlertCollection;
import com.brilabex.things.alerts.AlertConfigurationCollection;
import com.brilabex.things.alerts.AlertList;
import com.brilabex.things.alerts.AlertUtilities;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.VTQList;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.HashMap;
import java.util.HashSet;

import org.joda.time.DateTime;

/**
 * The built-in metadata properties are read-only and not persisted. They reflect the entity's own
 * name, description, template and tags.
 */
@BrilabexPropertyDefinitions(properties = {
		@BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true" }), })
@BrilabexEventDefinitions(events = {
		@BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
		@BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
		@BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
		@BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true) })
@BrilabexHandlerDefinitions(handlers = {
		@BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
		@BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler") })
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IBindingProvider, IAlertProvider {

	// This holds only the alert settings defined on this thing. The effective settings also
	// include those from the template and shapes.
	protected AlertConfigurationCollection _alertConfigurationCollection = new AlertConfigurationCollection();

	// This holds the alert lists keyed by property name. It is rebuilt from scratch by
	// initializeAlerts.
	protected AlertCollection _alertCollection = new AlertCollection();

	protected AlertHelper _alertHelper;

	/**
	 * Use this method to retrieve a set of property data as an InfoTable
	 * 
	 * @param names
	 *            Set of property names
	 * @return InfoTable
	 * @throws Exception
	 */
	public InfoTable getNamedPropertyValuesVTQAAsInfoTable(HashSet<String> names) throws Exception {
		InfoTable it = new InfoTable();
		ValueCollection values = new ValueCollection();
		for (String propertyName : names) {
			try {
				ThingProperty prop = internalGetProperty(propertyName);
				// The permission checks run before a column is added, so a property the caller may
				// not read leaves no field and no value behind.
				checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
				checkDemandRead(prop);

				// The outer column is typed INFOTABLE, because each property's value is a nested
				// VTQ table.
				it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
				InfoTable vtq = InfoTableInstanceFactory.createInfoTableFromVTQ(prop);
				vtq.addField(new FieldDefinition("alert", "Are there active alerts", BaseTypes.BOOLEAN));
				vtq.addField(new FieldDefinition("unack", "Are there unacknowledged alerts", BaseTypes.BOOLEAN));

				AlertList aList = this.getAlertsForProperty(propertyName);
				// With no alert list, both flags stay false, so a property without alerts reports
				// no active alerts and nothing unacknowledged.
				Boolean hasAlerts = false;
				Boolean hasUnackAlerts = false;
				if (aList != null) {
					hasAlerts = aList.isActive();
					hasUnackAlerts = !aList.isAcknowledged();
				}

				// The VTQ table holds a single row. The two alert columns were added after it was
				// built, so their values go into row 0.
				ValueCollection alertRow = vtq.getRow(0);
				alertRow.put("alert", new BooleanPrimitive(hasAlerts));
				alertRow.put("unack", new BooleanPrimitive(hasUnackAlerts));
				values.put(propertyName, new InfoTablePrimitive(vtq));
			} catch (InvalidRequestException ex) {
				// Only an authorization failure is swallowed, and it silently drops that property
				// from the result. Any other InvalidRequestException aborts the whole call.
				if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED)
					throw ex;
			}

		}
		// All properties share one row, each holding its own nested InfoTable. If every property
		// is skipped, the result still has one row but no fields.
		it.addRow(values);
		return it;
	}

	/**
	 * Use this method to retrieve the current property data as an InfoTable
	 * 
	 * @return InfoTable
	 * @throws Exception
	 */
	public InfoTable getPropertyValuesVTQAAsInfoTable() throws Exception {
		InfoTable it = new InfoTable();
		ValueCollection values = new ValueCollection();
		for (String propertyName : getProperties().keySet()) {
			try {
				ThingProperty prop = internalGetProperty(propertyName);
				checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
				checkDemandRead(prop);

				// The outer column is typed INFOTABLE, because each property's value is a nested
				// VTQ table.
				it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
				InfoTable vtq = InfoTableInstanceFactory.createInfoTableFromVTQ(prop);
				vtq.addField(new FieldDefinition("alert", "Are there active alerts", BaseTypes.BOOLEAN));
				vtq.addField(new FieldDefinition("unack", "Are there unacknowledged alerts", BaseTypes.BOOLEAN));

				AlertList aList = this.getAlertsForProperty(propertyName);
				Boolean hasAlerts = false;
				Boolean hasUnackAlerts = false;
				// With no alert list, both flags stay false.
				if (aList != null) {
					hasAlerts = aList.isActive();
					hasUnackAlerts = !aList.isAcknowledged();
				}

				ValueCollection alertRow = vtq.getRow(0);
				alertRow.put("alert", new BooleanPrimitive(hasAlerts));
				alertRow.put("unack", new BooleanPrimitive(hasUnackAlerts));
				values.put(propertyName, new InfoTablePrimitive(vtq));
			} catch (InvalidRequestException ex) {
				// Only an authorization failure is swallowed, and it silently drops that property
				// from the result. Any other InvalidRequestException aborts the whole call.
				if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED)
					throw ex;
			}

		}
		// All properties share one row, each holding its own nested InfoTable. If every property
		// is skipped, the result still has one row but no fields.
		it.addRow(values);
		return it;
	}

	@Override
	public AlertConfigurationCollection getAlertConfigurations() {
		return _alertConfigurationCollection;
	}

	@Override
	public void setAlertConfigurations(AlertConfigurationCollection value) {
		// The reference is stored as given, and later calls return this same collection.
		_alertConfigurationCollection = value;
	}

	/**
	 * Use this method to retrieve the effective alert configuration
	 * (inheritance of alert configuration)
	 * 
	 * @return an AlertConfigurationCollection representing the effective alert
	 *         configuration
	 */
	public AlertConfigurationCollection getEffectiveAlertConfiguration() {

		// Merging goes into a new collection, so the thing's own stored configuration is never
		// merged into. The sources are merged in this order: template, then shapes, then local
		// settings.
		AlertConfigurationCollection alertSettings = new AlertConfigurationCollection();

		// merge in template's alert settings
		alertSettings.mergeAlertConfigurations(getThingTemplate().getEffectiveAlertConfiguration());

		// merge in any alert settings for the shapes that this thing implements
		for (ThingShape shape : getImplementedThingShapeReferences().values())
			alertSettings.mergeAlertConfigurations(shape.getAlertConfigurations());

		// and finally merge in the thing's local alert settings
		alertSettings.mergeAlertConfigurations(getAlertConfigurations());

		return alertSettings;
	}

	/**
	 * Use this method to acknowledge an alert for a specific property
	 * 
	 * @param propertyName
	 * @param message
	 * @throws Exception
	 */
	public void acknowledgeAlert(String propertyName, String message) throws Exception {
		ThingProperty property = internalGetProperty(propertyName);
		// An unknown property is reported as not found. A known property that has no alert list is
		// quietly a no-op.
		if (property == null)
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		AlertList alerts = getAlertsForProperty(propertyName);
		// The acknowledgement is recorded under the name of the current request's security
		// context.
		String ackBy = ThreadLocalContext.getSecurityContext().getName();
		if (alerts != null)
			alerts.acknowledge(ackBy, message);
	}

	/**
	 * Use this method to acknowledge all alerts for this thing
	 * 
	 * @param message
	 * @throws Exception
	 */
	public void acknowledgeAllAlerts(String message) throws Exception {
		String ackBy = ThreadLocalContext.getSecurityContext().getName();
		for (AlertList alerts : getAlerts().values())
			alerts.acknowledge(ackBy, message);
	}

	/**
	 * Use this method to retrieve a list of alerts for a specific property
	 * 
	 * @param propertyName
	 * @return AlertList
	 */
	public AlertList getAlertsForProperty(String propertyName) {
		// This returns null when the property has no alerts, and callers check for that.
		return getAlerts().get(propertyName);
	}

	/**
	 * Use this method to allocate and reset alerts for this instance
	 * 
	 * @throws Exception
	 */
	public void initializeAlerts() throws Exception {
		// This replaces the collection, so all earlier alert state (active and acknowledged flags)
		// is discarded, not carried over.
		_alertCollection = new AlertCollection();

		AlertConfigurationCollection alertSettings = getEffectiveAlertConfiguration();
		for (ThingProperty property : getProperties().values()) {
			String propertyName = property.getPropertyDefinition().getName();

			if (alertSettings.containsKey(propertyName)) {
				AlertList alerts = AlertUtilities.createAlertListFromDefinition(this, property, alertSettings.get(propertyName));
				// Empty lists are not stored. A property with no alert configuration, or one that
				// yields no alerts, has no entry, and getAlertsForProperty returns null for it.
				if (alerts.size() > 0)
					_alertCollection.put(propertyName, alerts);
			}
		}
	}

	/**
	 * Use this method to retrieve the list of alerts of this instance
	 * 
	 * @return AlertCollection
	 */
	public AlertCollection getAlerts() {
		return _alertCollection;
	}

	public boolean getPropertyAlertStatus(String property) {
		// Without an alert list, a property counts as having no active alert.
		AlertList alerts = getAlertsForProperty(property);
		if (alerts != null)
			return alerts.isActive();
		return false;
	}

	// Without an alert list, a property counts as acknowledged (true). By contrast, its alert
	// status defaults to false.
	public boolean getPropertyAckStatus(String property) {
		AlertList alerts = getAlertsForProperty(property);
		if (alerts != null)
			return alerts.isAcknowledged();
		return true;
	}

	/**
	 * Returns the existing AlertHelper. Will NOT create one.
	 * 
	 * @return AlertHelper
	 */
	public AlertHelper getAlertHelper() {
		return _alertHelper;
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "DisableThing", description = "Disable this thing", category = "Lifecycle")
	public void DisableThing() throws Exception {
		// The in-memory flag changes first. It is written to the node store only when the thing
		// has an ID; otherwise the change lives in memory only.
		setEnabled(false);
		if (hasID())
			NodeUtilities.setPropertyFromID(getID(), "enabled", isEnabled());
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "EnableThing", description = "Enable this thing", category = "Lifecycle")
	public void EnableThing() throws Exception {
		// The in-memory flag changes first. It is written to the node store only when the thing
		// has an ID; otherwise the change lives in memory only.
		setEnabled(true);
		if (hasID())
			NodeUtilities.setPropertyFromID(getID(), "enabled", isEnabled());
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "RestartThing", description = "Restart this thing", category = "Lifecycle")
	public void RestartThing() throws Exception {
		// This delegates to the inherited restart and does nothing else here.
		restart();
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetIdentifier", description = "Set identifier", category = "Identifier")
	public void SetIdentifier(@BrilabexServiceParameter(name = "identifer", description = "Thing identifier for remote things", baseType = "STRING") String identifier) throws Exception {
		// A null identifier leaves the current one unchanged and raises no error.
		if (identifier == null)
			return;

		String oldIdentifier = this.getIdentifier();
		// The new identifier is set before the manager update, since the manager receives this
		// thing together with the old identifier. If the manager update or the persistence step
		// fails, the old identifier is put back and the exception is rethrown.
		this.setIdentifier(identifier);

		try {
			ThingManager.getInstance().updateIdentifier(this, oldIdentifier);
			if (hasID())
				NodeUtilities.setPropertyFromID(getID(), "identifier", getIdentifier());
		} catch (Exception eSet) {
			this.setIdentifier(oldIdentifier);
			throw eSet;
		}
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetLocalPropertyBinding", description = "Get the property binding for a property", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = "dataShape:LocalPropertyBinding")
	public InfoTable GetLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {

		return getBindingHelper().GetLocalPropertyBinding(propertyName);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveLocalPropertyBinding", description = "Remove the local property binding for a property", category = "Bindings")
	public void RemoveLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {

		// Removing a binding that does not exist throws a plain Exception, not an
		// InvalidRequestException.
		LocalPropertyBinding binding = this.getLocalPropertyBinding(propertyName);
		if (binding == null)
			throw new Exception("Property [" + propertyName + "] was not bound on [" + this.getName() + "]");

		// The binding is deactivated while its object is still available, before the helper drops
		// it.
		getOutgoingPropertyBindingProcessor().deactivatePropertyBinding(binding);
		getBindingHelper().RemoveLocalPropertyBinding(propertyName);

	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetLocalPropertyBinding", description = "Set the property binding for a property", category = "Bindings")
	public void SetLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "sourceThingName", description = "Thing name to bind to", baseType = "STRING") String sourceThingName,
			@BrilabexServiceParameter(name = "sourcePropertyName", description = "Source property name", baseType = "STRING") String sourcePropertyName) throws Exception {

		// deactivate any existing binding on this property
		LocalPropertyBinding binding = this.getLocalPropertyBinding(propertyName);
		// The old binding is stopped first so it does not keep running alongside the new one.
		if (binding != null)
			getOutgoingPropertyBindingProcessor().deactivatePropertyBinding(binding);

		// set the property based binding
		getBindingHelper().SetLocalPropertyBinding(propertyName, sourceThingName, sourcePropertyName);

		// activate the binding manually
		binding = this.getLocalPropertyBinding(propertyName);
		getOutgoingPropertyBindingProcessor().activatePropertyBinding(binding);

	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetRemotePropertyBinding", description = "Get the remote property binding for a property", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = "dataShape:RemotePropertyBinding")
	public InfoTable GetRemotePropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {

		return getBindingHelper().GetRemotePropertyBinding(propertyName);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveRemotePropertyBinding", description = "Remove the remote property binding for a property", category = "Bindings")
	public void RemoveRemotePropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {

		getBindingHelper().RemoveRemotePropertyBinding(propertyName);

		// Remote property bindings are reinitialized after every change so the new set takes
		// effect at once.
		this.initializeRemotePropertyBindings();
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetRemotePropertyBinding", description = "Set the remote property binding for a property", category = "Bindings")
	public void SetRemotePropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "sourcePropertyName", description = "Source property name", baseType = "STRING") String sourcePropertyName,
			@BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout,
			@BrilabexServiceParameter(name = "pushType", description = "Push type", baseType = "STRING") String pushType,
			@BrilabexServiceParameter(name = "pushThreshold", description = "Push threshold", baseType = "NUMBER") Double pushThreshold)
			throws Exception {
		getBindingHelper().SetRemotePropertyBinding(propertyName, sourcePropertyName, timeout, pushType, pushThreshold);

		// Remote property bindings are reinitialized after every change so the new set takes
		// effect at once.
		this.initializeRemotePropertyBindings();
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetRemoteServiceBinding", description = "Get the remote service binding for a service", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Service binding", baseType = "INFOTABLE", aspects = "dataShape:RemoteServiceBinding")
	public InfoTable GetRemoteServiceBinding(@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING") String serviceName) throws Exception {

		return this.getBindingHelper().GetRemoteServiceBinding(serviceName);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveRemoteServiceBinding", description = "Remove the remote service binding for a service", category = "Bindings")
	public void RemoveRemoteServiceBinding(@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING") String serviceName) throws Exception {
		this.getBindingHelper().RemoveRemoteServiceBinding(serviceName);

		// Remote service bindings are reinitialized after every change so the new set takes effect
		// at once.
		this.initializeRemoteServiceBindings();
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetRemoteServiceBinding", description = "Set the remote service binding for a service", category = "Bindings")
	public void SetRemoteServiceBinding(@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING") String serviceName,
			@BrilabexServiceParameter(name = "sourceServiceName", description = "Source service name", baseType = "STRING") String sourceServiceName,
			@BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout) throws Exception {

		this.getBindingHelper().SetRemoteServiceBinding(serviceName, sourceServiceName, timeout);

		// Remote service bindings are reinitialized after every change so the new set takes effect
		// at once.
		this.initializeRemoteServiceBindings();

	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetRemoteEventBinding", description = "Get the remote event binding for a event", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Event binding", baseType = "INFOTABLE", aspects = "dataShape:RemoteEventBinding")
	public InfoTable GetRemoteEventBinding(@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName) throws Exception {

		return getBindingHelper().GetRemoteEventBinding(eventName);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveRemoteEventBinding", description = "Remove the remote event binding for a event", category = "Bindings")
	public void RemoveRemoteEventBinding(@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName) throws Exception {

		getBindingHelper().RemoveRemoteEventBinding(eventName);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetRemoteEventBinding", description = "Set the remote event binding for a event", category = "Bindings")
	public void SetRemoteEventBinding(@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
			@BrilabexServiceParameter(name = "sourceEventName", description = "Source event name", baseType = "STRING") String sourceEventName) throws Exception {

		getBindingHelper().SetRemoteEventBinding(eventName, sourceEventName);

	}

	@BrilabexServiceDefinition(name = "UpdatePropertyValues", description = "Write property values for a thing", category = "Properties")
	public void UpdatePropertyValues(
			@BrilabexServiceParameter(name = "values", description = "Collection of properties to be updated", baseType = "INFOTABLE", aspects = { "dataShape:NamedVTQ" }) InfoTable values)
			throws Exception {
		// A null table is a no-op.
		if (values == null)
			return;

		HashMap<String, VTQList> pendingWrites = new HashMap<String, VTQList>();

		for (ValueCollection row : values.getRows()) {
			String propName = row.getStringValue("name");
			// Every row is checked before anything is written, because writes are only collected
			// here and applied once at the end. One unknown name therefore leaves every property
			// unwritten.
			if (!hasProperty(propName))
				throw new Exception("Invalid Property Name: [" + propName + "]");

			Object rawValue = row.getValue("value");
			// A row whose value is null is skipped entirely, so it cannot be used to write a null.
			if (rawValue != null) {
				// rows with a null value are not written
				DateTime rawTimestamp = (DateTime) row.getValue("timestamp");
				String rawQuality = (String) row.getValue("quality");
				QualityStatus quality = QualityStatus.GOOD;
				try {
					// A missing or unrecognized quality string falls back to GOOD. A null makes
					// valueOf throw, and that is caught here too.
					quality = QualityStatus.valueOf(rawQuality);
				} catch (Exception eParse) {
				}

				DateTime timestamp;
				// A missing timestamp becomes the current server time at the moment the row is
				// processed.
				if (rawTimestamp == null)
					timestamp = DateTime.now();
				else
					timestamp = rawTimestamp;
				// The raw value is converted to the property's declared base type. If the
				// conversion throws, the call fails before any property is written.
				VTQ vtq = new VTQ(BaseTypes.ConvertToPrimitive(rawValue, getPropertyType(propName)), timestamp, quality);

				// Several rows for the same property are queued in row order rather than
				// overwriting each other. For example, two rows for "Temp" give one list of two
				// VTQs.
				if (!pendingWrites.containsKey(propName))
					pendingWrites.put(propName, new VTQList());
				VTQList writeQueue = pendingWrites.get(propName);
				writeQueue.add(vtq);
			}
		}
		// All collected values are forced in a single call, after validation has passed for every
		// row.
		forcePropertiesVTQ(pendingWrites);
	}

}
