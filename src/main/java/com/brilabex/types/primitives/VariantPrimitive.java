/*
 * Wraps any other primitive value so that one field can hold values of varying type, and delegates
 * serialization, JSON output, string form, comparison and binary stream I/O to the wrapped value.
 * convertFromObject maps plain Java objects to a matching primitive type before wrapping it, while
 * the XML path keeps only text and reads it back as a string primitive. The wrapped value starts
 * as an empty StringPrimitive, and the constructor substitutes one for a null argument.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.structs.Location;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VariantPrimitive implements IPrimitiveType<VariantPrimitive, IPrimitiveType>, Cloneable
{

    /**
     * Non-null default so the delegating methods work on an instance built with the no-argument
     * constructor.
     */
    private IPrimitiveType _value = new StringPrimitive();

    public VariantPrimitive()
    {
    }

    public VariantPrimitive(IPrimitiveType value)
    {
        if (value != null)
            _value = value;
        else
            _value = new StringPrimitive();
    }

    public BaseTypes getBaseType()
    {
        return BaseTypes.VARIANT;
    }

    public Object getSerializedValue() throws Exception
    {
        return _value.getSerializedValue();
    }
    
    public Object getJSONSerializedValue() throws Exception {
       return _value.getJSONSerializedValue();
    }
    
    public void writeToGenerator(JsonGenerator generator) throws Exception
    {
       _value.writeToGenerator(generator);
    }

    @Override
    public IPrimitiveType getValue()
    {
        return _value;
    }

    public int compareTo(Object value)
    {
        // The argument is cast to IPrimitiveType, so a non-primitive argument throws
        // ClassCastException; it is handed to the wrapped value unchanged.
        return _value.compareTo((IPrimitiveType) value);
    }

    public int compare(VariantPrimitive v1, VariantPrimitive v2)
    {
        // Two nulls are equal, and if only one side is null the result is 1 whichever side it is.
        // Otherwise the first value's own compare decides the order.
        if (v1 == null && v2 == null)
            return 0;
        else if (v1 == null || v2 == null)
            return 1;

        return v1.getValue().compare(v1.getValue(), v2.getValue());
    }

    public String toString()
    {
        return _value.toString();
    }

    public VariantPrimitive clone()
    {
        // New wrapper around the same _value reference; the inner primitive itself is not copied.
        return new VariantPrimitive(_value);
    }

    public static VariantPrimitive convertFromObject(Object data) throws Exception
    {
        // Checks run in order and the first match wins; a null argument matches none of them and
        // reaches the conversion error.
        if (data instanceof String)
            return new VariantPrimitive(new StringPrimitive((String) data));
        // Any Number is stored as a double
        if (data instanceof Number)
            return new VariantPrimitive(new NumberPrimitive(((Number) data).doubleValue()));
        if (data instanceof Boolean)
            return new VariantPrimitive(new BooleanPrimitive((Boolean) data));
        if (data instanceof IPrimitiveType)
            return new VariantPrimitive((IPrimitiveType) data);
        if (data instanceof InfoTable)
            return new VariantPrimitive(new InfoTablePrimitive((InfoTable) data));
        if (data instanceof Document)
            return new VariantPrimitive(new XMLPrimitive((Document) data));
        if (data instanceof Location)
            return new VariantPrimitive(new LocationPrimitive((Location) data));
        if (data instanceof DateTime)
            return new VariantPrimitive(new DatetimePrimitive((DateTime) data));
        if (data instanceof byte[])
            return new VariantPrimitive(new ImagePrimitive((byte[]) data));
        if (data instanceof JSONObject)
            return new VariantPrimitive(new JSONPrimitive((JSONObject) data));
        if (data instanceof HashMap)
            return new VariantPrimitive(JSONPrimitive.convertFromObject(data));
        if (data instanceof Element)
            return convertFromXML((Element) data);

        BaseTypes.generateConversionException(data, BaseTypes.VARIANT);

        // Reached only if generateConversionException returns without throwing.
        return null;
    }

    public String getStringValue()
    {
        return _value.getStringValue();
    }

    public static VariantPrimitive convertFromXML(Element content) throws Exception
    {
        // Only the element's text is kept, so every value read from XML comes back as a
        // StringPrimitive.
        return new VariantPrimitive(new StringPrimitive(XMLUtilities.getNodeValue(content)));
    }

    public Node convertToXML(Element parent)
    {
        // Writes just the string form of the wrapped value, so its type is lost: a number written
        // here reads back through convertFromXML as a string.
        return parent.getOwnerDocument().createTextNode(getStringValue());
    }

    public static VariantPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
    {
        // Pairs with writeToStream: BaseTypes writes and reads the wrapped primitive, and reading
        // re-wraps whatever primitive it returns.
        return new VariantPrimitive(BaseTypes.ReadPrimitiveFromStream(dis));
    }

    public void writeToStream(EnhancedDataOutputStream dos) throws Exception
    {
        BaseTypes.WritePrimitiveToStream(dos, _value);
    }

    public void setValue(IPrimitiveType value)
    {
        // Stores the argument directly; the constructor's null-to-StringPrimitive substitution is
        // not applied here.
        _value = value;
    }
}
