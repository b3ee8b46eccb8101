/*
 * Wraps a Double as a typed number and converts it between boxed Java numbers, booleans, strings,
 * XML text, a binary stream and JSON. Every input is widened to Double, so all conversions meet in
 * one field, with NaN marking an instance that was never given a value.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NumberPrimitive
implements IPrimitiveType<NumberPrimitive, Double>, Cloneable
{
    /**
     * NaN by default, so an instance built with the no-arg constructor serializes to JSON null
     * until it is set.
     */
    private Double _value = Double.NaN;

    public NumberPrimitive() {
    }

    public NumberPrimitive(Double value)
    {
        setValue(value);
    }

    /**
     * Integer and Long are widened through doubleValue; Long values beyond 2^53 can lose precision
     * in that step.
     */
    public NumberPrimitive(Integer value) {
        setValue(Double.valueOf(value.doubleValue()));
    }

    public NumberPrimitive(Long value) {
        setValue(Double.valueOf(value.doubleValue()));
    }

    public BaseTypes getBaseType() {
        return BaseTypes.NUMBER;
    }

    public Double getValue() {
        return this._value;
    }

    public void setValue(Double value)
    {
        this._value = value;
    }

    public Object getSerializedValue()
    {
        return this._value;
    }

    public Object getJSONSerializedValue() {
        // JSON has no literal for NaN or infinity, so those values come out as null; finite values
        // pass through as the Double.
        if ((this._value.isInfinite()) || (this._value.isNaN())) return null;
        return getSerializedValue();
    }

    public void writeToGenerator(JsonGenerator generator) throws Exception {
        generator.writeNumber(getValue().doubleValue());
    }

    /**
     * Compares against a raw Double, not a NumberPrimitive; Double.compareTo orders NaN above
     * every other value, positive infinity included, and treats 0.0 as greater than -0.0.
     */
    public int compareTo(Object value) {
        return getValue().compareTo((Double) value);
    }

    public int compare(NumberPrimitive v1, NumberPrimitive v2) {
        return v1.getValue().compareTo(v2.getValue());
    }

    /**
     * Boolean maps to 1.0 for true and 0.0 for false; strings go through Double.parseDouble, so
     * "2.5" gives 2.5 and non-numeric text throws NumberFormatException. A Document is read from
     * its root element's text, and any other type, null included, goes to
     * generateConversionException.
     */
    public static NumberPrimitive convertFromObject(Object data) throws Exception {
        if (data instanceof Double) return new NumberPrimitive((Double) data);
        if ((data instanceof Boolean)) {
            return new NumberPrimitive(Integer.valueOf(((Boolean) data).booleanValue() ? 1 : 0));
        }
        if ((data instanceof Long)) {
            return new NumberPrimitive(Double.valueOf(((Long) data).doubleValue()));
        }
        if ((data instanceof Float)) {
            return new NumberPrimitive(Double.valueOf(((Float) data).doubleValue()));
        }
        if ((data instanceof Integer)) {
            return new NumberPrimitive(Double.valueOf(((Integer) data).doubleValue()));
        }
        if ((data instanceof String)) {
            return new NumberPrimitive(Double.valueOf(Double.parseDouble((String) data)));
        }
        if ((data instanceof Document)) return convertFromXML(((Document) data).getDocumentElement());

        BaseTypes.generateConversionException(data, BaseTypes.NUMBER);
        return null;
    }

    public NumberPrimitive clone() {
        NumberPrimitive object = new NumberPrimitive();
        object.setValue(new Double(this._value.doubleValue()));
        return object;
    }

    public String getStringValue() {
        return this._value.toString();
    }

    public static NumberPrimitive convertFromXML(Element content)
    throws Exception
    {
        // Same parse as the String case, applied to the element's text; convertToXML writes
        // Double.toString output, so "NaN" and "Infinity" round-trip through parseDouble.
        return new NumberPrimitive(Double.valueOf(Double.parseDouble(XMLUtilities.getNodeValue(content))));
    }

    public Node convertToXML(Element parent) {
        return parent.getOwnerDocument().createTextNode(getStringValue());
    }

    public static NumberPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
    {
        // Mirrors writeToStream: one double read for one double written.
        return new NumberPrimitive(Double.valueOf(dis.readDouble()));
    }

    public void writeToStream(EnhancedDataOutputStream dos) throws Exception
    {
        dos.writeDouble(getValue());
    }
}
