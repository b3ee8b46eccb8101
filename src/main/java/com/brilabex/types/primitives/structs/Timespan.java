/*
 * Models a time range with optional start and end instants and a period string, where a missing
 * bound leaves the range open on that side. The effective-time methods map a null start to
 * Long.MIN_VALUE and a null end to Long.MAX_VALUE. This lets containsInstant and intersects treat
 * open ranges as unbounded without special cases. Conversions to and from maps, JSON objects and
 * comma-separated text carry start and end as epoch milliseconds or formatted dates. compare
 * orders timespans by period, then start, then end.
 */
package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.DateUtilities;

import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.mozilla.javascript.ScriptRuntime;

public class Timespan
{
    public static final String START = "start";
    public static final String END = "end";
    public static final String PERIOD = "period";
    /**
     * Used when no period is given, by the field initializer and by fromJSON; this class never
     * interprets its format.
     */
    public static final String DEFAULT_PERIOD = "00:00:00:00:01:00";

    protected DateTime _start = null;
    protected DateTime _end = null;
    protected String _period = DEFAULT_PERIOD;

    public Timespan()
    {
        super();
    }

    public Timespan(DateTime start, DateTime end, String period)
    {
        _start = start;
        _end = end;
        _period = period;
    }

    /**
     * @return the _start
     */
    public DateTime getStart()
    {
        return _start;
    }

    /**
     * @param value the _start to set
     */
    public void setStart(DateTime value)
    {
        this._start = value;
    }

    /**
     * @return the _end
     */
    public DateTime getEnd()
    {
        return _end;
    }

    /**
     * @param value the _end to set
     */
    public void setEnd(DateTime value)
    {
        this._end = value;
    }

    public String getPeriod()
    {
        return _period;
    }

    public void setPeriod(String value)
    {
        _period = value;
    }
    
    public DateTime getEffectiveStart() {
       return getStart();
    }
    
    public DateTime getEffectiveEnd() {
       return getEnd();
    }
    
    public Long getEffectiveStartTimeWithNull() {
       if (getStart() != null) {
          return getStart().getMillis();
       }
       else {
          return null;
       }
    }
    
    public Long getEffectiveEndTimeWithNull() {
       if (getEnd() != null) {
          return getEnd().getMillis();
       }
       else {
          return null;
       }
    }
    
    public long getEffectiveStartTime() {
       if (getStart() != null) {
          return getStart().getMillis();
       }
       else {
          // A null start reads as the earliest possible time, so every instant is at or after it.
          return Long.MIN_VALUE;
       }
    }
    
    public long getEffectiveEndTime() {
       if (getEnd() != null) {
          return getEnd().getMillis();
       }
       else {
          // A null end likewise reads as the latest possible time.
          return Long.MAX_VALUE;
       }
    }
    
    public boolean isUnbounded() {
       // True only when both bounds are missing; a range with one open side is not reported as
       // unbounded.
       return (getStart() == null && getEnd() == null);
    }
    
    public int compareTo(Object value)
    {
        return compare(this, (Timespan)value);
    }
    
    public boolean containsInstant(DateTime time) {
       long millis = time.getMillis();
       return containsInstant(millis);
    }
    
    public boolean containsInstant(long time) {
       // Both bounds are inclusive, so a range from 10 to 20 contains both 10 and 20.
       return (time >= getEffectiveStartTime() &&
             time <= getEffectiveEndTime());
    }
    
    public boolean intersects(Timespan interval) {
       // Two closed ranges overlap exactly when an endpoint of one lies inside the other, so these
       // four checks cover every case. For 10-20 and 15-30, the second's start 15 lies inside the
       // first, and for 10-20 within 5-25, the first's start 10 lies inside the second. Because
       // bounds are inclusive, 10-20 and 20-30 intersect.
       if (this.containsInstant(interval.getEffectiveStartTime())) {
          return true;
       }
       else if (this.containsInstant(interval.getEffectiveEndTime())) {
          return true;
       }
       else if (interval.containsInstant(this.getEffectiveStartTime())) {
          return true;
       }
       else if (interval.containsInstant(this.getEffectiveEndTime())) {
          return true;
       }
       else {
          return false;
       }
    }
    
    public static Timespan fromMap(HashMap<String, Object> props)
    {
        Timespan timespan = new Timespan();

        Object oStart = props.get(START);
        Object oEnd = props.get(END);
        
        // Start and end accept a DateTime, a Date or a Number of epoch milliseconds; any other
        // type or a missing key leaves that bound null.
        if (oStart instanceof DateTime)
            timespan.setStart(new DateTime((DateTime) oStart));
        if (oStart instanceof java.util.Date)
            timespan.setStart(new DateTime((java.util.Date) oStart));
        if (oStart instanceof Number)
            timespan.setStart(new DateTime(((Number) oStart).longValue()));

        if (oEnd instanceof DateTime)
            timespan.setEnd(new DateTime((DateTime) oEnd));
        if (oEnd instanceof java.util.Date)
            timespan.setEnd(new DateTime((java.util.Date) oEnd));
        if (oEnd instanceof Number)
            timespan.setEnd(new DateTime(((Number) oEnd).longValue()));

        // A missing period key sets the period to null, not DEFAULT_PERIOD as fromJSON does.
        timespan.setPeriod((String) props.get(PERIOD));

        return timespan;
    }

    public static Timespan fromJSON(JSONObject props)
    {
        Timespan timespan = new Timespan();
        
        Object oStart = props.opt(START);
        Object oEnd = props.opt(END);
        
        if (oStart != null)
        {
            if (oStart instanceof DateTime)
                timespan.setStart(new DateTime((DateTime) oStart));
            if (oStart instanceof java.util.Date)
                timespan.setStart(new DateTime((java.util.Date) oStart));
            if (oStart instanceof Number)
                timespan.setStart(new DateTime(((Number) oStart).longValue()));
            // Script date objects, whose class name ends in NativeDate, are turned into a number
            // by ScriptRuntime.toNumber and truncated to whole milliseconds.
            if (oStart.getClass().getName().endsWith("NativeDate"))
            {
                long lValue = new Double(ScriptRuntime.toNumber(oStart)).longValue();
                timespan.setStart(new DateTime(lValue));
            }
        }
        
        if (oEnd != null)
        {
            if (oEnd instanceof DateTime)
                timespan.setEnd(new DateTime((DateTime) oEnd));
            if (oEnd instanceof java.util.Date)
                timespan.setEnd(new DateTime((java.util.Date) oEnd));
            if (oEnd instanceof Number)
                timespan.setEnd(new DateTime(((Number) oEnd).longValue()));
            if (oEnd.getClass().getName().endsWith("NativeDate"))
            {
                long lValue = new Double(ScriptRuntime.toNumber(oEnd)).longValue();
                timespan.setEnd(new DateTime(lValue));
            }
        }
        
        // optString supplies DEFAULT_PERIOD when the key is absent.
        timespan.setPeriod(props.optString(PERIOD, DEFAULT_PERIOD));        
        
        return timespan;
    }
    
    public HashMap<String, Object> toMap()
    {
        HashMap<String, Object> props = new HashMap<String, Object>();
        // Null bounds are left out of the map rather than stored as null, and fromMap then leaves
        // them null again.
        if (getStart() != null) props.put(START, getStart().getMillis());
        if (getEnd() != null) props.put(END, getEnd().getMillis());
        props.put(PERIOD, getPeriod());
        
        return props;
    }
    
    public int compare(Timespan v1, Timespan v2)
    {
        // At each step null sorts before non-null. Periods compare as strings, so their order is
        // lexicographic and not by duration.
        if (v1.getPeriod() == null && v2.getPeriod() != null)
            return -1;
        if (v2.getPeriod() == null && v1.getPeriod() != null)
            return 1;
        
        int result = v1.getPeriod() == null ? 0 : v1.getPeriod().compareTo(v2.getPeriod());
        if (result != 0) return result;
        
        if (v1.getStart() == null && v2.getStart() != null)
            return -1;
        if (v2.getStart() == null && v1.getStart() != null)
            return 1;

        // When both starts are null, this step counts as equal and comparison moves on to the end.
        result = v1.getStart() == null ? 0 : v1.getStart().compareTo(v2.getStart());
        if (result != 0) return result;
        
        if (v1.getEnd() == null && v2.getEnd() != null)
            return -1;
        if (v2.getEnd() == null && v1.getEnd() != null)
            return 1;
        
        result = v1.getEnd() == null ? 0 : v1.getEnd().compareTo(v2.getEnd());
        if (result != 0) return result;
        
        return 0;
    }
    
    public String toString()
    {
        StringBuilder sbTimespan = new StringBuilder();
        // Null fields become empty text, so a timespan with no start or end prints as two commas
        // followed by the period.
        if (_start != null) sbTimespan.append(DateUtilities.formatDateTime(_start));
        sbTimespan.append(",");
        if (_end != null) sbTimespan.append(DateUtilities.formatDateTime(_end));
        sbTimespan.append(",");
        if (_period != null) sbTimespan.append(_period);
        
        return sbTimespan.toString();
    }
    
    public static Timespan fromString(String value)
    {
        Timespan timespan = new Timespan();
        
        // The -1 limit keeps trailing empty fields: a start followed by two commas splits into
        // three parts here, while a plain split would drop the empty parts and fail the length
        // check. value must not be null.
        String[] sValues = value.split(",", -1);
        // Anything other than exactly three parts keeps the defaults of null start, null end and
        // DEFAULT_PERIOD.
        if (sValues.length == 3)
        {
            if (sValues[0].trim().length() > 0)
            {
                try
                {
                    // A date that fails to parse leaves that bound null instead of failing the
                    // whole conversion.
                    timespan._start = DateUtilities.parseDateTime(sValues[0]);
                }
                catch (Exception e)
                {
                    timespan._start = null;
                }
            }
            if (sValues[1].trim().length() > 0)
            {
                try
                {
                    timespan._end = DateUtilities.parseDateTime(sValues[1]);
                }
                catch (Exception e)
                {
                    timespan._end = null;
                }
            }
            if (sValues[2].trim().length() > 0)
            {
                try
                {
                    // The period is stored untrimmed, and a blank period field keeps
                    // DEFAULT_PERIOD.
                    timespan._period = sValues[2];
                }
                catch (Exception e)
                {
                    timespan._period = null;
                }
            }
        }
        
        return timespan;
    }
    
}
