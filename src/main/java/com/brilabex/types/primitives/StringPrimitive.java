/*
 * Wraps a plain string as a typed primitive and converts it between Java objects, XML, a binary
 * stream and JSON. Comparisons ignore case, and the XML form is a CDATA section.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StringPrimitive implements IPrimitiveType<StringPrimitive, String>, Cloneable {
	protected String _value = "";

	public StringPrimitive() {
	}

	public StringPrimitive(String value) {
		setValue(value);
	}

	public BaseTypes getBaseType() {
		return BaseTypes.STRING;
	}

	public String getValue() {
		return _value;
	}

	public String getStringValue() {
		return _value;
	}

	public void setValue(String value) {
		// Copies the argument; null throws NullPointerException, so _value is never null once set
		// this way.
		this._value = new String(value);
	}

	public Object getSerializedValue() {
		return _value;
	}

	public Object getJSONSerializedValue() {
		return getSerializedValue();
	}

	public void writeToGenerator(JsonGenerator generator) throws Exception {
		generator.writeString(getValue());
	}

	/**
	 * Case-insensitive, so "abc" and "ABC" compare as 0 and sort together.
	 */
	public int compareTo(Object value) {
		return getValue().compareToIgnoreCase((String)value);
	}

	public int compare(StringPrimitive v1, StringPrimitive v2) {
		return v1.getValue().compareToIgnoreCase(v2.getValue());
	}

	/**
	 * CDATA content is not parsed as markup, so characters such as < and & stay literal text.
	 */
	public Node convertToXML(Element parent) {
		return parent.getOwnerDocument().createCDATASection(_value);
	}

	/**
	 * A DateTime is formatted through DateUtilities; any other non-String, non-Document object
	 * becomes its toString(), so no conversion error is raised for non-null input.
	 */
	public static StringPrimitive convertFromObject(Object data) throws Exception {
		if (data instanceof String)
			return new StringPrimitive((String)data);
		else if (data instanceof DateTime) {
			return new StringPrimitive(DateUtilities.formatDateTime((DateTime)data));
		}
		else if (data instanceof Document) {
			return convertFromXML(((Document)data).getDocumentElement());
		}
		return new StringPrimitive(data.toString());
	}

	public StringPrimitive clone() {
		StringPrimitive object = new StringPrimitive();
		object.setValue(new String(_value));
		return object;
	}

	public static StringPrimitive convertFromXML(Element content) {
		return new StringPrimitive(XMLUtilities.getNodeValue(content));
	}

	/**
	 * Mirrors writeToStream through readUTF8 and writeUTF8.
	 */
	public static StringPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		return new StringPrimitive(dis.readUTF8());
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		dos.writeUTF8(getValue());
	}
}
