package com.brilabex.things.properties;

import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.PropertyBindingTarget;
import com.brilabex.things.bindings.collections.PropertyBindingTargetCollection;
import com.brilabex.things.events.SubscriptionStatus;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.properties.Property;

import java.util.HashMap;

import org.joda.time.DateTime;

/**
 * Extends property definition for Thing use. Maintain subscriptions and binding targets.
 */
public class ThingProperty extends Property {

    /** subscription collection for events originating external to the server */
    protected HashMap<String, SubscriptionStatus> _externalSubscriptionCollection = new HashMap<>();

    /** subscription collection for events originating within the server */
    protected HashMap<String, SubscriptionStatus> _localSubscriptionCollection = new HashMap<>();

    /** local property binding target if applicable */
    protected LocalPropertyBinding _binding = null;

    /** list of targets that subscribe to changes to this property */
    protected PropertyBindingTargetCollection _bindingTargets = new PropertyBindingTargetCollection();

    /**
     * Zero-param constructor.
     */
    public ThingProperty() {
    }

    /**
     * Create a new property of the supplied base type
     *
     * @param baseType basee type of the new property
     */
    public ThingProperty(BaseTypes baseType) {
        // Only the value is assigned, as the default for the base type; this constructor sets no
        // timestamp or quality.
        this._value = BaseTypes.GetDefault(baseType);
    }

    /**
     * Constructs a new property definition with the supplied value, timestamp, and quality.
     *
     * @param value the value to assign to the property
     * @param timestamp the timestamp to assign to the property
     * @param quality the quality to assign to the property
     */
    public ThingProperty(IPrimitiveType value, DateTime timestamp, QualityStatus quality) {
        super(value, timestamp, quality);
    }

    /**
     * Constructs a new property definition with the supplied value.
     *
     * @param value the value to assign to the property
     */
    public ThingProperty(IPrimitiveType value) {
        // The timestamp is the moment of construction and quality is always GOOD.
        super(value, new DateTime(), QualityStatus.GOOD);
    }

    /**
     * Get subscription status information for an event originating from outside the server
     *
     * @param eventName name of the event
     * @return SubscriptionStatus associated with the event
     */
    public SubscriptionStatus getExternalSubscriptions(String eventName) {
        // Created on first request, so this never returns null, and repeated calls with the same
        // event name share one status object.
        SubscriptionStatus status = _externalSubscriptionCollection.get(eventName);
        if (status == null) {
            status = new SubscriptionStatus();
            _externalSubscriptionCollection.put(eventName, status);
        }
        return status;
    }

    /**
     * Get subscription status information for an event originating from within the server
     *
     * @param eventName name of the event
     * @return SubscriptionStatus associated with the event
     */
    public SubscriptionStatus getLocalSubscriptions(String eventName) {
        // Same create-on-first-use rule as the external map, but kept separately, so one event
        // name can have both an external and a local status.
        SubscriptionStatus status = _localSubscriptionCollection.get(eventName);
        if (status == null) {
            status = new SubscriptionStatus();
            _localSubscriptionCollection.put(eventName, status);
        }
        return status;
    }

    /**
     * Test whether associated binding targets are defined
     *
     * @return true, if one or more binding targets are associated with this property
     */
    public boolean hasBindings() {
        return _bindingTargets.size() > 0;
    }

    /**
     * Get the local binding shaddowing the property.
     *
     * @return LocalPropertytBinding shadowed by the property
     */
    public LocalPropertyBinding getBinding() {
        return _binding;
    }

    /**
     * Set the local binding shaddowing the property.
     *
     * @param binding LocalPropertyBinding shadowed by the property
     */
    public void setBinding(LocalPropertyBinding binding) {
        _binding = binding;
    }

    /**
     * Add a target Thing to receive property udpates
     *
     * @param binding definition defining details of the target Thing
     */
    public void addBindingTarget(PropertyBindingTarget binding) {
        // Targets are keyed by the target Thing name, the same key removeBindingTarget takes.
        _bindingTargets.put(binding.getThingName(), binding);
    }

    /**
     * Remove a target Thing from the set of targets receiving property updates
     *
     * @param targetName name of the target Thing to remove
     */
    public void removeBindingTarget(String targetName) {
        _bindingTargets.remove(targetName);
    }

    /**
     * Get the set of Things that subscribe to changes to this property.
     *
     * @return Collection of bound Things
     */
    public PropertyBindingTargetCollection getBindingTargets() {
        // Returns the live collection, not a copy, so changes made by callers are seen by
        // hasBindings and removeBindingTarget.
        return _bindingTargets;
    }

    /**
     * Set the Collection of Things that subscribe to changes to this property.
     *
     * @param bindings Collection of bound Things
     */
    public void setBindingTargets(PropertyBindingTargetCollection bindings) {
        // Replaces the collection by reference; later add and remove calls act on the collection
        // passed in.
        _bindingTargets = bindings;
    }
}
