/*
 * Extends the event descriptor with a timestamp and an info table of event data. It flattens an
 * occurrence into a five-field value collection or a one-row info table. A single static data
 * shape, built once when the class loads, describes those five fields and is handed to the tables
 * built here and by the pending-event list. The field names in that shape and in getPayload must
 * match for the rows to line up.
 */
package com.brilabex.types.events;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;

public class EventOccurrence extends EventDescriptor {

    /**
     * Shared by all instances and returned as-is by getDataShape, so every caller sees this one
     * object.
     */
    static DataShapeDefinition dataShape = new DataShapeDefinition();
    static {
        dataShape.getFields().addFieldDefinition(new FieldDefinition("eventName", BaseTypes.STRING));
        dataShape.getFields().addFieldDefinition(new FieldDefinition("eventTime", BaseTypes.DATETIME));
        dataShape.getFields().addFieldDefinition(new FieldDefinition("source", BaseTypes.STRING));
        dataShape.getFields().addFieldDefinition(new FieldDefinition("sourceProperty", BaseTypes.STRING));
        dataShape.getFields().addFieldDefinition(new FieldDefinition("eventData", BaseTypes.INFOTABLE));
    }

    /**
     * Defaults to the time of construction, and the no-argument constructor keeps that value.
     */
    private DateTime _eventTime = new DateTime();
    private InfoTable _data = null;

    public EventOccurrence() {

    }

    /**
     * A null source or property leaves the inherited empty-string default in place, so that part
     * stays out of the descriptor keys. The data must be non-null, because it is converted to an
     * info table here.
     */
    public EventOccurrence(String eventName, String source, String sourceProperty, DateTime eventTime,
            ValueCollection data) {
        this._eventName = eventName;
        if (source != null) {
            this._source = source;
        }
        if (sourceProperty != null) {
            this._sourceProperty = sourceProperty;
        }

        this._eventTime = eventTime;
        this._data = data.toInfoTable();
    }

    /**
     * Leaves the source and property empty, so both descriptor keys reduce to the event name
     * alone.
     */
    public EventOccurrence(String eventName, DateTime eventTime, ValueCollection data) {
        this._eventName = eventName;
        this._eventTime = eventTime;
        this._data = data.toInfoTable();
    }

    public void setEventTime(DateTime value) {
        this._eventTime = value;
    }

    public DateTime getEventTime() {
        return _eventTime;
    }

    public void setEventData(InfoTable value) {
        this._data = value;
    }

    public InfoTable getEventData() {
        return this._data;
    }

    /**
     * Declares four parameters that mirror the data shape's descriptive fields; eventData is not
     * among them.
     */
    public static ServiceDefinition createGenericServiceDefinition() {
        ServiceDefinition serviceDefinition = new ServiceDefinition();
        serviceDefinition.getParameters().addFieldDefinition(
                new FieldDefinition("eventName", "Event name", BaseTypes.STRING));
        serviceDefinition.getParameters().addFieldDefinition(
                new FieldDefinition("eventTime", "Event timestamp", BaseTypes.DATETIME));
        serviceDefinition.getParameters().addFieldDefinition(
                new FieldDefinition("source", "Source thing name", BaseTypes.STRING));
        serviceDefinition.getParameters().addFieldDefinition(
                new FieldDefinition("sourceProperty", "Source Property (for data change events)", BaseTypes.STRING));
        return serviceDefinition;
    }

    @Override
    public EventOccurrence clone() {
        EventOccurrence newEvent = new EventOccurrence();

        newEvent.setEventName(this.getEventName());
        newEvent.setEventTime(new DateTime(this.getEventTime()));
        newEvent.setSource(this.getSource());
        newEvent.setSourceProperty(this.getSourceProperty());

        if (this.getEventData() != null) {
            newEvent.setEventData(this.getEventData().clone());
        }

        return newEvent;
    }

    public static DataShapeDefinition getDataShape() {
        return dataShape;
    }

    /**
     * Returns a single-row table whose row holds getPayload's values under the shared data shape.
     */
    public InfoTable getPayloadAsInfoTable() {
        InfoTable it = new InfoTable();
        it.setDataShape(getDataShape());
        it.addRow(getPayload());

        return it;
    }

    /**
     * Keys match the data shape's field names. A null data table is still wrapped in an
     * InfoTablePrimitive.
     */
    public ValueCollection getPayload() {
        ValueCollection eventValues = new ValueCollection();
        eventValues.put("eventName", new StringPrimitive(this._eventName));
        eventValues.put("eventTime", new DatetimePrimitive(this._eventTime));
        eventValues.put("source", new StringPrimitive(this._source));
        eventValues.put("sourceProperty", new StringPrimitive(this._sourceProperty));
        eventValues.put("eventData", new InfoTablePrimitive(this._data));

        return eventValues;
    }
}
