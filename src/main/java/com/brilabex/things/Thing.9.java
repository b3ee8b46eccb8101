package com.brilabex.things;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.things.alerts.AlertConstants;
import com.brilabex.things.alerts.AlertDefinitionCollection;
import com.brilabex.things.alerts.AlertList;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.structs.Location;
import java.util.Arrays;
import java.util.HashSet;

import org.joda.time.DateTime;

/**
 * Built-in metadata properties. All are local-only, not persisted and read-only, and they are
 * declared on every Thing.
 */
@BrilabexPropertyDefinitions(properties = {
        @BrilabexPropertyDefinition(name="name", description="Thing name", baseType="STRING", category="Metadata",  isLocalOnly = true,  aspects={"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name="description", description="Thing description", baseType="STRING", category="Metadata", isLocalOnly = true, aspects={"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name="thingTemplate", description="Thing Template", baseType="THINGTEMPLATENAME", category="Metadata", isLocalOnly = true, aspects={"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name="tags", description="Thing Tags", baseType="TAGS", category="Metadata", isLocalOnly = true, aspects={"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"})

})
@BrilabexEventDefinitions(events = {
        //Common Events
        @BrilabexEventDefinition(name="DataChange", description="Data change event", dataShape="DataChangeEvent", category="Data", isInvocable=false, isPropertyEvent=true,  isLocalOnly = true),
        @BrilabexEventDefinition(name="AnyDataChange", description="Data change event for any property", dataShape="AnyDataChangeEvent", category="Data", isInvocable=false, isPropertyEvent=false,  isLocalOnly = true),
        @BrilabexEventDefinition(name="ThingStart", description="Thing start event", dataShape="ThingStartEvent", category="Lifecycle", isInvocable=false, isPropertyEvent=false,  isLocalOnly = true),

        //Standard Alert Events
        @BrilabexEventDefinition(name="Alert", description="Alert event", dataShape="AlertEvent", category="Alerts", isInvocable=false, isPropertyEvent=true,  isLocalOnly = true),
        @BrilabexEventDefinition(name="AlertReset", description="Alert reset event", dataShape="AlertEvent", category="Alerts", isInvocable=false, isPropertyEvent=true,  isLocalOnly = true),
        @BrilabexEventDefinition(name="AlertAck", description="Alert acknowledge event", dataShape="AlertEvent", category="Alerts", isInvocable=false, isPropertyEvent=true,  isLocalOnly = true)

})
@BrilabexHandlerDefinitions(handlers = {
        //System defined
        @BrilabexHandlerDefinition(name="Script", description="Script handler", isUserDefinable=true, className="com.brilabex.dsl.DSLServiceHandler"),
        @BrilabexHandlerDefinition(name="Reflection", description="Reflection handler", isUserDefinable=false, className="com.brilabex.handlers.ReflectionServiceHandler")

})
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IBindingProvider, IAlertProvider {

	// Names of the events whose subscriptions carry a source property. AddDynamicSubscription and
	// RemoveDynamicSubscription check this set to decide whether propertyName applies.
	protected static final HashSet<String> PROPERTY_EVENTS = new HashSet<String>(Arrays.asList("DataChange", "AnyDataChange", AlertConstants.ALERT_EVENT, AlertConstants.ALERTACK_EVENT, AlertConstants.ALERTRESET_EVENT));

	@BrilabexServiceDefinition(isLocalOnly = true, name="RemoveAlert", description="Remove an alert for a property", category="Alerts")
	public void RemoveAlert(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "name", description = "Alert name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "persistent", description = "Persist this change", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
									 )
	throws Exception {
		// The alert helper removes the definition first, and the persistent flag controls whether
		// the change is saved. After that, the same alert is dropped from this property's current
		// alert list.
		getAlertHelper().RemoveAlert(property, name, persistent);

		// A property that has no current alerts returns null, and the call below is skipped for
		// it.
		AlertList alerts = this.getAlertsForProperty(property);
		if(alerts != null)
		    alerts.deleteAlert(name);

	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="GetAlertDefinitions", description="Get alert definitions for a property", category="Alerts")
	@BrilabexServiceResult(name="AlertDefinitions", description="Alert definition", baseType="INFOTABLE", aspects = { "dataShape:AlertDefinition" })
	public InfoTable GetAlertDefinitions(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property
									 )
	throws Exception {
		// Delegates to the alert helper. Any lookup or error behaviour for an unknown property
		// comes from the helper.
		return getAlertHelper().GetAlertDefinitions(property);
	}

    @BrilabexServiceDefinition(isLocalOnly = true, name="GetEffectiveAlertDefinitions", description="Get effective alert definitions for a property", category="Alerts")
    @BrilabexServiceResult(name="AlertDefinitions", description="Alert definition", baseType="INFOTABLE", aspects = { "dataShape:AlertDefinition" })
    public InfoTable GetEffectiveAlertDefinitions(
            @BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property
    )
    throws Exception {
        // Starts from an empty table that already has the AlertDefinition shape. Callers then get
        // an empty table, not null, when the property has no effective alerts.
        InfoTable it = AlertList.createAlertDefinitionInfoTable();

        // This reads the effective alert configuration. GetAlertDefinitions instead goes through
        // the alert helper.
        AlertDefinitionCollection alerts = this.getEffectiveAlertConfiguration().getAlertDefinitionsForProperty(property);
        if(alerts != null)
            it = alerts.toInfoTable();

        return it;
    }

    @BrilabexServiceDefinition(isLocalOnly = true, name="HasAlertDefinition", description="Get alert definition for a property", category="Alerts")
    @BrilabexServiceResult(name="result", description="Has alert definition", baseType="BOOLEAN")
    public Boolean HasAlertDefinition(
            @BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "name", description = "Alert name", baseType = "STRING") String name
    )
    throws Exception {
        // True when the named alert is defined for the property, as reported by the alert helper.
        return getAlertHelper().HasAlertDefinition(property, name);
    }


    @BrilabexServiceDefinition(isLocalOnly = true, name="GetAlertDefinition", description="Get alert definition for a property", category="Alerts")
    @BrilabexServiceResult(name="AlertDefinitions", description="Alert definition", baseType="INFOTABLE", aspects = { "dataShape:AlertDefinition" })
    public InfoTable GetAlertDefinition(
            @BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
            @BrilabexServiceParameter(name = "name", description = "Alert name", baseType = "STRING") String name
    )
    throws Exception {
        // Returns the single named definition, using the same AlertDefinition shape as the list
        // services.
        return getAlertHelper().GetAlertDefinition(property, name);
    }

	// Every typed Set/Get alert parameter pair below only forwards to the alert helper. The
	// persistent flag defaults to false through its aspect, so by default a set value is not
	// saved.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetNumberAlertParameter", description = "Set a numeric alert parameter", category = "Alerts")
	public void SetNumberAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "NUMBER") Double value,
			@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
										  )
	throws Exception {
		getAlertHelper().SetNumberAlertParameter(property, alertName, parameterName, value, persistent);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="GetNumberAlertParameter", description="Get a numeric alert parameter", category="Alerts")
	@BrilabexServiceResult(name="value", description="Alert parameter value", baseType="NUMBER")
	public Double GetNumberAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
									  )
	throws Exception {
		return getAlertHelper().GetNumberAlertParameter(property, alertName, parameterName);
	}

	// Integer twin of SetNumberAlertParameter. The value keeps the INTEGER base type and is not
	// widened to a number.
	@BrilabexServiceDefinition(isLocalOnly = true, name="SetIntegerAlertParameter", description="Set a numeric alert parameter", category="Alerts")
	public void SetIntegerAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "INTEGER") Integer value,
			@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
										  )
	throws Exception {
		getAlertHelper().SetIntegerAlertParameter(property, alertName, parameterName, value, persistent);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="GetIntegerAlertParameter", description="Get a numeric alert parameter", category="Alerts")
	@BrilabexServiceResult(name="value", description="Alert parameter value", baseType="INTEGER")
	public Integer GetIntegerAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
									  )
	throws Exception {
		return getAlertHelper().GetIntegerAlertParameter(property, alertName, parameterName);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="SetBooleanAlertParameter", description="Set a boolean alert parameter", category="Alerts")
	public void SetBooleanAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "BOOLEAN") Boolean value,
			@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
										  )
	throws Exception {
		getAlertHelper().SetBooleanAlertParameter(property, alertName, parameterName, value, persistent);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="GetBooleanAlertParameter", description="Get a boolean alert parameter", category="Alerts")
	@BrilabexServiceResult(name="value", description="Alert parameter value", baseType="BOOLEAN")
	public Boolean GetBooleanAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
									  )
	throws Exception {
		return getAlertHelper().GetBooleanAlertParameter(property, alertName, parameterName);
	}


	// Joda DateTime values are passed through unchanged to the helper.
	@BrilabexServiceDefinition(isLocalOnly = true, name="SetDateTimeAlertParameter", description="Set a date alert parameter", category="Alerts")
	public void SetDateTimeAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "DATETIME") DateTime value,
			@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
										  )
	throws Exception {
		getAlertHelper().SetDateTimeAlertParameter(property, alertName, parameterName, value, persistent);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="GetDateTimeAlertParameter", description="Get a date alert parameter", category="Alerts")
	@BrilabexServiceResult(name="value", description="Alert parameter value", baseType="DATETIME")
	public DateTime GetDateTimeAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
									  )
	throws Exception {
		return getAlertHelper().GetDateTimeAlertParameter(property, alertName, parameterName);
	}


	// Location values are passed through unchanged to the helper.
	@BrilabexServiceDefinition(isLocalOnly = true, name="SetLocationAlertParameter", description="Set a location alert parameter", category="Alerts")
	public void SetLocationAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "LOCATION") Location value,
			@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
										 )
	throws Exception {
		getAlertHelper().SetLocationAlertParameter(property, alertName, parameterName, value, persistent);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="GetLocationAlertParameter", description="Get a location alert parameter", category="Alerts")
	@BrilabexServiceResult(name="value", description="Alert parameter value", baseType="LOCATION")
	public Location GetLocationAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
									 )
	throws Exception {
		return getAlertHelper().GetLocationAlertParameter(property, alertName, parameterName);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="SetStringAlertParameter", description="Set a string alert parameter", category="Alerts")
	public void SetStringAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName,
			@BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "STRING") String value,
			@BrilabexServiceParameter(name = "persistent", description = "Make it persistent", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean persistent
										 )
	throws Exception {
		getAlertHelper().SetStringAlertParameter(property, alertName, parameterName, value, persistent);
	}

	@BrilabexServiceDefinition(isLocalOnly = true, name="GetStringAlertParameter", description="Get a string alert parameter", category="Alerts")
	@BrilabexServiceResult(name="value", description="Alert parameter value", baseType="STRING")
	public String GetStringAlertParameter(
			@BrilabexServiceParameter(name = "property", description = "Property name", baseType = "STRING") String property,
			@BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
			@BrilabexServiceParameter(name = "parameterName", description = "Parameter name", baseType = "STRING") String parameterName
									 )
	throws Exception {
		return getAlertHelper().GetStringAlertParameter(property, alertName, parameterName);
	}

	// Subscribes a local service on this thing to an event. The event comes from another thing
	// when thingName is given, otherwise from this thing. Checks run in order: thing, property,
	// event, service. The first one that fails throws, and nothing is registered before that.
	@BrilabexServiceDefinition(isLocalOnly = true, name="AddDynamicSubscription", description="Add a dynamic subscription", category="Subscriptions")
    public void AddDynamicSubscription(
			@BrilabexServiceParameter(name = "thingName", description = "Thing name", baseType = "THINGNAME") String thingName,
			@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "serviceName", description = "Local service name", baseType = "STRING") String serviceName
									   )
	throws Exception {
    	    Subscription subscription = new Subscription();
    	    subscription.setEnabled(true);
		subscription.setSourceName(this.getName());
		subscription.setSourceType(RelationshipTypes.BrilabexRelationshipTypes.Thing);

		// An empty or null thingName means this thing is the event source. Later checks then use
		// this thing's own definitions.
		Thing thing = this;
		if(StringUtilities.isNonEmpty(thingName)){
			// An unknown name returns null here and is rejected. That way a missing source never
			// reaches the property and event checks below.
			thing = ThingUtilities.findThingDirect(thingName);
			if(thing == null){
				throw new Exception("Validation Failure: Attempting A Dynamic Subscription To An Invalid Thing [" + thingName + "]");
			}
			subscription.setSource(thingName);
		}

		// A property name matters only for events in PROPERTY_EVENTS. For any other event,
		// propertyName is ignored and never validated, so a bogus value passes.
		if(PROPERTY_EVENTS.contains(eventName) && StringUtilities.isNonEmpty(propertyName)){
			if(!thing.hasPropertyDefinition(propertyName)){
				throw new Exception("Validation Failure: Attempting A Dynamic Subscription To An Invalid Property [" + propertyName + "] on [" + thingName + "]");
			}
			subscription.setSourceProperty(propertyName);
		}

		// The event must be defined on the source thing, not on this one. When thingName is empty,
		// the error message shows an empty or null name.
		if(!thing.hasEventDefinition(eventName)){
			throw new Exception("Validation Failure: Attempting A Dynamic Subscription To An Invalid Event [" + eventName + "] on [" + thingName + "]");
		}
		subscription.setEventName(eventName);

		// The service is always looked up on this thing, because the handler that runs on each
		// event belongs to the subscriber.
		if(!this.hasServiceDefinition(serviceName)){
			throw new Exception("Validation Failure: Attempting A Dynamic Subscription To An Invalid Service [" + serviceName + "]");
		}
		// If no handler is found, the method returns quietly. Nothing is added and nothing is
		// activated.
		IServiceHandler h = this.getInstanceServiceHandler(serviceName);
		if(h != null){
			// The subscription is added before it is activated, so it is already registered when
			// activation runs.
			this.addActiveSubscription(subscription, h, RelationshipTypes.BrilabexRelationshipTypes.Thing);
			// This uses the same test on thingName as the source lookup. An external thing gets
			// external activation against that thing, and an empty name gets internal activation.
			if(StringUtilities.isNonEmpty(thingName))
			    this.getOutgoingSubscriptionProcessor().activateExternalSubscription(thing, subscription.getEventDescriptor());
			else
			    this.getOutgoingSubscriptionProcessor().activateInternalSubscription(subscription.getEventDescriptor());
		}
    }

    // Removes a subscription made by AddDynamicSubscription. It builds a Subscription from the
    // same arguments, and its event descriptor decides what is deactivated.
    @BrilabexServiceDefinition(isLocalOnly = true, name="RemoveDynamicSubscription", description="Remove a dynamic subscription", category="Subscriptions")
    public void RemoveDynamicSubscription(
			@BrilabexServiceParameter(name = "thingName", description = "Thing name", baseType = "THINGNAME") String thingName,
			@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "serviceName", description = "Local service name", baseType = "STRING") String serviceName
										  )
	throws Exception {
    	    // The subscription is filled in only after every check below passes. It is only used
    	    // to identify what to remove.
    	    Subscription subscription = new Subscription();

		Thing thing = this;
		if(StringUtilities.isNonEmpty(thingName)){
			thing = ThingUtilities.findThingDirect(thingName);
			if(thing == null){
				throw new Exception("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid Thing [" + thingName + "]");
			}
			subscription.setSourceName(thingName);
		}

		// Unlike the add path, a non-empty property name is checked against the source thing
		// whatever the event is.
		if(StringUtilities.isNonEmpty(propertyName)){
			if(!thing.hasPropertyDefinition(propertyName)){
				throw new Exception("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid Property [" + propertyName + "] on [" + thingName + "]");
			}
		}

		if(!thing.hasEventDefinition(eventName)){
			throw new Exception("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid Event [" + eventName + "] on [" + thingName + "]");
		}

		if(!this.hasServiceDefinition(serviceName)){
			throw new Exception("Validation Failure: Attempting To Remove A Dynamic Subscription To An Invalid Service [" + serviceName + "]");
		}
		subscription.setSource(this.getName());
		subscription.setSourceType(RelationshipTypes.BrilabexRelationshipTypes.Thing);
		subscription.setEnabled(true);
		subscription.setEventName(eventName);

		// The property is attached only for property events. For these events it may be null or
		// empty, and that value is still set.
		if(PROPERTY_EVENTS.contains(eventName)){
			subscription.setSourceProperty(propertyName);
		}

		// Removal from the active list needs the local handler. Deactivation below still runs when
		// the handler is null.
		IServiceHandler h = this.getInstanceServiceHandler(serviceName);
		if(h != null){
			this.removeActiveSubscription(subscription, h, RelationshipTypes.BrilabexRelationshipTypes.Thing);
		}
        
		// This uses the same thingName test as AddDynamicSubscription, so the subscription is
		// deactivated on the side it was activated.
		if (StringUtilities.isNonEmpty(thingName))
		    this.getOutgoingSubscriptionProcessor().deactivateExternalSubscription(thing, subscription.getEventDescriptor());
		else
		    this.getOutgoingSubscriptionProcessor().deactivateInternalSubscription(subscription.getEventDescriptor());
    }

}
