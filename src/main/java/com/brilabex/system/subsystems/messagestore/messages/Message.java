package com.brilabex.system.subsystems.messagestore.messages;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

/**
 * This class implements outbox message functionality. It is subclassed to
 * allow various message types to be added easily
 */
public class Message implements Cloneable {
    /*
     * This variable is used to generate ids for messages and it is shared
     * amongst all the messages of all types It is an atomic integer that
     * increments by 1 for every message and is reset to 1 when it reaches the
     * MAX_INT constant
     */
    private static AtomicInteger _messageIDGenerator = new AtomicInteger();

    private int _id;
    private DateTime _timestamp;
    private String _name;
    private Object _value;

    /*
     * Contains the names of fields that correspond to accessors of this class.
     * If a property is added to the Message class, this should be updated too.
     * This is mainly used to access fields from the information table without
     * hard coding field names directly
     */
    public class Fields {
        public static final String ID = "ID";
        public static final String Timestamp = "Timestamp";
        public static final String Name = "Name";
        public static final String Type = "Type";
        public static final String Value = "Value";
    }

    /**
     * Draws a new id from the shared counter and stamps the current time. Use the other
     * constructor to rebuild a message that already has an id.
     */
    public Message(String name, Object value) {
        this.setID(generateMessageId());
        this.setTimestamp(new DateTime());
        this.setName(name);
        this.setValue(value);
    }

    /**
     * Keeps the id and timestamp exactly as given and does not touch the shared id counter.
     */
    public Message(int id, DateTime timestamp, String name, Object value) {
        this.setID(id);
        this.setTimestamp(timestamp);
        this.setName(name);
        this.setValue(value);
    }

    public int getID() {
        return this._id;
    }

    public void setID(int value) {
        this._id = value;
    }

    public DateTime getTimestamp() {
        return this._timestamp;
    }

    public void setTimestamp(DateTime value) {
        this._timestamp = value;
    }

    public String getName() {
        return this._name;
    }

    public void setName(String value) {
        this._name = value;
    }

    // Leaving this as an Object
    public Object getValue() {
        return this._value;
    }

    public void setValue(Object value) {
        this._value = value;
    }

    /**
     * Only ID, Timestamp and Name are filled here. Type and Value are left for subclasses to add.
     */
    public ValueCollection toValueCollection() {
        ValueCollection values = new ValueCollection();
        values.put(Fields.ID, new IntegerPrimitive(this.getID()));
        values.put(Fields.Timestamp, new DatetimePrimitive(this.getTimestamp()));
        values.put(Fields.Name, new StringPrimitive(this.getName()));
        return values;
    }

    @Override
    public Message clone() {
        // The value object is passed on as it is, so the copy and this message share it.
        // Subclasses override this to copy the value as well.
        return new Message(this.getID(), this.getTimestamp(), this.getName(), this.getValue());
    }

    public static int generateMessageId() {
        /*
         * If the static ID variable cannot increment by one more, it is reset
         * to 1. Note that this is only thread safe to some extent
         */
        _messageIDGenerator.compareAndSet(Integer.MAX_VALUE, 1);
        // The counter starts at 0, so the first id handed out is 1. Once the counter holds
        // Integer.MAX_VALUE it is set back to 1 before the increment, so the id after 2147483647
        // is 2.
        return _messageIDGenerator.incrementAndGet();
    }
}
