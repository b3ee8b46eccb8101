/*
 * Wraps a Timespan with an optional start, an optional end and a period string, and converts it
 * between objects, maps, JSON, XML text, a binary stream and a Jackson generator. The start, end
 * and period accessors act directly on the held Timespan, so they also change any Timespan shared
 * with a caller. Text and XML forms come from Timespan.toString and fromString, while the stream
 * and generator layouts are built here with explicit handling of missing bounds.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TimespanPrimitive implements IPrimitiveType<TimespanPrimitive, Timespan>, Cloneable {
	private Timespan _timespan = new Timespan();

	public TimespanPrimitive() {
	}

	/**
	 * Keeps the given Timespan by reference, without copying.
	 */
	public TimespanPrimitive(Timespan timespan) {
		this._timespan = timespan;
	}

	public Timespan getValue() {
		return this._timespan;
	}

	public BaseTypes getBaseType() {
		return BaseTypes.TIMESPAN;
	}

	public void setValue(Timespan value) {
		this._timespan = value;
	}

	public Object getSerializedValue() {
		return getStringValue();
	}

	public Object getJSONSerializedValue() {
		return this._timespan.toMap();
	}

	public DateTime getStart() {
		return this._timespan.getStart();
	}

	public void setStart(DateTime value) {
		this._timespan.setStart(value);
	}

	public DateTime getEnd() {
		return this._timespan.getEnd();
	}

	public void setEnd(DateTime value) {
		this._timespan.setEnd(value);
	}

	public String getPeriod() {
		return this._timespan.getPeriod();
	}

	public void setPeriod(String value) {
		this._timespan.setPeriod(value);
	}

	public int compareTo(Object value) {
		return getValue().compareTo((Timespan) value);
	}

	public int compare(TimespanPrimitive v1, TimespanPrimitive v2) {
		return v1.getValue().compareTo(v2.getValue());
	}

	/**
	 * Start and end are written as epoch milliseconds and left out when null; period is always
	 * written.
	 */
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		generator.writeStartObject();
		if (this._timespan.getStart() != null) {
			generator.writeFieldName("start");
			generator.writeNumber(this._timespan.getStart().getMillis());
		}
		if (this._timespan.getEnd() != null) {
			generator.writeFieldName("end");
			generator.writeNumber(this._timespan.getEnd().getMillis());
		}
		generator.writeFieldName("period");
		generator.writeString(this._timespan.getPeriod());
		generator.writeEndObject();
	}

	/**
	 * Checks Timespan, String, HashMap, JSONObject, then Document in that order; any other type,
	 * null included, goes to generateConversionException.
	 */
	public static TimespanPrimitive convertFromObject(Object data) throws Exception {
		if (data instanceof Timespan)
			return new TimespanPrimitive((Timespan) data);
		if (data instanceof String)
			return new TimespanPrimitive(Timespan.fromString((String) data));
		if (data instanceof HashMap) {
			HashMap props = (HashMap) data;
			Timespan timespan = Timespan.fromMap(props);
			return new TimespanPrimitive(timespan);
		}
		if (data instanceof JSONObject) {
			JSONObject props = (JSONObject) data;
			Timespan timespan = Timespan.fromJSON(props);
			return new TimespanPrimitive(timespan);
		}
		if (data instanceof Document)
			return convertFromXML(((Document) data).getDocumentElement());
		BaseTypes.generateConversionException(data, BaseTypes.TIMESPAN);
		return null;
	}

	public TimespanPrimitive clone() {
		TimespanPrimitive object = new TimespanPrimitive();
		// new DateTime(null) would yield the current time, so unset bounds stay unset
		object.setStart(getStart() == null ? null : new DateTime(getStart()));
		object.setEnd(getEnd() == null ? null : new DateTime(getEnd()));
		object.setPeriod(new String(getPeriod()));

		return object;
	}

	public static TimespanPrimitive convertFromXML(Element content) {
		return new TimespanPrimitive(Timespan.fromString(XMLUtilities.getNodeValue(content)));
	}

	public String getStringValue() {
		return this._timespan.toString();
	}

	public Node convertToXML(Element parent) {
		return parent.getOwnerDocument().createTextNode(getStringValue());
	}

	/**
	 * Reads the layout writeToStream produces: start millis, end millis, then the period as UTF-8.
	 * A stored -1 means the bound was unset, so a real instant one millisecond before the epoch
	 * reads back as unset.
	 */
	public static TimespanPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		Timespan timespan = new Timespan();
		long start = dis.readLong();
		if (start != -1L) {
			timespan.setStart(new DateTime(start));
		}
		long end = dis.readLong();
		if (end != -1L) {
			timespan.setEnd(new DateTime(end));
		}
		timespan.setPeriod(dis.readUTF8());
		return new TimespanPrimitive(timespan);
	}

	/**
	 * Each bound is written as a long, with -1 standing for null, so the reader can always consume
	 * two longs before the period.
	 */
	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		if (getValue().getStart() == null)
			dos.writeLong(-1L);
		else {
			dos.writeLong(getValue().getStart().getMillis());
		}
		if (getValue().getEnd() == null)
			dos.writeLong(-1L);
		else
			dos.writeLong(getValue().getEnd().getMillis());
		dos.writeUTF8(getValue().getPeriod());
	}
}
