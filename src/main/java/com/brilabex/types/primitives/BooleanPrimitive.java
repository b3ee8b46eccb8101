/*
 * Wraps a Boolean as a primitive value with JSON, XML, string and binary stream forms, and
 * converts booleans, strings, numbers and XML documents into it. The no-argument constructor
 * leaves the value null. The methods that unbox or print the value (string value, JSON writing,
 * stream writing, comparison and clone) need a value set first.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BooleanPrimitive implements IPrimitiveType<BooleanPrimitive, Boolean>, Cloneable {
    private Boolean _value;

    public BooleanPrimitive() { }

    public BooleanPrimitive(Boolean value) {
        setValue(value);
    }

    @Override
    public Boolean getValue() {
        return _value;
    }

    @Override
    public void setValue(Boolean value) {
        _value = value;
    }

    /**
     * Returns the Boolean object itself, including null.
     */
    @Override
    public Object getSerializedValue() {
        return _value;
    }

    @Override
    public void writeToGenerator(JsonGenerator generator) throws Exception {
        generator.writeBoolean(getValue());
    }

    @Override
    public Object getJSONSerializedValue() {
        return getSerializedValue();
    }

    @Override
    public String getStringValue() {
        return _value.toString();
    }

    /**
     * Follows Boolean ordering, in which false sorts before true.
     */
    @Override
    public int compare(BooleanPrimitive v1, BooleanPrimitive v2) {
        return v1.getValue().compareTo(v2.getValue());
    }

    /**
     * The argument must be a Boolean, not a BooleanPrimitive, or the cast fails.
     */
    @Override
    public int compareTo(Object value) {
        return this.getValue().compareTo((Boolean) value);
    }

    @Override
    public BaseTypes getBaseType() {
        return BaseTypes.BOOLEAN;
    }

    /**
     * A number maps to true when it is non-zero: 0 and 0.0 give false, while -1 and 0.5 give true.
     * A NaN float or double also gives true, since NaN never equals zero. Strings go through the
     * shared boolean parser, and Documents through their root element's text.
     */
    public static BooleanPrimitive convertFromObject(Object data) throws Exception {
        if (data instanceof Boolean) {
            return new BooleanPrimitive((Boolean) data);
        }
        else if (data instanceof String) {
            return new BooleanPrimitive(StringUtilities.parseBoolean((String) data));
        }
        else if (data instanceof Integer) {
            return new BooleanPrimitive(((Integer) data).intValue() != 0);
        }
        else if (data instanceof Long) {
            return new BooleanPrimitive(((Long) data).longValue() != 0);
        }
        else if (data instanceof Float) {
            return new BooleanPrimitive(((Float) data).floatValue() != 0);
        }
        else if (data instanceof Double) {
            return new BooleanPrimitive(((Double) data).doubleValue() != 0);
        }
        else if (data instanceof Document) {
            return BooleanPrimitive.convertFromXML(((Document)data).getDocumentElement());
        }
        else {
            BaseTypes.generateConversionException(data, BaseTypes.BOOLEAN);
            return null;
        }
    }

    @Override
    public BooleanPrimitive clone() {
        BooleanPrimitive object = new BooleanPrimitive();
        // Unboxes the value into a new Boolean, so cloning with a null value throws.
        object.setValue(new Boolean(_value));
        return object;
    }

    public static BooleanPrimitive convertFromXML(Element content) {
        return new BooleanPrimitive(StringUtilities.parseBoolean(XMLUtilities.getNodeValue(content)));
    }

    @Override
    public Node convertToXML(Element parent) {
        return parent.getOwnerDocument().createTextNode(getStringValue());
    }

    /**
     * Reads back the boolean that writeToStream writes.
     */
    public static BooleanPrimitive readFromStream(final EnhancedDataInputStream dis) throws Exception {
        return new BooleanPrimitive(dis.readBoolean());
    }

    @Override
    public void writeToStream(final EnhancedDataOutputStream dos) throws Exception {
        dos.writeBoolean(getValue());
    }
}
