/*
 * For one thing, finds the other things that bind to its properties. It tells each one's outgoing
 * processor to deactivate or activate the bindings whose source is this thing. References that no
 * longer resolve to a thing are skipped.
 */
package com.brilabex.things.bindings;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.things.Thing;

public class IncomingPropertyBindingProcessor
{

    protected Thing _thing;

    public IncomingPropertyBindingProcessor(Thing thing)
    {
        _thing = thing;
    }

    public Thing getThingReference()
    {
        return _thing;
    }

    public void deactivatePropertyBinders()
    {
        for (EntityReference thingReference : ThingUtilities.getPropertyBinders(getThingReference()))
        {
            Thing thing = (Thing) thingReference.getReference();
            if (thing != null)
            {
                // Matching is by this thing's name, so only the binder's bindings sourced from
                // this thing are changed.
                thing.getOutgoingPropertyBindingProcessor().deactivatePropertyBindingsForThing(_thing.getName());
            }
        }
    }

    public void activatePropertyBinders()
    {
        for (EntityReference thingReference : ThingUtilities.getPropertyBinders(getThingReference()))
        {
            Thing thing = (Thing) thingReference.getReference();
            if (thing != null)
            {
                thing.getOutgoingPropertyBindingProcessor().activatePropertyBindingsForThing(_thing.getName());
            }
        }
    }
}
