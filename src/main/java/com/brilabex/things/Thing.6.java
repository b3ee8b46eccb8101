package com.brilabex.things;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.things.alerts.AlertList;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.PropertyBindingTarget;
import com.brilabex.things.bindings.collections.PropertyBindingTargetCollection;
import com.brilabex.things.collections.ThingPropertyCollection;
import com.brilabex.things.events.AnyDataChangeEvent;
import com.brilabex.things.events.DataChangeEvent;
import com.brilabex.things.events.QueuedEvent;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.VTQList;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.HashMap;
import java.util.HashSet;
import org.slf4j.Logger;

@BrilabexPropertyDefinitions(properties = {
        @BrilabexPropertyDefinition(name="name", description="Thing name", baseType="STRING", category = "Metadata", isLocalOnly = true,
                aspects={"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name="description", description="Thing description", baseType="STRING", category = "Metadata", isLocalOnly = true,
                aspects={"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name="thingTemplate", description="Thing Template", baseType="THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true,
                aspects={"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name="tags", description="Thing Tags", baseType="TAGS", category = "Metadata", isLocalOnly = true,
                aspects={"isPersistent:false","isReadOnly:true","tagType:ModelTags", "isBuiltIn:true"})
    }
)
@BrilabexEventDefinitions(events = {
        @BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category="Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category="Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category="Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category="Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category="Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category="Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true)
    }
)
@BrilabexHandlerDefinitions(handlers = {
        @BrilabexHandlerDefinition(name="Script", description="Script handler", isUserDefinable=true,
                className="com.brilabex.dsl.DSLServiceHandler"),
        @BrilabexHandlerDefinition(name="Reflection", description="Reflection handler", isUserDefinable=false,
                className="com.brilabex.handlers.ReflectionServiceHandler")
    }
)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IBindingProvider, IAlertProvider {

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);
    protected ThingPropertyCollection _propertyCollection = new ThingPropertyCollection();

    // Writes the value and, only while the thing is running, runs change detection, DataChange,
    // AnyDataChange, federation notice, binding push and alert checks. Persistence below runs
    // whether or not the thing is running. The return value is non-null only when
    // deferNotifications is set and the property has a DataChange subscriber.
    public QueuedEvent rawSetPropertyVTQ(ThingProperty property, VTQ value, boolean deferNotifications)
            throws Exception {
        // Writes a property value, checks data change thresholds and generates data change events.
        VTQ oldValue = property.clone();
        // oldValue is a snapshot cloned before setVTQ below, so the change tests and the events
        // still see the previous value.
        QueuedEvent dataChangeEvent = null;
        PropertyDefinition propertyDefinition = property.getPropertyDefinition();
        // This check runs before any mutation, so a rejected write leaves the stored value
        // untouched.
        if (isBuiltInProperty(propertyDefinition.getName())) {
            throw new InvalidRequestException("Built-In Properties Are Not Writeable", StatusCode.STATUS_FORBIDDEN);
        }

        if (propertyDefinition.getBaseType() == BaseTypes.THINGNAME && value.getValue().getStringValue().equals(this.getName())) {
            throw new Exception("You Cannot Assign a Thing As a THINGNAME Property To Itself");
        }
        // coerce types
        if (value.getValue().getBaseType() != propertyDefinition.getBaseType()) {
            // This coerces the primitive inside the caller's VTQ, so the caller's object holds the
            // converted type afterwards.
            value.setValue(BaseTypes.ConvertToPrimitive(value.getValue().getValue(), propertyDefinition.getBaseType()));
        }
        
        // store a copy of the value, not the caller's object
        VTQ newValue = value.clone();
        property.setVTQ(newValue);
        
        // Without a running thing the value is still stored and may be persisted, but no events,
        // bindings or alerts run.
        if (this.isRunning()) {
            
            boolean hasChanged = false;

            switch (propertyDefinition.getDataChangeType()) {
                case ALWAYS:
                    hasChanged = true;
                    break;
                case NEVER:
                    hasChanged = false;
                    break;
                case ON:
                    // ON and OFF look only at the new value, so writing true twice fires ON twice.
                    hasChanged = BaseTypes.isTrue(newValue.getValue());
                    break;
                case OFF:
                    hasChanged = !BaseTypes.isTrue(newValue.getValue());
                    break;
                case VALUE:
                    if (propertyDefinition.getBaseType() == BaseTypes.NUMBER) {
                        Double lastValue = ((NumberPrimitive) oldValue.getValue()).getValue();
                        Double currentValue = ((NumberPrimitive) newValue.getValue()).getValue();
                        // Double.equals counts two NaN values as equal, so NaN to NaN is no
                        // change. NaN on only one side is always a change, because subtracting
                        // with NaN would give NaN and the threshold test would be false.
                        if (!(lastValue.equals(currentValue))) {
                            if (lastValue.isNaN() || currentValue.isNaN()) {
                                hasChanged = true;
                            } else {
                                // The threshold is strict, so a step equal to it is not a change.
                                // With a threshold of 0.5, going from 10.0 to 10.4 is no change,
                                // and going from 10.0 to 10.6 is a change.
                                Double difference = Math.abs(currentValue - lastValue);
                                Double limit = propertyDefinition.getDataChangeThreshold();
                                hasChanged = difference > limit;
                            }
                        }
                        break;
                    } else if (propertyDefinition.getBaseType() == BaseTypes.INTEGER) {
                        Integer lastValue = ((IntegerPrimitive) oldValue.getValue()).getValue();
                        Integer currentValue = ((IntegerPrimitive) newValue.getValue()).getValue();
                        if (!(lastValue.equals(currentValue))) {
                            Integer difference = Math.abs(currentValue - lastValue);
                            // The threshold is truncated to an int. A threshold of 2.7 becomes 2,
                            // so a step of 2 is no change and a step of 3 is a change.
                            Integer limit = propertyDefinition.getDataChangeThreshold().intValue();
                            hasChanged = difference > limit;
                        }
                        break;
                    }
                    // Non-numeric types count a missing old primitive as a change; otherwise any
                    // non-zero comparison result counts as a change.
                    hasChanged = oldValue.getValue() == null ? true : newValue.getValue().compareTo(oldValue.getValue().getValue()) != 0;
                    break;
                default:
                    break;
            }

            if (hasChanged) {

                // The event object is only built when this property has an external or local
                // DataChange subscriber.
                if (property.getExternalSubscriptions("DataChange").isSubscribed() || property.getLocalSubscriptions("DataChange").isSubscribed()) {
                    BrilabexEvent event = DataChangeEvent.createDataChangeEvent(this, propertyDefinition, oldValue, newValue);
                    if (!deferNotifications) {
                        this.publishPropertyEvent(property, event);
                    } else {
                        // In deferred mode the event is handed back instead of published. The
                        // caller publishes it later through processQueuedDataChangeEvent.
                        dataChangeEvent = new QueuedEvent(property, event, newValue);
                    }
                }

                // AnyDataChange is dispatched at once, even when deferNotifications is set.
                if (this.isSubscribed("AnyDataChange")) {
                    BrilabexEvent event = AnyDataChangeEvent.createDataChangeEvent(this, propertyDefinition, oldValue, newValue);
                    this.dispatchEvent(event);
                }

                // Only published things send property changes to the federation subsystem.
                if (this.isPublished()) {
                    FederationSubsystem.getSubsystemInstance().notifyPropertyChanged(this.getName(), propertyDefinition.getName(), newValue);
                }
            }

            // Binding targets receive the new value on every running write, whether or not
            // hasChanged is true. Each target write goes through its own rawSetPropertyVTQ, so
            // chains of bindings run here on the same call.
            if (property.hasBindings()) {
                for (PropertyBindingTarget target : property.getBindingTargets().values()) {
                    target.getThing().internalSetPropertyVTQ(target.getPropertyName(), newValue, true);
                }
            }
            
            // Alerts are checked on every running write, not only when the value counts as
            // changed, and they get both new and old values.
            AlertList alerts = this.getAlertsForProperty(propertyDefinition.getName());
            if (CollectionUtilities.isNonEmpty(alerts)) {
                alerts.checkAlerts(newValue, oldValue);
            }
            
        }

        // if it's a persistent property and we have an id persist it
        if (propertyDefinition.isPersistent() && this.hasID()) {

            // Value, time and quality are stored as three separate node properties, read back from
            // the property after the write.
            NodeUtilities.setPropertyFromID(this.getID(), ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "value"), property.getValue().getSerializedValue());
            NodeUtilities.setPropertyFromID(this.getID(), ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "time"), property.getTime().getMillis());
            NodeUtilities.setPropertyFromID(this.getID(), ThingUtilities.createPersistentPropertyName(propertyDefinition.getName(), "quality"), property.getQuality().name());

        }
        return dataChangeEvent;
    }

    // This sets the value directly, with no checks, events or persistence. An unknown name is
    // silently ignored.
    protected void initializeProperty(String propertyName, IPrimitiveType value) throws Exception {
        ThingProperty property = this.internalGetProperty(propertyName);
        if (property != null) {
            property.setVTQ(new VTQ(value));
        }
    }

    // An unknown name throws here. This entry point never defers notifications.
    public QueuedEvent internalSetPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate) throws Exception {

        ThingProperty property = this.internalGetProperty(propertyName);
        if (property == null) {
            throw new Exception("Invalid Property Name: [" + propertyName + "]");
        }

        return this.internalSetPropertyVTQ(property, newValue, withUpdate, false);
    }

    // The two handlers are public, overridable hooks; in this class both delegate to
    // rawSetPropertyVTQ.
    public QueuedEvent internalSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate, boolean deferNotifications) throws Exception {

        if (withUpdate) {
            return this.handleSetPropertyWithUpdate(property, newValue, deferNotifications);
        } else {
            return this.handleSetPropertyWithoutUpdate(property, newValue, deferNotifications);
        }

    }

    public QueuedEvent handleSetPropertyWithUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications) throws Exception {

        return this.rawSetPropertyVTQ(property, newValue, deferNotifications);

    }

    public QueuedEvent handleSetPropertyWithoutUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications) throws Exception {

        return this.rawSetPropertyVTQ(property, newValue, deferNotifications);

    }

    @Override
    public void forcePropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception {

        if (pendingWrites.size() > 0) {
            for (String propName : pendingWrites.keySet()) {
                this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propName, ThreadLocalContext.getSecurityContext(), false);
            }
        }

        // use this queue to store any data change events until done processing
        HashSet<QueuedEvent> queuedEvents = new HashSet<QueuedEvent>();

        for (String propertyName : pendingWrites.keySet()) {
            for (VTQ value : pendingWrites.get(propertyName)) {
                // Arguments: without update, notifications deferred, and the read-only flag
                // bypassed.
                QueuedEvent dataChangeEvent = this.setPropertyVTQ(propertyName, value, false, true, true);
                if (dataChangeEvent != null) {
                    queuedEvents.add(dataChangeEvent);
                }
            }
        }

        // notify any events we've accrued from this point on
        for (QueuedEvent event : queuedEvents) {
            this.processQueuedDataChangeEvent(event.getProperty(), event.getEvent(), event.getNewValue());
        }

    }

    @Override
    public void setPropertyValue(String propertyName, IPrimitiveType newValue) throws Exception {
        VTQ newVTQ = new VTQ(newValue);
        this.setPropertyVTQ(propertyName, newVTQ, true);
    }

    public QueuedEvent setPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate) throws Exception {
        return this.setPropertyVTQ(propertyName, newValue, withUpdate, false, false);
    }

    // When the thing is not running, the write is logged and dropped and null is returned with no
    // exception. Lookup, authorization and preprocessing all run before the read-only test, so
    // preprocessing also sees writes that are then refused.
    public QueuedEvent setPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate, boolean deferNotifications, boolean bypassReadOnly) throws Exception {
        QueuedEvent dataChangeEvent = null;

        if (this.isRunning()) {

            // find the property
            ThingProperty property = this._propertyCollection.get(propertyName);
            if (property == null) {
                // throw exception - no such property
                throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]", StatusCode.STATUS_NOT_FOUND);
            }

            this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyName, ThreadLocalContext.getSecurityContext(), true);

            preprocessSetPropertyVTQ(property, newValue, withUpdate);

            if (property.getPropertyDefinition().isReadOnly() && !bypassReadOnly) {
                throw new InvalidRequestException("Property [" + propertyName + "] in [" + this.getName() + "] is read only", StatusCode.STATUS_NOT_ACCEPTABLE);
            }

            LocalPropertyBinding propertyBinding = property.getBinding();

            if (propertyBinding != null) {
                // A missing source thing for a bound property is logged and thrown, and nothing is
                // written.
                Thing boundThing = ThingUtilities.findThingDirect(propertyBinding.getSourceThingName());
                if (boundThing == null) {
                    String message = "Thing [" + propertyBinding.getSourceThingName() + "] for bound property [" + propertyName + "] in " + this.getName() + " does not exist";
                    _logger.error(message);
                    throw new Exception(message);
                }
                // A bound property is never written locally. The write goes to the source thing
                // with update and no deferral, so this path always returns null.
                boundThing.setPropertyVTQ(propertyBinding.getSourceName(), newValue, true, false, bypassReadOnly);
            } else {
                dataChangeEvent = this.internalSetPropertyVTQ(property, newValue, withUpdate, deferNotifications);
            }

        } else {
            LogUtilities.logInstanceError(this.getName(), _logger, "Attempt To Write Property [{}] Failed - Thing Not Running", propertyName);
        }
        
        return dataChangeEvent;

    }

    // Publishes the deferred event, then pushes the new value with update to every binding target
    // of the property.
    public void processQueuedDataChangeEvent(ThingProperty property, BrilabexEvent event, VTQ newValue) throws Exception {

        this.publishPropertyEvent(property, event);
        // see if there are any bindings for this property so it can push the data change

        PropertyBindingTargetCollection targetBindings = property.getBindingTargets();
        for (PropertyBindingTarget target : targetBindings.values()) {
            target.getThing().internalSetPropertyVTQ(target.getPropertyName(), newValue, true);
        }

    }

    @Override
    public void setPropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception {

        if (pendingWrites.size() > 0) {
            for (String propName : pendingWrites.keySet()) {
                this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propName, ThreadLocalContext.getSecurityContext(), false);
            }
        }

        // use this queue to store any data change events until done processing
        HashSet<QueuedEvent> queuedEvents = new HashSet<QueuedEvent>();

        for (String propertyName : pendingWrites.keySet()) {
            for (VTQ value : pendingWrites.get(propertyName)) {
                QueuedEvent dataChangeEvent = this.setPropertyVTQ(propertyName, value, true, true, false);
                if (dataChangeEvent != null) {
                    queuedEvents.add(dataChangeEvent);
                }
            }
        }

        // notify any events we've accrued from this point on
        for (QueuedEvent event : queuedEvents) {
            this.processQueuedDataChangeEvent(event.getProperty(), event.getEvent(), event.getNewValue());
        }

    }

    // Properties the caller is not authorized for are silently left out. Any other
    // InvalidRequestException propagates. Values are returned as clones, not the stored
    // primitives.
    public ValueCollection getPropertyValues() throws Exception {

        ValueCollection values = new ValueCollection();
        // return all properties
        for (String propName : this.getProperties().keySet()) {
            try {
                ThingProperty prop = this.getProperty(propName);
                this.checkDemandRead(prop);
                values.put(propName, prop.getValue().clone());
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
                // If we were unauthorized, simply skip that property value in the table
            }
        }
        
        return values;

    }

    /**
     * Retrieve property values
     *
     * @param names set of property names to retrieve
     * @return info table with the values of the named properties
     */
    public InfoTable getNamedPropertyValuesAsInfoTable(HashSet<String> names) throws Exception {
        InfoTable it = new InfoTable();

        ValueCollection values = new ValueCollection();
        // return only the named properties
        for (String propertyName : names) {
            try {
                ThingProperty prop = this.getProperty(propertyName);
                // An unknown name raises NOT_FOUND, which is not swallowed below, so it fails the
                // whole call. An empty set yields a table with no fields and one empty row.
                if (prop == null) {
                    throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]", StatusCode.STATUS_NOT_FOUND);
                }
                this.checkDemandRead(prop);
                it.addField(prop.getPropertyDefinition());
                values.put(propertyName, prop.getValue().clone());
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
                // If we were unauthorized, simply skip that property value in the table
            }
        }

        it.addRow(values);
        
        return it;

    }

    @Override
    public InfoTable getPropertyValuesAsInfoTable() throws Exception {

        InfoTable it = new InfoTable();
        ValueCollection values = new ValueCollection();

        for (String propertyName : this.getProperties().keySet()) {

            try {
                ThingProperty prop = this.internalGetProperty(propertyName);

                // Unlike getPropertyValues, this also checks the PropertyRead permission before
                // the demand-read check.
                this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
                this.checkDemandRead(prop);
                it.addField(prop.getPropertyDefinition());
                values.put(propertyName, prop.getValue().clone());
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
                // If we were unauthorized, simply skip that property value in the table
            }
        }
        // The result always holds exactly one row, with one field per readable property.
        it.addRow(values);
        return it;

    }

    public InfoTable getPropertyValuesAsVariantInfoTable() throws Exception {

        // The result holds one NamedVTQ row per readable property. If no property is readable, the
        // table has no rows.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NamedVTQ");

        for (String propertyName : this.getProperties().keySet()) {
            try {
                ThingProperty prop = this.internalGetProperty(propertyName);

                this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
                this.checkDemandRead(prop);
                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(propertyName));
                values.put("value", prop.getValue().clone());
                values.put("time", new DatetimePrimitive(prop.getTime()));
                values.put("quality", new StringPrimitive(prop.getQuality().name()));
                it.addRow(values);
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
                // If we were unauthorized, simply skip that property value in the table
            }
        }
        
        return it;

    }

    @Override
    public InfoTable getPropertyValuesAsVTQInfoTable() throws Exception {

        InfoTable it = new InfoTable();
        ValueCollection values = new ValueCollection();

        for (String propertyName : this.getProperties().keySet()) {
            try {
                ThingProperty prop = this.internalGetProperty(propertyName);

                this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
                this.checkDemandRead(prop);
                // Each field is typed INFOTABLE and holds a table built from that property's
                // value, time and quality.
                it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
                values.put(propertyName, new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(prop)));
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
                // If we were unauthorized, simply skip that property value in the table
            }
        }
        it.addRow(values);
        return it;

    }

    public InfoTable getNamedPropertyValuesAsVTQInfoTable(HashSet<String> names) throws Exception {

        InfoTable it = new InfoTable();
        ValueCollection values = new ValueCollection();

        for (String propertyName : names) {
            try {
                ThingProperty prop = this.internalGetProperty(propertyName);

                this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
                this.checkDemandRead(prop);
                it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
                values.put(propertyName, new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(prop)));

            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
                // If we were unauthorized, simply skip that property value in the table
            }
        }
        it.addRow(values);
        return it;

    }


}
