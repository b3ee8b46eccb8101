/*
 * Wraps a TagCollection, whose TagLink entries each hold a vocabulary and a vocabularyTerm, and
 * converts it between objects, strings, JSON arrays, XML text and a binary stream. The string form
 * from TagCollection.toString and fromString backs the serialized value, the XML and the stream,
 * while the generator output is an array of vocabulary and vocabularyTerm objects.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TagCollectionPrimitive implements IPrimitiveType<TagCollectionPrimitive, TagCollection>, Cloneable  {
	private TagCollection _tagCollection = new TagCollection();

	public TagCollectionPrimitive() { }

	/**
	 * Stores the collection by reference; clone is the way to get an independent copy.
	 */
	public TagCollectionPrimitive(TagCollection tagCollection) {
		this._tagCollection = tagCollection;
	}

	public TagCollection getValue() {
		return this._tagCollection;
	}

	public BaseTypes getBaseType() {
		return BaseTypes.TAGS;
	}

	public void setValue(TagCollection value) {
		this._tagCollection = value;
	}

	public Object getSerializedValue() {
		return getStringValue();
	}

	/**
	 * A failure in toJSON is swallowed and replaced with the result of JSONUtilities.createJSON,
	 * so callers get a value instead of an exception.
	 */
	@Override
	public Object getJSONSerializedValue() {
		try {
			return this._tagCollection.toJSON();
		} catch (Exception eJSONConversion) {
			return JSONUtilities.createJSON();
		}
	}

	/**
	 * Emits an array with one object per TagLink, in iteration order, each with vocabulary and
	 * vocabularyTerm fields; an empty collection gives [].
	 */
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		generator.writeStartArray();
		for (TagLink tag: getValue()) {
			generator.writeStartObject();
			generator.writeFieldName("vocabulary");
			generator.writeString(tag.vocabulary);
			generator.writeFieldName("vocabularyTerm");
			generator.writeString(tag.vocabularyTerm);
			generator.writeEndObject();
		}
		generator.writeEndArray();
	}

	public int compareTo(Object value) {
		return getValue().compareTo((TagCollection)value);
	}

	public int compare(TagCollectionPrimitive v1, TagCollectionPrimitive v2) {
		return v1.getValue().compareTo(v2.getValue());
	}

	/**
	 * Accepts a TagCollection as is, a String or an XML Document through fromString, and a
	 * JSONArray through fromJSON; any other type, null included, goes to
	 * generateConversionException.
	 */
	public static TagCollectionPrimitive convertFromObject(Object data) throws Exception {
		if (data instanceof TagCollection)
			return new TagCollectionPrimitive((TagCollection) data);
		if (data instanceof String)
			return new TagCollectionPrimitive(TagCollection.fromString((String) data));
		if (data instanceof JSONArray) {
			TagCollection tagCollection = TagCollection.fromJSON((JSONArray) data);
			return new TagCollectionPrimitive(tagCollection);
		}
		if (data instanceof Document) {
			return convertFromXML(((Document)data).getDocumentElement());
		}
		BaseTypes.generateConversionException(data, BaseTypes.TAGS);

		return null;
	}

	public TagCollectionPrimitive clone() {
		// The copy comes from TagCollection.clone.
		return new TagCollectionPrimitive(getValue().clone());
	}

	public static TagCollectionPrimitive convertFromXML(Element content) throws Exception {
		return new TagCollectionPrimitive(TagCollection.fromString(XMLUtilities.getNodeValue(content)));
	}

	public String getStringValue() {
		return this._tagCollection.toString();
	}

	public Node convertToXML(Element parent) {
		return parent.getOwnerDocument().createTextNode(getStringValue());
	}

	/**
	 * Reads one UTF-8 string and parses it, matching the single writeUTF8 of the string form in
	 * writeToStream.
	 */
	public static TagCollectionPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		return new TagCollectionPrimitive(TagCollection.fromString(dis.readUTF8()));
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		dos.writeUTF8(getStringValue());
	}
}
