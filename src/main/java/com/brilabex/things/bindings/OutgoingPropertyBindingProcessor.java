/*
 * Manages the local property bindings declared by one destination thing. Each binding names a
 * source thing, a source property and, through its own name, a property of this thing. Activation
 * registers a PropertyBindingTarget on the source property, and deactivation removes targets by
 * this thing's name. The bulk methods either walk every effective binding, checking first that
 * this thing is enabled and running, or walk only the bindings for one source thing.
 * assignBindings attaches each binding to the matching property of this thing. The per-binding
 * methods log their errors instead of throwing, while assignBindings lets exceptions reach the
 * caller.
 */
package com.brilabex.things.bindings;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.Thing;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.properties.ThingProperty;

import org.slf4j.Logger;

public class OutgoingPropertyBindingProcessor
{

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(OutgoingPropertyBindingProcessor.class);
    protected Thing _thing;

    public OutgoingPropertyBindingProcessor(Thing thing)
    {
        _thing = thing;
    }

    /**
     * Adds one thing reference for the source thing of each effective binding.
     */
    public EntityReferenceCollection getBoundThingList()
    {
        EntityReferenceCollection boundThings = new EntityReferenceCollection();
        for (LocalPropertyBinding binding : _thing.getEffectiveLocalPropertyBindings().values())
        {
            boundThings.addMember(new EntityReference(binding.getSourceThingName(), RelationshipTypes.BrilabexRelationshipTypes.Thing));
        }
        return boundThings;
    }

    public void deactivatePropertyBindings()
    {
        if (!_thing.isEnabled()) return; // No point in processing propertyBindings if we are disabled.
        if (!_thing.isRunning()) return; // No point in processing propertyBindings if we are not running.

        for (LocalPropertyBinding propertyBinding : _thing.getEffectiveLocalPropertyBindings().values())
        {
            deactivatePropertyBinding(propertyBinding);
        }
    }

    public void activatePropertyBindings()
    {
        if (!_thing.isEnabled()) return; // No point in processing propertyBindings if we are disabled.
        if (!_thing.isRunning()) return; // No point in processing propertyBindings if we are not running.

        for (LocalPropertyBinding propertyBinding : _thing.getEffectiveLocalPropertyBindings().values())
        {
            activatePropertyBinding(propertyBinding);
        }

    }

    /**
     * Unlike deactivatePropertyBindings, this does not check whether this thing is enabled or
     * running, and deactivatePropertyBinding does not check either.
     */
    public void deactivatePropertyBindingsForThing(String thingName)
    {
        for (LocalPropertyBinding propertyBinding : _thing.getEffectiveLocalPropertyBindings().values())
        {
            if (propertyBinding.getSourceThingName().equals(thingName))
            {
                deactivatePropertyBinding(propertyBinding);
            }
        }
    }

    /**
     * State is not checked here, but activatePropertyBinding checks both things for each binding.
     */
    public void activatePropertyBindingsForThing(String thingName)
    {
        for (LocalPropertyBinding propertyBinding : _thing.getEffectiveLocalPropertyBindings().values())
        {
            if (propertyBinding.getSourceThingName().equals(thingName))
            {
                activatePropertyBinding(propertyBinding);
            }
        }
    }

    public void activatePropertyBinding(LocalPropertyBinding propertyBinding)
    {
        if (_logger.isDebugEnabled())
            _logger.debug("Activating propertyBinding for " + propertyBinding.getName());

        // A binding whose source thing has this thing's own name is refused and not registered.
        if (propertyBinding.getSourceThingName().equals(_thing.getName()))
        {
            _logger.error("Invalid PropertyBinding in " + propertyBinding.getSourceThingName() + " : Cannot Bind To Yourself");
            return;
        }

        Thing boundThing = ThingUtilities.findThingDirect(propertyBinding.getSourceThingName());
        if (boundThing != null)
        {
            // All four conditions must hold. Otherwise the branches below log which side blocked
            // the binding, and the source side is reported first. For example, a disabled source
            // is reported as such, whatever the state of the destination.
            if (boundThing.isEnabled() && _thing.isEnabled() && boundThing.isRunning() && _thing.isRunning())
            {
                try
                {
                    // The target carries both the thing and its name. Deactivation removes by
                    // name, so the name set here must match _thing.getName().
                    PropertyBindingTarget bindingTarget = new PropertyBindingTarget();
                    bindingTarget.setThing(_thing);
                    bindingTarget.setThingName(_thing.getName());
                    bindingTarget.setPropertyName(propertyBinding.getName());
                    // The source property is looked up on the bound thing by the binding's source
                    // name.
                    ThingProperty sourceProperty = boundThing.internalGetProperty(propertyBinding.getSourceName());
                    if (sourceProperty != null)
                    {
                        sourceProperty.addBindingTarget(bindingTarget);
                    }
                    else
                    {
                        _logger.error("Invalid Source Property For Binding: " + propertyBinding.getSourceThingName() + ":" + propertyBinding.getSourceName());
                    }
                }
                catch (Exception ex)
                {
                    _logger.error("Error notifying things of propertyBinding changes on activate: " + _thing.getName() + " property " + propertyBinding.getSourceName());
                }
            }
            else if (boundThing.isEnabled() && boundThing.isRunning())
            {
                if (!_thing.isEnabled())
                {
                    _logger.warn("Destination Thing in PropertyBinding Was Not Enabled: " + _thing.getName());
                }
                else
                {
                    _logger.warn("Destination Thing in PropertyBinding Was Not Running: " + _thing.getName());
                }
            }
            else
            {
                if (!boundThing.isEnabled())
                {
                    _logger.warn("Thing in PropertyBinding Was Not Enabled: " + propertyBinding.getSourceThingName());
                }
                else
                {
                    _logger.warn("Thing in PropertyBinding Was Not Running: " + propertyBinding.getSourceThingName());
                }
            }
        }
        else
        {
            _logger.error("Invalid Thing in PropertyBinding: " + propertyBinding.getSourceThingName());
        }
    }

    /**
     * Neither thing's state is checked. A missing source property is skipped without logging,
     * whereas activation logs it.
     */
    public void deactivatePropertyBinding(LocalPropertyBinding propertyBinding)
    {
        if (_logger.isDebugEnabled()) _logger.debug("Deactivating propertyBinding for " + propertyBinding.getName());

        Thing boundThing = ThingUtilities.findThingDirect(propertyBinding.getSourceThingName());
        if (boundThing != null)
        {
            try
            {
                ThingProperty sourceProperty = boundThing.internalGetProperty(propertyBinding.getSourceName());
                if (sourceProperty != null)
                {
                    // Removal is keyed only by this thing's name, the same name set on the target
                    // during activation.
                    sourceProperty.removeBindingTarget(_thing.getName());
                }
            }
            catch (Exception ex)
            {
                _logger.error("Error notifying things of propertyBinding changes on deactivate: " + _thing.getName() + " to " + boundThing.getName() + " property " + propertyBinding.getSourceName());
            }
        }
        else
        {
            _logger.error("Invalid Thing in PropertyBinding: " + propertyBinding.getSourceThingName());
        }
    }

    /**
     * The keys of the effective bindings are used as property names on this thing, and each such
     * property receives the binding stored under its key. Nothing is caught here, so a failure
     * stops the loop and reaches the caller.
     */
    public void assignBindings() throws Exception
    {
        LocalPropertyBindingCollection bindings = _thing.getEffectiveLocalPropertyBindings();
        for (String boundProperty : bindings.keySet())
        {
            _thing.internalGetProperty(boundProperty).setBinding(bindings.get(boundProperty));
        }
    }
}
