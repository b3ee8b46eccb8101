/*
 * Wraps a Joda DateTime as a primitive value. The JSON output, the serialized value and the binary
 * stream carry it as milliseconds since the epoch, while the string and XML forms go through the
 * shared date formatter and parser. convertFromObject accepts dates, timestamps, numbers, strings
 * and XML documents and maps each one to an instant.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import java.sql.Timestamp;
import java.util.Date;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DatetimePrimitive implements IPrimitiveType<DatetimePrimitive, DateTime>, Cloneable {
    /**
     * Defaults to the current time when the instance is created, not to null.
     */
    private DateTime _value = new DateTime();

    public DatetimePrimitive() {}

    /**
     * The Long is taken as milliseconds since the epoch.
     */
    public DatetimePrimitive(Long value) {
        setValue(new DateTime(value));
    }

    public DatetimePrimitive(DateTime value) {
        setValue(value);
    }

    @Override
    public BaseTypes getBaseType() {
        return BaseTypes.DATETIME;
    }

    @Override
    public DateTime getValue() {
        return _value;
    }

    @Override
    public void setValue(DateTime value) {
        _value = value;
    }

    @Override
    public void writeToGenerator(JsonGenerator generator) throws Exception {
        // Writes a plain number, such as 1000 for one second after the epoch, not a formatted
        // date.
        generator.writeNumber(_value.getMillis());
    }

    @Override
    public Object getSerializedValue() {
        return new Long(_value.getMillis());
    }

    @Override
    public Object getJSONSerializedValue() {
        return getSerializedValue();
    }

    /**
     * The argument must be a raw DateTime, and the result follows the order of the instants.
     */
    @Override
    public int compareTo(Object value) {
        return this.getValue().compareTo((DateTime) value);
    }

    @Override
    public int compare(DatetimePrimitive v1, DatetimePrimitive v2) {
        return v1.getValue().compareTo(v2.getValue());
    }

    /**
     * Floating-point values are truncated toward zero, so 1.9 becomes 1 millisecond. An empty
     * string returns null instead of throwing. Unsupported types, including null, go to the
     * conversion error helper.
     */
    public static DatetimePrimitive convertFromObject(Object data) throws Exception {
        if (data instanceof DateTime) {
            return new DatetimePrimitive((DateTime) data);
        }
        else if (data instanceof Date) {
            return new DatetimePrimitive(((Date) data).getTime());
        }
        else if (data instanceof java.sql.Date) {
            return new DatetimePrimitive(((java.sql.Date) data).getTime());
        }
        else if (data instanceof Timestamp) {
            return new DatetimePrimitive(((Timestamp) data).getTime());
        }
        else if (data instanceof Long) {
            return new DatetimePrimitive((Long) data);
        }
        else if (data instanceof Integer) {
            return new DatetimePrimitive(((Integer) data).longValue());
        }
        else if (data instanceof Float) {
            return new DatetimePrimitive(((Float) data).longValue());
        }
        else if (data instanceof Double) {
            return new DatetimePrimitive(((Double) data).longValue());
        }
        else if (data instanceof String) {
            if (StringUtilities.isNullOrEmpty((String) data)) return null;
            return new DatetimePrimitive(DateUtilities.parseDateTime((String) data));
        }
        else if (data instanceof Document) {
            return DatetimePrimitive.convertFromXML(((Document) data).getDocumentElement());
        }
        else {
            BaseTypes.generateConversionException(data, BaseTypes.DATETIME);
            return null;
        }
    }

    @Override
    public String getStringValue() {
        return DateUtilities.formatDateTime(_value);
    }

    /**
     * Builds a new DateTime from the current one rather than sharing the reference.
     */
    @Override
    public DatetimePrimitive clone() {
        DatetimePrimitive object = new DatetimePrimitive();
        object.setValue(new DateTime(_value));
        return object;
    }

    public static DatetimePrimitive convertFromXML(Element content) throws Exception {
        return new DatetimePrimitive(DateUtilities.parseDateTime(XMLUtilities.getNodeValue(content)));
    }

    @Override
    public Node convertToXML(Element parent) {
        return parent.getOwnerDocument().createTextNode(getStringValue());
    }

    /**
     * Reads the long millisecond count that writeToStream writes.
     */
    public static DatetimePrimitive readFromStream(final EnhancedDataInputStream dis) throws Exception {
        return new DatetimePrimitive(dis.readLong());
    }

    @Override
    public void writeToStream(final EnhancedDataOutputStream dos) throws Exception {
        dos.writeLong(getValue().getMillis());
    }
}
