/*
 * Reads and writes JSON between text, streams, org.json objects, Rhino script values and the
 * platform's InfoTable and ValueCollection types, all through one shared Jackson setup. A static
 * initializer builds a single ObjectMapper and derives the reused object reader, array reader,
 * writer and JsonFactory from it, so every method here shares the same configuration. Reading
 * detects a top-level array from its first character and wraps it under the "array" key, so
 * callers always get a JSONObject. Writing walks values through generators by hand, and the
 * InfoTable and ValueCollection readers map parsed fields onto a data shape's base types and
 * defaults.
 */
package com.brilabex.common.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.IPrimitiveType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.xmlimpl.XMLLibImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class JSONUtilities {
	protected static Logger _logger = LoggerFactory.getLogger(JSONUtilities.class);
	protected static ObjectMapper mapper = null;
	protected static JsonFactory factory = null;
	protected static ObjectReader jsonObjectReader = null;
	protected static ObjectReader jsonArrayReader = null;
	protected static ObjectWriter jsonWriter = null;

	static {
		// The mapper is built once because Jackson readers and writers derived from it are
		// immutable and can be shared across threads; turning off AUTO_CLOSE_TARGET means writing
		// never closes the caller's Writer or stream, which is what lets printJSON and
		// printInfoTableToWriter append a newline after the value is written.
		mapper = new ObjectMapper();

		// register support for reading/writing JSON objects and arrays
		mapper.registerModule(new JsonOrgModule());

		// do not auto close when writing
		mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

		// create a reader and writer that are now re-used
		jsonObjectReader = mapper.reader(JSONObject.class);
		jsonArrayReader = mapper.reader(JSONArray.class);
		jsonWriter = mapper.writer();

		// Generators and parsers made from this factory share the mapper's settings, including not
		// closing the target, so closing a generator in the InfoTable writers still leaves the
		// caller's writer open.
		factory = mapper.getFactory();
	}

	public static ObjectWriter getWriter() {
		return jsonWriter;
	}

	public static ObjectReader getReader() {
		return jsonObjectReader;
	}

	public static ObjectReader getArrayReader() {
		return jsonArrayReader;
	}

	public static JSONObject createJSON() {
		return new JSONObject();
	}

	public static JSONArray createJSONArray() {
		return new JSONArray();
	}

	/**
	 * Only the very first character is tested, so the content must start with '[' with no leading
	 * whitespace to count as an array; null or empty content returns false.
	 */
	public static boolean isJSONArray(String content) {
		if (StringUtilities.isNonEmpty(content) && (content.indexOf('[') == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * The stream must support mark/reset, otherwise it is never reported as an array; marking one
	 * byte and resetting leaves the stream positioned where it was, so the parser still sees the
	 * '['.
	 */
	public static boolean isJSONArray(InputStream stream) {
		if (stream.markSupported()) {
			try {
				stream.mark(1);
				int firstChar = stream.read();
				stream.reset();
				if (firstChar == '[') {
					return true;
				}
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Same one-character peek as the stream version; a reader without mark support always yields
	 * false, which is why readJSON(Reader) wraps it first.
	 */
	public static boolean isJSONArray(Reader reader) {
		// do we support mark?
		if (reader.markSupported()) {
			try {
				// read and unread first character, very inexpensive...
				reader.mark(1);
				int firstChar = reader.read();
				reader.reset();
				// Anything other than first character of '[' is not an array
				if (firstChar == '[') {
					return true;
				}
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * An array is returned wrapped as {"array": [...]} so every result is a JSONObject; any parse
	 * error is logged at info level and yields a new empty object rather than an exception, so
	 * callers cannot tell bad input from an empty document.
	 */
	public static JSONObject readJSON(String content) 
	{
		try {
			if (isJSONArray(content)) 
			{
				JSONArray jsonArray = (JSONArray) getArrayReader().readValue(content);
				JSONObject jsonContainer = createJSON();
				jsonContainer.put("array", jsonArray);
				return jsonContainer;
			}
			return (JSONObject) getReader().readValue(content);
		} catch (Exception e) {
			// log the problem
			if (_logger.isInfoEnabled()) {
				_logger.info("Error reading JSON: {}", e.getMessage());
			}
		}
		return createJSON();
	}
	
	/**
	 * Any failure, including content that is an object rather than an array, yields a new empty
	 * JSONArray.
	 */
	public static JSONArray readJSONArray(String content) {
		try {
			return (JSONArray) getArrayReader().readValue(content);
		} catch (Exception e) {
		}
		return createJSONArray();
	}

	public static JSONArray readJSONArray(InputStream input) {
		try {
			return (JSONArray) getArrayReader().readValue(input);
		} catch (Exception e) {
		}
		return createJSONArray();
	}

	public static JSONArray readJSONArray(Reader reader) {
		try {
			return (JSONArray) getArrayReader().readValue(reader);
		} catch (Exception e) {
		}
		return createJSONArray();
	}

	public static final String ARRAY_PROPERTY = "array";

	/**
	 * Uses the same "array" key as ARRAY_PROPERTY and the readJSON methods, so callers can detect
	 * a wrapped array by checking that key.
	 */
	public static JSONObject wrapJSONArray(JSONArray jsonArray) throws JSONException {
		JSONObject jsonContainer = createJSON();
		jsonContainer.put("array", jsonArray);
		return jsonContainer;
	}

	public static JSONObject readJSON(InputStream stream) {
		try {
			// The buffered wrapper supports mark/reset, which the one-byte peek in isJSONArray
			// needs; the same wrapper must then be handed to the reader so the peeked byte is not
			// lost.
			BufferedInputStream bis = new BufferedInputStream(stream);
			if (isJSONArray(bis)) {
				return wrapJSONArray((JSONArray) getArrayReader().readValue(bis));
			}
			return (JSONObject) getReader().readValue(bis);
		} catch (Exception e) {
		}
		return createJSON();
	}

	public static JSONObject readJSON(Reader reader) {
		try {
			// Wrapping only when needed keeps a reader that already supports mark, so the peek and
			// the following read share one position.
			if (!reader.markSupported()) {
				reader = new BufferedReader(reader);
			}
			if (isJSONArray(reader)) {
				JSONArray jsonArray = (JSONArray) getArrayReader().readValue(reader);
				JSONObject jsonContainer = createJSON();
				jsonContainer.put("array", jsonArray);
				return jsonContainer;
			}
			return (JSONObject) getReader().readValue(reader);
		} catch (Exception e) {
		}
		return createJSON();
	}

	public static void writeJSONFieldToGenerator(String name, Object value, JsonGenerator generator) throws Exception {
		generator.writeFieldName(name);
		writeJSONValueToGenerator(value, generator);
	}

	/**
	 * Null and JSONObject.NULL both become a JSON null; containers recurse through
	 * writeJSONObjectToGenerator and writeJSONArrayToGenerator, so nested structures are written
	 * depth first into the same generator.
	 */
	public static void writeJSONValueToGenerator(Object value, JsonGenerator generator) throws Exception {
		if ((value == null) || (value == JSONObject.NULL)) {
			generator.writeNull();
			return;
		}
		Class<?> cls = value.getClass();
		// Exact class matches are tested before the isAssignableFrom checks below, so plain
		// JSONObject and JSONArray take the fast path and only subclasses reach the later
		// branches.
		if (cls == JSONObject.class) {
			writeJSONObjectToGenerator((JSONObject) value, generator);
		} else if (cls == JSONArray.class) {
			writeJSONArrayToGenerator((JSONArray) value, generator);
		} else if (cls == String.class) {
			generator.writeString((String) value);
		} else if (cls == Integer.class) {
			generator.writeNumber(((Integer) value).intValue());
		} else if (cls == Short.class) {
			generator.writeNumber(((Short) value).shortValue());
		} else if (cls == Long.class) {
			generator.writeNumber(((Long) value).longValue());
		} else if (cls == Boolean.class) {
			generator.writeBoolean((Boolean) value);
		} else if (cls == Double.class) {
			generator.writeNumber(((Double) value).doubleValue());
		} else if (cls == InfoTable.class) {
			writeInfoTableToGenerator(generator, (InfoTable) value);
		} else if (JSONObject.class.isAssignableFrom(cls)) {
			writeJSONObjectToGenerator((JSONObject) value, generator);
		} else if (JSONArray.class.isAssignableFrom(cls)) {
			writeJSONArrayToGenerator((JSONArray) value, generator);
		} else if (cls == Float.class) {
			generator.writeNumber(((Float) value).floatValue());
		} else if (value instanceof BigDecimal) {
			generator.writeNumber((BigDecimal) value);
		} else {
			System.out.println("Unable to serialize JSONObject field - unsupported class : " + cls.getCanonicalName());
			generator.writeString(value.toString());
		}
	}

	/**
	 * A JSONException from get is rethrown as a Jackson JsonGenerationException so callers see a
	 * single exception family from the generator path.
	 */
	public static void writeJSONObjectToGenerator(JSONObject jsonObject, JsonGenerator generator) throws Exception {
		generator.writeStartObject();
		for (@SuppressWarnings("rawtypes")
		Iterator it = jsonObject.keys(); it.hasNext();) {
			String key = (String) it.next();
			Object value;
			try {
				value = jsonObject.get(key);
			} catch (JSONException e) {
				throw new JsonGenerationException(e);
			}
			writeJSONFieldToGenerator(key, value, generator);
		}
		generator.writeEndObject();
	}

	public static void writeJSONArrayToGenerator(JSONArray jsonArray, JsonGenerator generator) throws Exception {
		generator.writeStartArray();
		int len = jsonArray.length();
		for (int i = 0; i < len; i++) {
			// opt returns null instead of throwing for a missing slot, and
			// writeJSONValueToGenerator turns that null into a JSON null, keeping array positions
			// intact.
			Object value = jsonArray.opt(i);
			writeJSONValueToGenerator(value, generator);
		}
		generator.writeEndArray();
	}

	/**
	 * Returns null instead of throwing when serialization fails, unlike the Writer and
	 * OutputStream overloads below, which propagate the exception.
	 */
	public static String writeJSONFormatted(JSONObject jsonObject) {
		try {
			return getWriter().withDefaultPrettyPrinter().writeValueAsString(jsonObject);
		} catch (Exception e) {
		}
		return null;
	}

	public static String writeJSON(JSONObject jsonObject) {
		try {
			return getWriter().writeValueAsString(jsonObject);
		} catch (Exception e) {
		}
		return null;
	}

	public static String writeJSONArray(JSONArray jsonArray) {
		try {
			return getWriter().writeValueAsString(jsonArray);
		} catch (Exception e) {
		}
		return null;
	}

	protected static final char JSON_START_OBJECT = '{';
	protected static final char JSON_END_OBJECT = '}';
	protected static final char JSON_FIELD_DELIMITER = ':';
	protected static final char JSON_FIELDNAME_DELIMITER = '"';
	protected static final char JSON_STRING_DELIMITER = '"';

	/**
	 * The name is written exactly as given between double quotes with no escaping, so it must not
	 * contain quotes, backslashes or control characters.
	 */
	public static void writeJSONFieldName(Writer writer, String name) throws Exception {
		writer.write(JSON_FIELDNAME_DELIMITER);
		writer.write(name);
		writer.write(JSON_FIELDNAME_DELIMITER);
	}

	public static void writeJSONStartObject(Writer writer) throws Exception {
		writer.write(JSON_START_OBJECT);
	}

	public static void writeJSONEndObject(Writer writer) throws Exception {
		writer.write(JSON_END_OBJECT);
	}

	public static void writeJSON(JSONObject jsonObject, Writer writer) throws Exception {
		getWriter().writeValue(writer, jsonObject);
	}

	public static void writeJSONFormatted(JSONObject jsonObject, Writer writer) throws Exception {
		getWriter().withDefaultPrettyPrinter().writeValue(writer, jsonObject);
	}

	public static void printJSON(PrintWriter writer, JSONObject jsonObject) throws Exception {
		getWriter().writeValue(writer, jsonObject);
		// Printing the newline works only because the mapper does not close the target after
		// writing the value.
		writer.println();
	}

	public static void printJSONFormatted(PrintWriter writer, JSONObject jsonObject) throws Exception {
		getWriter().withDefaultPrettyPrinter().writeValue(writer, jsonObject);
		writer.println();
	}

	public static void writeJSON(JSONObject jsonObject, OutputStream stream) throws Exception {
		getWriter().writeValue(stream, jsonObject);
	}

	public static void writeJSONFormatted(JSONObject jsonObject, OutputStream stream) throws Exception {
		getWriter().withDefaultPrettyPrinter().writeValue(stream, jsonObject);
	}

	//
	// Support for parsing Javascript Native Objects
	//
	public static JSONObject NativeObjectToJSON(NativeObject nativeObject, Scriptable scope) throws Exception {
		JSONObject json;
		Object[] propertyID;
		Object oRawValue;
		Object oPropertyValue;

		// Rhino reports property ids as either String names or Integer indexes; ids of any other
		// kind are skipped.
		propertyID = nativeObject.getIds();
		json = JSONUtilities.createJSON();

		for (Object property : propertyID) {
			if (property instanceof String) {
				oRawValue = nativeObject.get((String) property, null);
				// Undefined properties are left out entirely, and so are values that jsToJava
				// turns into null, so a JavaScript null does not appear as a key.
				if (!(oRawValue instanceof Undefined)) {
					oPropertyValue = Context.jsToJava(oRawValue, ScriptRuntime.ObjectClass);
					if (oPropertyValue != null) {
						json.put((String) property, ValueToJSONObject(oPropertyValue, scope));
					}
				}
			} else if (property instanceof Integer) {
				// Numeric ids become string keys, e.g. id 0 is stored under "0", since JSON object
				// keys are strings.
				oRawValue = nativeObject.get(((Integer) property).intValue(), null);
				if (!(oRawValue instanceof Undefined)) {
					oPropertyValue = Context.jsToJava(oRawValue, ScriptRuntime.ObjectClass);
					if (oPropertyValue != null) {
						json.put(Integer.toString(((Integer) property).intValue()), ValueToJSONObject(oPropertyValue, scope));
					}
				}
			}
		}

		return json;
	}

	/**
	 * Dates are recognised by a class name ending in "NativeDate": ScriptRuntime.toNumber gives
	 * epoch milliseconds as a double, truncated to a long for the DateTime, so 1500000000000.7
	 * becomes 1500000000000; a class name ending in "XML" is converted to a DOM Node; any other
	 * value is returned unchanged.
	 */
	public static Object ValueToJSONObject(Object oPropertyValue, Scriptable scope) throws Exception {
		if (oPropertyValue instanceof NativeObject) {
			return NativeObjectToJSON((NativeObject) oPropertyValue, scope);
		} else if (oPropertyValue instanceof NativeArray) {
			return NativeArrayToJSON((NativeArray) oPropertyValue, scope);
		} else if (oPropertyValue.getClass().getName().endsWith("NativeDate")) {
			long lValue = new Double(ScriptRuntime.toNumber(oPropertyValue)).longValue();
			return new DateTime(lValue);
		} else if (oPropertyValue.getClass().getName().endsWith("XML")) {
			{
				Node node;

				node = XMLLibImpl.toDomNode(oPropertyValue);
				return node;
			}
		} else {
			return oPropertyValue;
		}
	}

	public static JSONArray NativeArrayToJSON(NativeArray array, Scriptable scope) throws Exception {
		int nItems;
		JSONArray jsonArray;
		Object item;

		nItems = (int) array.getLength();
		jsonArray = new JSONArray();
		for (int i = 0; i < nItems; i++) {
			item = array.get(i, scope);
			// Null items become JSONObject.NULL so the array keeps its length and each later item
			// keeps its index.
			jsonArray.put(item == null ? JSONObject.NULL : ValueToJSONObject(item, scope));
		}

		return jsonArray;
	}

	public static JsonGenerator createGenerator(Writer writer) throws Exception {
		return factory.createGenerator(writer);
	}

	public static JsonGenerator createGenerator(OutputStream stream) throws Exception {
		return factory.createGenerator(stream);
	}

	public static JsonParser createParser(Reader reader) throws Exception {
		return factory.createParser(reader);
	}

	public static JsonParser createParser(InputStream stream) throws Exception {
		return factory.createParser(stream);
	}

	public static JsonParser createParser(String string) throws Exception {
		return factory.createParser(string);
	}

	public static void writeInfoTableToWriter(Writer writer, InfoTable it) throws Exception {
		JsonGenerator generator = createGenerator(writer);
		// The generator is flushed before closing so buffered output reaches the writer, which
		// stays open afterwards.
		writeInfoTableToGenerator(generator, it);
		generator.flush();
		generator.close();
	}

	public static void printInfoTableToWriter(PrintWriter writer, InfoTable it) throws Exception {
		JsonGenerator generator = createGenerator(writer);
		writeInfoTableToGenerator(generator, it);
		generator.flush();
		generator.close();
		// The newline goes after the generator is closed so it follows all of the JSON text rather
		// than sitting in the generator's buffer.
		writer.println();
	}

	public static String writeInfoTableToString(InfoTable it) throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = createGenerator(writer);
		writeInfoTableToGenerator(generator, it);
		generator.flush();
		generator.close();
		return writer.toString();
	}

	/**
	 * Produces {"dataShape": {"fieldDefinitions": {name: {name, description, baseType, ordinal,
	 * aspects...}}}, "rows": [{field: value}]}; each field definition is keyed by its own name,
	 * and its aspects are written into the same object by the aspect collection itself.
	 */
	public static void writeInfoTableToGenerator(JsonGenerator generator, InfoTable it) throws Exception {
		generator.writeStartObject();
		generator.writeFieldName("dataShape");
		generator.writeStartObject();
		generator.writeFieldName("fieldDefinitions");
		generator.writeStartObject();
		for (FieldDefinition field : it.getDataShape().getFields().values()) {
			generator.writeFieldName(field.getName());
			generator.writeStartObject();
			generator.writeFieldName("name");
			generator.writeString(field.getName());
			generator.writeFieldName("description");
			generator.writeString(field.getDescription());
			generator.writeFieldName("baseType");
			generator.writeString(field.getBaseType().name());
			generator.writeFieldName("ordinal");
			generator.writeNumber(field.getOrdinal().intValue());
			field.getAspects().writeToGenerator(generator);
			generator.writeEndObject();
		}
		generator.writeEndObject();
		generator.writeEndObject();
		generator.writeFieldName("rows");
		generator.writeStartArray();
		int nRows = it.getRowCount();
		int nFieldIndex;
		int nFields = it.getDataShape().getFields().size();
		// Field names are captured once in the map's iteration order so every row is written with
		// its keys in the same order as the field definitions.
		String[] fieldNames = new String[nFields];
		nFieldIndex = 0;
		for (FieldDefinition field : it.getDataShape().getFields().values()) {
			fieldNames[nFieldIndex++] = field.getName();
		}
		IPrimitiveType value;

		ValueCollectionList rows = it.getRows();
		ValueCollection row;
		for (int rowNo = 0; rowNo < nRows; rowNo++) {
			row = rows.get(rowNo);
			generator.writeStartObject();
			for (nFieldIndex = 0; nFieldIndex < nFields; nFieldIndex++) {
				value = row.getPrimitive(fieldNames[nFieldIndex]);
				// A field with no value in a row is left out of that row's object rather than
				// written as null.
				if (value != null) {
					generator.writeFieldName(fieldNames[nFieldIndex]);
					value.writeToGenerator(generator);
				}
			}
			generator.writeEndObject();
		}
		generator.writeEndArray();
		generator.writeEndObject();
	}

	public static void writeCompressedInfoTableToWriter(Writer writer, InfoTable it) throws Exception {
		JsonGenerator generator = createGenerator(writer);
		writeCompressedInfoTableToGenerator(generator, it);
		generator.flush();
		generator.close();
	}

	/**
	 * Same layout as writeInfoTableToGenerator, but with "isCompressed": true first and each field
	 * given a short alias that replaces its name in every row, which shrinks large tables.
	 */
	public static void writeCompressedInfoTableToGenerator(JsonGenerator generator, InfoTable it) throws Exception {
		generator.writeStartObject();
		generator.writeFieldName("isCompressed");
		generator.writeBoolean(true);

		generator.writeFieldName("dataShape");
		generator.writeStartObject();
		generator.writeFieldName("fieldDefinitions");
		generator.writeStartObject();
		// Fields are ordered by ordinal here, so aliases follow that order rather than the field
		// map's iteration order.
		FieldDefinition[] fields = it.getDataShape().getFields().getOrderedFieldsByOrdinal().toArray(new FieldDefinition[0]);
		int nFields = fields.length;
		String[] fieldAliases = new String[nFields];
		for (int nIndex = 0; nIndex < nFields; nIndex++) {
			// Aliases are the position with an underscore prefix, e.g. three fields ordered A, B,
			// C get "_0", "_1" and "_2"; a reader must use each definition's "alias" entry to map
			// row keys back to names.
			fieldAliases[nIndex] = "_" + Integer.toString(nIndex);
		}

		FieldDefinition field;
		for (int nIndex = 0; nIndex < nFields; nIndex++) {
			field = fields[nIndex];
			generator.writeFieldName(field.getName());
			generator.writeStartObject();
			generator.writeFieldName("name");
			generator.writeString(field.getName());
			generator.writeFieldName("description");
			generator.writeString(field.getDescription());
			generator.writeFieldName("baseType");
			generator.writeString(field.getBaseType().name());
			generator.writeFieldName("ordinal");
			generator.writeNumber(field.getOrdinal().intValue());
			generator.writeFieldName("alias");
			generator.writeString(fieldAliases[nIndex]);
			field.getAspects().writeToGenerator(generator);
			generator.writeEndObject();
		}
		generator.writeEndObject();
		generator.writeEndObject();
		generator.writeFieldName("rows");
		generator.writeStartArray();
		int nRows = it.getRowCount();
		int nFieldIndex;
		String[] fieldNames = new String[nFields];
		nFieldIndex = 0;
		for (FieldDefinition field2 : fields) {
			fieldNames[nFieldIndex++] = field2.getName();
		}
		IPrimitiveType value;

		ValueCollectionList rows = it.getRows();
		ValueCollection row;
		for (int rowNo = 0; rowNo < nRows; rowNo++) {
			row = rows.get(rowNo);
			generator.writeStartObject();
			for (nFieldIndex = 0; nFieldIndex < nFields; nFieldIndex++) {
				value = row.getPrimitive(fieldNames[nFieldIndex]);
				if (value != null) {
					// The alias at the same index as the field name is written, so fieldAliases
					// and fieldNames must stay built from the same ordered array.
					generator.writeFieldName(fieldAliases[nFieldIndex]);
					value.writeToGenerator(generator);
				}
			}
			generator.writeEndObject();
		}
		generator.writeEndArray();
		generator.writeEndObject();
	}

	public static String writeValueCollectionToString(ValueCollection values, DataShapeDefinition dataShape) throws Exception {
		StringWriter writer = new StringWriter();
		// Flushing and closing the generator before reading the StringWriter ensures all buffered
		// output is included in the returned text.
		JsonGenerator generator = factory.createGenerator(writer);
		writeValueCollectionToGenerator(generator, values, dataShape);
		generator.flush();
		generator.close();
		return writer.toString();
	}

	public static void writeValueCollectionToGenerator(JsonGenerator generator, ValueCollection values, DataShapeDefinition dataShape) throws Exception {
		// Keys follow the data shape's field order, only fields the shape defines are written, and
		// fields with no value are omitted.
		generator.writeStartObject();

		IPrimitiveType value;
		for (FieldDefinition field : dataShape.getFields().values()) {
			value = values.getPrimitive(field.getName());
			if (value != null) {
				generator.writeFieldName(field.getName());
				value.writeToGenerator(generator);
			}
		}
		generator.writeEndObject();
	}

	public static ValueCollection readValueCollectionFromString(String jsonString, DataShapeDefinition dataShape) throws Exception {
		JsonParser parser = factory.createParser(jsonString);
		return readValueCollectionFromParser(parser, dataShape);
	}

	/**
	 * Works in two passes: the first reads the object's fields, converting each known field to its
	 * declared base type; the second builds the result from the data shape, applying defaults for
	 * fields that are missing or fail conversion.
	 */
	public static ValueCollection readValueCollectionFromParser(JsonParser parser, DataShapeDefinition dataShape) throws Exception {
		ValueCollection rawValues = new ValueCollection();

		JsonToken t;
		t = parser.nextToken();
		// Skipping an opening brace lets this work on a fresh parser; if the first token is
		// already a field name the loop starts directly, and the loop stops at the closing brace
		// or any other non-field token.
		if (t == JsonToken.START_OBJECT) {
			t = parser.nextToken();
		}
		while (t == JsonToken.FIELD_NAME) {
			String fieldName = parser.getCurrentName();
			FieldDefinition fieldDefinition = dataShape.getFieldDefinition(fieldName);
			Object rawValue = null;
			t = parser.nextToken();
			// read the raw value
			try {
				// Nested objects and arrays are read in full even for fields the shape does not
				// define, which keeps the parser aligned on the next field name; a JSON null
				// leaves rawValue null so nothing is stored for it.
				switch (t) {
				case START_OBJECT:
					rawValue = parser.readValueAs(JSONObject.class);
					break;
				case START_ARRAY:
					rawValue = parser.readValueAs(JSONArray.class);
					break;
				case VALUE_STRING:
					rawValue = parser.getText();
					break;
				case VALUE_TRUE:
					rawValue = true;
					break;
				case VALUE_FALSE:
					rawValue = false;
					break;
				case VALUE_NUMBER_INT:
					rawValue = parser.getNumberValue();
					break;
				case VALUE_NUMBER_FLOAT:
					rawValue = parser.getNumberValue();
					break;
				}
			} catch (Exception e) {
				System.out.println("Failed to construct JSONObject: " + e.getMessage());
			}
			// Fields unknown to the data shape and null values are dropped here; a conversion
			// failure only prints a message and the field stays absent, so the second pass gives
			// it the default.
			if (fieldDefinition != null && rawValue != null) {
				try {
					rawValues.put(fieldName, BaseTypes.ConvertToPrimitive(rawValue, fieldDefinition.getBaseType()));
				} catch (Exception eConvert) {
					System.out.println("Unable to convert field " + fieldName + " to " + fieldDefinition.getBaseType().name());
				}
			}
			t = parser.nextToken();
		}

		IPrimitiveType oValue;
		IPrimitiveType newValue;
		ValueCollection values = new ValueCollection();
		// Iterating the shape rather than the parsed values means every defined field is
		// considered exactly once, whatever order or duplicates the JSON had.
		for (FieldDefinition field : dataShape.getFields().values()) {
			oValue = rawValues.get(field.getName());
			if (oValue != null) {
                newValue = null;
				// Values already of the field's base type are kept as they are; otherwise a second
				// conversion is tried, and a null result stores nothing and does not use the
				// default.
				if (oValue.getBaseType() == field.getBaseType()) {
					values.put(field.getName(), oValue);
				} else {
					try {
						newValue = BaseTypes.ConvertToPrimitive(oValue, field.getBaseType());

						if (newValue != null) {
							values.put(field.getName(), newValue);
						}
					} catch (Exception eConvert) {
						// The default is used only when conversion throws and the field defines
						// one; otherwise the field is absent from the result.
						if (field.getDefaultValue() != null) {
							values.put(field.getName(), field.getDefaultValue());
						}
					}
				}
			} else {
				// A field absent from the JSON gets its default value when it has one, so
				// required-looking fields may still be missing from the returned collection.
				if (field.getDefaultValue() != null) {
					values.put(field.getName(), field.getDefaultValue());
				}
			}
		}

		return values;
	}

	/**
	 * Reads only the top-level fields whose names are in parameterNames, storing the raw parsed
	 * value without type conversion, and stops reading once as many matches as requested names
	 * have been found.
	 */
	public static NamedValueCollection parseSubset(String jsonString, HashSet<String> parameterNames) throws Exception {
		JsonParser parser = factory.createParser(jsonString);
		int nItems = parameterNames.size();
		int foundItems = 0;
		NamedValueCollection values = new NamedValueCollection();
		// An empty name set returns an empty collection without reading any tokens.
		if (nItems <= 0) {
			return values;
		}

		JsonToken t;
		t = parser.nextToken();
		if (t == JsonToken.START_OBJECT) {
			t = parser.nextToken();
		}
		while (t == JsonToken.FIELD_NAME) {
			String fieldName = parser.getCurrentName();
			Object rawValue = null;
			t = parser.nextToken();
			// Values are read even for unrequested fields so nested objects and arrays are
			// consumed and the parser stays on field boundaries.
			try {
				switch (t) {
				case START_OBJECT:
					rawValue = parser.readValueAs(JSONObject.class);
					break;
				case START_ARRAY:
					rawValue = parser.readValueAs(JSONArray.class);
					break;
				case VALUE_STRING:
					rawValue = parser.getText();
					break;
				case VALUE_TRUE:
					rawValue = true;
					break;
				case VALUE_FALSE:
					rawValue = false;
					break;
				case VALUE_NUMBER_INT:
					rawValue = parser.getNumberValue();
					break;
				case VALUE_NUMBER_FLOAT:
					rawValue = parser.getNumberValue();
					break;
				}
			} catch (Exception e) {
				System.out.println("Failed to parse JSON: " + e.getMessage());
			}
			// Requested fields with a JSON null are stored with a null value, so the key is
			// present even though the value is missing.
			if (parameterNames.contains(fieldName)) {
				values.put(fieldName, rawValue);
				if (++foundItems >= nItems) {
					break;
				}
			}
			t = parser.nextToken();
		}

		return values;
	}

}
