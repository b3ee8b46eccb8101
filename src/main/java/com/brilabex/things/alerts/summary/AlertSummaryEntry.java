/*
 * Wraps one alert event for the alert summary and gives it a key of the form
 * source.property.alertName. The key is built on first request and then kept, and equality
 * compares only this key. toValueCollection turns the event into one row of values, with a
 * duration measured from the alert's active time to an instant the caller supplies.
 */
package com.brilabex.things.alerts.summary;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.things.alerts.AlertEvent;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

public class AlertSummaryEntry
{

    /**
     * Stays null until getCompositeName first builds it.
     */
    String _compositeName;
    AlertEvent _alertEvent;

    public AlertSummaryEntry(AlertEvent alertEvent)
    {
        _alertEvent = alertEvent;
    }

    public AlertEvent getAlertEvent()
    {
        return _alertEvent;
    }

    public String getSourceThing()
    {
        return _alertEvent.getSource();
    }

    public String getSourceProperty()
    {
        return _alertEvent.getSourceProperty();
    }

    /**
     * For example, source "Pump1", property "Pressure" and alert "High" give
     * "Pump1.Pressure.High". A null part is appended as the text "null".
     */
    protected String createCompositeName(String source, String property, String alertName)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(source);
        sb.append('.');
        sb.append(property);
        sb.append('.');
        sb.append(alertName);
        return sb.toString();
    }

    public ValueCollection toValueCollection(long relativeTo)
    {
        ValueCollection values = new ValueCollection();
        values.put("timestamp", new DatetimePrimitive(_alertEvent.getEventTime()));
        values.put("source", new StringPrimitive(_alertEvent.getSource()));
        // The sourceProperty key is left out when the property is null or empty.
        if (StringUtilities.isNonEmpty(_alertEvent.getSourceProperty()))
            values.put("sourceProperty", new StringPrimitive(_alertEvent.getSourceProperty()));
        // The event data is added after the keys above, so a column with the same name replaces
        // those values.
        values.putAll(_alertEvent.getEventData().getFirstRow());
        // The duration is in milliseconds from the alert's active time. For example, relativeTo
        // 10000 and active time 4000 give 6000.
        double duration = relativeTo - _alertEvent.getAlertReference().getTimeActive().getMillis();
        values.put("duration", new NumberPrimitive(duration));
        return values;
    }

    public String getCompositeName()
    {
        if (_compositeName == null)
            _compositeName = createCompositeName(_alertEvent.getSource(), _alertEvent.getSourceProperty(),
                                                 _alertEvent.getAlertReference().getAlertDefinition().getName()
            );
        return _compositeName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o != null)
        {
            // Two entries are equal when their composite names match, even if they wrap different
            // event objects.
            return ((AlertSummaryEntry) o).getCompositeName().equals(getCompositeName());
        }
        return false;
    }
}
