/*
 * Records alert events as entries in a stream thing found by the fixed name ALERT_HISTORY_STREAM,
 * through one shared instance. recordAlertHistoryEvent copies the first row of the event's data
 * and adds the event name and source property. It then writes one stream entry stamped with the
 * event time and tagged with the event source. The stream reference is looked up on first use and
 * kept. Any failure during the write is logged and not rethrown.
 */
package com.brilabex.things.alerts.history;

import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.streams.StreamThing;
import com.brilabex.things.alerts.AlertEvent;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import org.slf4j.Logger;

public class AlertHistoryManager
{

    public static final String ALERT_HISTORY_STREAM = "AlertHistoryStream";
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AlertHistoryManager.class);

    private StreamThing _alertHistoryStream = null;

    /**
     * Declared volatile so that the double-checked locking in getInstance hands other threads a
     * fully constructed instance.
     */
    private static volatile AlertHistoryManager singleton = null;

    private AlertHistoryManager() {}

    public static AlertHistoryManager getInstance()
    {
        if (singleton == null)
        {
            synchronized (AlertHistoryManager.class)
            {
                if (singleton == null) singleton = new AlertHistoryManager();
            }
        }
        return singleton;
    }

    public StreamThing getAlertHistoryStream()
    {
        // A null lookup result is not kept, so the lookup is tried again on the next call.
        if (_alertHistoryStream == null)
            _alertHistoryStream = (StreamThing) ThingUtilities.findThingDirect(ALERT_HISTORY_STREAM);
        return _alertHistoryStream;
    }

    public void recordAlertHistoryEvent(AlertEvent event)
    {
        //write to stream
        try
        {
            ValueCollection values = new ValueCollection();
            values.putAll(event.getEventData().getFirstRow());
            // These two keys are added after the event data, so they replace any column of the
            // same name from that data.
            values.put("eventName", new StringPrimitive(event.getEventName()));
            values.put("sourceProperty", new StringPrimitive(event.getSourceProperty()));
            getAlertHistoryStream()
                    .addStreamEntry(event.getEventTime(), null, event.getSource(), null, null, values);
        }
        catch (Exception eLog)
        {
            // A stream that cannot be found also ends up here, because the null returned above
            // fails the call on it.
            _logger.error("Unable to write alert history event for " + event.getSource() + " : " + event
                    .getEventName());
        }
    }

}
