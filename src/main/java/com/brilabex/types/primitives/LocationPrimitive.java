/*
 * Wraps a Location (latitude, longitude, elevation) as a typed primitive and converts it between
 * strings, maps, JSON objects, XML text nodes, a binary stream and a Jackson generator. Parsing
 * and the text form come from Location itself (fromString, fromJSON, fromMap, toString,
 * readFromStream, writeToStream), so the string, XML and stream forms stay in step with Location.
 * The single held Location is returned by getValue and can be mutated through it.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.Location;

import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LocationPrimitive implements IPrimitiveType<LocationPrimitive, Location>, Cloneable {
	/**
	 * Starts as an empty Location so that the coordinate constructors can set its fields directly.
	 */
	private Location _location = new Location();

	public LocationPrimitive() {
	}

	/**
	 * Keeps the passed instance without copying, so changes made through the caller's reference
	 * show up here.
	 */
	public LocationPrimitive(Location location) {
		this._location = location;
	}

	public LocationPrimitive(Double latitude, Double longitude, Double elevation) {
		this._location.setLatitude(latitude);
		this._location.setLongitude(longitude);
		this._location.setElevation(elevation);
	}

	public LocationPrimitive(Double latitude, Double longitude, Double elevation, String units, Double heading, Double speed) {
		this._location.setLatitude(latitude);
		this._location.setLongitude(longitude);
		this._location.setElevation(elevation);
	}

	public BaseTypes getBaseType() {
		return BaseTypes.LOCATION;
	}

	public Object getSerializedValue() {
		return this._location.toString();
	}

	public Object getJSONSerializedValue() {
		return this._location.toMap();
	}

	/**
	 * Writes an object with exactly three numeric fields; each coordinate is unboxed, so all three
	 * must be non-null when this is called.
	 */
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		generator.writeStartObject();
		generator.writeFieldName("latitude");
		generator.writeNumber(this.getValue().getLatitude().doubleValue());
		generator.writeFieldName("longitude");
		generator.writeNumber(this.getValue().getLongitude().doubleValue());
		generator.writeFieldName("elevation");
		generator.writeNumber(this.getValue().getElevation().doubleValue());
		generator.writeEndObject();
	}

	public Location getValue() {
		return this._location;
	}

	/**
	 * The argument must be a Location, not a LocationPrimitive; anything else throws
	 * ClassCastException at the cast.
	 */
	public int compareTo(Object value) {
		return this.getValue().compareTo((Location) value);
	}

	public int compare(LocationPrimitive v1, LocationPrimitive v2) {
		return v1.getValue().compareTo(v2.getValue());
	}

	public String toString() {
		return this._location.toString();
	}

	/**
	 * Builds a fresh Location and copies latitude, longitude and elevation into it, so the clone
	 * does not share its Location with this instance.
	 */
	public LocationPrimitive clone() {
		LocationPrimitive object = new LocationPrimitive();

		object.getValue().setLongitude(new Double(this.getValue().getLongitude().doubleValue()));
		object.getValue().setLatitude(new Double(this.getValue().getLatitude().doubleValue()));
		object.getValue().setElevation(new Double(this.getValue().getElevation().doubleValue()));
		return object;
	}

	/**
	 * Checks types in a fixed order: String, Location, JSONObject, HashMap, then DOM Document,
	 * whose root element is read as text. Any other type, null included, reaches
	 * BaseTypes.generateConversionException, and the trailing null is returned only if that call
	 * returns normally.
	 */
	public static LocationPrimitive convertFromObject(Object data) throws Exception {
		if (data instanceof String)
			return new LocationPrimitive(Location.fromString((String) data));
		if (data instanceof Location)
			return new LocationPrimitive((Location) data);
		if (data instanceof JSONObject) {
			JSONObject props = (JSONObject) data;
			Location location = Location.fromJSON(props);
			return new LocationPrimitive(location);
		}
		if (data instanceof HashMap) {
			HashMap props = (HashMap) data;
			Location location = Location.fromMap(props);
			return new LocationPrimitive(location);
		}
		if (data instanceof Document)
			return convertFromXML(((Document) data).getDocumentElement());
		BaseTypes.generateConversionException(data, BaseTypes.LOCATION);
		return null;
	}

	public String getStringValue() {
		return this._location.toString();
	}

	/**
	 * Reads the element's text and parses it with the same Location.fromString used for plain
	 * strings, matching convertToXML, which writes the toString text.
	 */
	public static LocationPrimitive convertFromXML(Element content) {
		return new LocationPrimitive(Location.fromString(XMLUtilities.getNodeValue(
				content)));
	}

	public Node convertToXML(Element parent) {
		return parent.getOwnerDocument().createTextNode(this.getStringValue());
	}

	public void setValue(Location value) {
		this._location = value;
	}

	/**
	 * Counterpart of writeToStream; the byte layout is whatever Location defines.
	 */
	public static LocationPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		return new LocationPrimitive(Location.readFromStream(dis));
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		getValue().writeToStream(dos);
	}
}
