package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * VTQ structure<br>
 * This data type structure is composed of three base elements V - Value, T - Timestamp and Q - Quality<br>
 * Timestamps are stored as Joda DateTime instances and serialized as epoch milliseconds.
 * 
 */
public class VTQ implements Cloneable {
	
	public static final String VALUE = "value";
	public static final String TIME = "time";
	public static final String QUALITY = "quality";
    
	/// <summary>
	/// The value of instance
	/// </summary>
	protected IPrimitiveType _value = null;

	/// <summary>
	/// The time of instance
	/// </summary>
	protected DateTime _time = new DateTime();

	/// <summary>
	/// The quality of instance
	/// </summary>
	protected QualityStatus _quality = QualityStatus.UNKNOWN;
	
    /**
     * Default Constructor
     *
     */
	public VTQ() {
	}
	
	/**
	 * The value starts as the base type's default, but quality stays UNKNOWN and time is the
	 * construction instant. The value-only constructor marks the sample GOOD instead.
	 */
	public VTQ(BaseTypes baseType) {
		_value = BaseTypes.GetDefault(baseType);
	}
	
	public VTQ(IPrimitiveType value) {
    	_value = value;
    	_time = new DateTime();
    	_quality = QualityStatus.GOOD;
	}
	
	/**
	 * A null time becomes the current instant and a null quality becomes GOOD, so an instance
	 * built here never holds a null time or quality.
	 */
	public VTQ(IPrimitiveType value, DateTime time, QualityStatus quality) {
    	_value = value;
    	if(time == null) {
    		_time = DateTime.now();
    	} else {
			_time = time;
    	}
    	if(quality == null) {
    		_quality = QualityStatus.GOOD;
    	} else {
			_quality = quality;
    	}
	}
	
	/**
	 * Copies through the setters, so a null time or quality in the source becomes now or GOOD
	 * here. The value primitive is shared by reference, not cloned.
	 */
	public void setVTQ(VTQ vtqValue) {
		setValue(vtqValue.getValue());
		setQuality(vtqValue.getQuality());
		setTime(vtqValue.getTime());
	}
	
	/**
	 * Returns the value of the LIVE value
	 * 
	 * @return the primitive
	 */
	public IPrimitiveType getValue() {
		return _value;
	}
	
	/**
	 * Sets the value of the LIVE value
	 * 
	 * @param value - the primitive
	 */
	public void setValue(IPrimitiveType value) {
		_value = value;
	}
	
	/**
	 * Sets the quality of the LIVE value
	 * 
	 * @param quality - the quality
	 */
	public void setQuality(QualityStatus quality) {
		// Null maps to GOOD, not UNKNOWN, matching the three-argument constructor.
		if(quality == null) {
			_quality = QualityStatus.GOOD;
		} else {
			_quality = quality;
		}
	}
	
	public QualityStatus getQuality() {
		return _quality;
	}

	/**
	 * Sets the time of the LIVE value
	 * 
	 * @param time - the time
	 */
	public void setTime(DateTime time) {
		// Null maps to the current instant, so this setter never leaves the time null.
		if(time == null) {
			_time = DateTime.now();
		} else {
			_time = time;
		}
	}
	
	/**
	 * Returns the time of the LIVE value
	 * 
	 * @return the time
	 */
	public DateTime getTime() {
		return _time;
	}

	/**
	 * Returns the VTQ as a value collection
	 * 
	 * @return the value collection
	 */
	public ValueCollection toValueCollection() {
		ValueCollection values = new ValueCollection();
		// A null value is left out of the collection rather than stored. The value is cloned, so
		// later changes to this instance do not reach the collection.
		if(_value != null) {
			values.put(VTQ.VALUE,_value.clone());
		}
		values.put(VTQ.QUALITY,new StringPrimitive(_quality.name()));
		values.put(VTQ.TIME,new DatetimePrimitive(_time));
		return values;
	}
		
	/**
	 * Returns the VTQ as a single row info table
	 * 
	 * @return the info table
	 */
	public InfoTable toInfoTable() {
		InfoTable it = new InfoTable();
		// The value column takes its type from the value held at call time.
		it.addField(new FieldDefinition(VTQ.VALUE,_value.getBaseType()));
		it.addField(new FieldDefinition(VTQ.QUALITY,BaseTypes.STRING));
		it.addField(new FieldDefinition(VTQ.TIME,BaseTypes.DATETIME));
		it.addRow(toValueCollection());
		return it;
	}

	public int compareTo(Object value) {
		return compare(this,(VTQ)value);
	}
	
	public int compare(VTQ v1,VTQ v2) {
		// Ordering is by time first, then quality in enum declaration order, then value. Two
		// samples at the same instant are ranked by quality before content.
		int result = v1.getTime().compareTo(v2.getTime());
		if(result == 0) result = v1.getQuality().compareTo(v2.getQuality());
		if(result == 0) result = v1.getValue().compareTo(v2.getValue());
		return result;
	}
	
    /**
     * Return a VTQ object instance composed of the HashMap provided
     * @param props the provided HashMap
     * @return the new VTQ object instance
     */
    public static VTQ fromMapTyped(BaseTypes baseType,HashMap<String,Object> props) throws Exception {
    	VTQ vtq = new VTQ();
    	vtq.setValue(BaseTypes.ConvertToPrimitive(props.get(VTQ.VALUE),baseType));
    	if(props.get(VTQ.TIME) != null) {
			// The time entry must be a Number of epoch milliseconds, e.g. 1000 is one second after
			// 1970-01-01 UTC. Any other type throws ClassCastException.
			vtq.setTime(new DateTime(((Number)props.get(VTQ.TIME)).longValue()));
    	} else {
			vtq.setTime(new DateTime());
    	}
    	// A missing quality means GOOD, while an unrecognised name means UNKNOWN, so a bad quality
    	// never fails the whole parse.
    	if(props.get(VTQ.QUALITY) != null) {
    		try {
    			vtq.setQuality(QualityStatus.valueOf((String)props.get(VTQ.QUALITY)));
    		} catch(Exception eParse) {
    			vtq.setQuality(QualityStatus.UNKNOWN);
    		}
    	} else {
    		vtq.setQuality(QualityStatus.GOOD);
    	}
    	return vtq;
    }

    /**
     * Provide a JSON representation of the VTQ
     * 	{value:<Value>,time:<Time>,quality:<Quality>}
     * @param vtq the VTQ instance
     * @return the  JSONObject representation
     * @throws Exception
     */
    public static JSONObject toJSON(VTQ vtq) throws Exception {
        JSONObject jsonContent = JSONUtilities.createJSON();
        jsonContent.put(VALUE,vtq.getValue().getJSONSerializedValue());
        jsonContent.put(QUALITY,vtq.getQuality().name());
        jsonContent.put(TIME,vtq.getTime().getMillis());
        return jsonContent;
    }

    /**
     * Return a VTQ object instance composed of the JSON object provided
     * @param jsonObject the provided JSON object
     * @return the new VTQ object instance
     */
    public static VTQ fromJSONTyped(BaseTypes baseType,JSONObject jsonObject) throws Exception {
    	VTQ vtq = new VTQ();
    	vtq.setValue(BaseTypes.ConvertToPrimitive(jsonObject.get(VTQ.VALUE),baseType));
    	// opt returns null only for an absent key, so a time that is present must be readable as a
    	// long or getLong throws.
    	if(jsonObject.opt(VTQ.TIME) != null) {
			vtq.setTime(new DateTime(jsonObject.getLong(VTQ.TIME)));
    	} else {
			vtq.setTime(new DateTime());
    	}
    	if(jsonObject.opt(VTQ.QUALITY) != null) {
    		try {
    			vtq.setQuality(QualityStatus.valueOf(jsonObject.getString(VTQ.QUALITY)));
    		} catch(Exception eParse) {
    			vtq.setQuality(QualityStatus.UNKNOWN);
    		}
    	} else {
    		vtq.setQuality(QualityStatus.GOOD);
    	}
    	return vtq;
    }

    /**
     * Returns a VTQ object ofthe provided baseType
     * @param baseType the type of VTQ structure to return
     * @return the VTQ object
     */
	public static VTQ fromXMLTyped(BaseTypes baseType, Element eValue) throws Exception {
		VTQ vtq = new VTQ();
		// Any conversion failure is replaced by a generic message, and the original cause is not
		// kept.
		try {
			IPrimitiveType value = BaseTypes.ConvertXMLToPrimitive(eValue,baseType);
			vtq.setValue(value);
		}
		catch(Exception ex) {
			throw new Exception("Invalid Property Value Provided");
		}
		String sTime = eValue.getAttribute(VTQ.TIME);
		String sQuality = eValue.getAttribute(VTQ.QUALITY);
		// An empty or unparsable time attribute falls back to now, whereas the CSV reader falls
		// back to the epoch.
		if(StringUtilities.isNonEmpty(sTime)) {
			try {
				vtq.setTime(DateUtilities.parseDateTime(sTime));
			}
			catch(Exception eParse) {
				vtq.setTime(new DateTime());
			}
		} else {
			vtq.setTime(new DateTime());
		}
		if(StringUtilities.isNonEmpty(sQuality)) {
			try {
				vtq.setQuality(QualityStatus.valueOf(sQuality));
			}
			catch(Exception eParse) {
				vtq.setQuality(QualityStatus.UNKNOWN);
			}
		} else {
			vtq.setQuality(QualityStatus.GOOD);
		}
		return vtq;
	}
	
	/**
     * Create an element for the VTQ in the parent's document
     * @param parent the element whose document creates the node
     * @param name the name of the node to be created
     * @return the new Node
     * @throws Exception
     */
    public Node toXMLTyped(Element parent, String name) throws Exception {
    	return parent.getOwnerDocument().createElement(name);
    }
    
    /**
     * @return a serialized VTQ map representation
     */
    public HashMap<String,Object> toMap() {
    	HashMap<String,Object> props = new HashMap<String,Object>();
    	// The raw value is stored rather than the primitive, so reading it back needs the base
    	// type through fromMapTyped. Time is epoch milliseconds and quality is the enum name.
    	props.put(VTQ.VALUE,getValue().getValue());
    	props.put(VTQ.TIME,getTime().getMillis());
    	props.put(VTQ.QUALITY,getQuality().name());
    	return props;
    }
    
    /**
     * Serialize VTQ into CSV format
     * @return the VTQ as a value,timestamp,quality string
     */
    @Override
    public String toString() {
		// Fields are written in the order value, formatted time, quality, each followed by a
		// comma. fromStringTyped reads the first three comma-separated parts.
		StringBuilder sbVTQ = new StringBuilder();
		sbVTQ.append(getValue().getStringValue());
		sbVTQ.append(",");
		sbVTQ.append(DateUtilities.formatDateTime(getTime()));
		sbVTQ.append(",");
		sbVTQ.append(getQuality().name());
		sbVTQ.append(",");	
    	return sbVTQ.toString();
    }
    
    /**
     * Clone the current VTQ instance
     * @return a reference to a VTQ instance with all of eh current VTQ data
     */
    @Override
    public VTQ clone() {
    	VTQ vtq = new VTQ();
    	// The value is cloned, so changing the copy's value leaves this instance alone. A null
    	// value stays null in the copy.
    	vtq.setQuality(getQuality());
    	vtq.setTime(new DateTime(getTime()));
    	if(getValue() != null) vtq.setValue(getValue().clone());
    	return vtq;
    }

    /**
     * Get a VTQ instance from a CSV string representation
     * @param value the CSV of the VTQ
     * @return a VTQ instance containing the form that was described via the CSV format
     */
	public static VTQ fromStringTyped(BaseTypes baseType, String value) {
		VTQ vtq = new VTQ();
		if(value != null) {
			// With fewer than three parts, or with blank parts, the defaults stay: null value,
			// construction time, UNKNOWN quality. On parse failure a bad value becomes null, a bad
			// time becomes the epoch (0 ms) and a bad quality becomes UNKNOWN.
			String[] sValues = value.split(",");
			if(sValues.length >= 3) {
				if(sValues[0].trim().length() > 0) {
					try {
						vtq.setValue(BaseTypes.ConvertToPrimitive(sValues[0],baseType));
					}
					catch(Exception e) {
						vtq.setValue(null);
					}
				}
				if(sValues[1].trim().length() > 0) {
					try {
						vtq.setTime(DateUtilities.parseDateTime(sValues[1]));
					}
					catch(Exception e) {
						vtq.setTime(new DateTime(0L));
					}
				}
				if(sValues[2].trim().length() > 0) {
					try {
						vtq.setQuality(QualityStatus.valueOf(sValues[2]));
					}
					catch(Exception e) {
						vtq.setQuality(QualityStatus.UNKNOWN);
					}
				}
			}
		}
		return vtq;
	}
    
	/**
     * Read a single VTQ instance from the stream
     * @param dis the stream to read from
     * @return a VTQ representation of the object that came from the stream 
     * @throws Exception
     */
    public static VTQ readFromStream(EnhancedDataInputStream dis) throws Exception {
		// Read order must match writeToStream: the primitive, then 8 bytes of epoch milliseconds,
		// then 1 byte of quality code.
		IPrimitiveType value = BaseTypes.ReadPrimitiveFromStream(dis);
		long timeStamp = dis.readLong();
		byte quality = dis.readByte();
		// If fromCode yields null, the constructor stores GOOD.
		return new VTQ(value,new DateTime(timeStamp),QualityStatus.fromCode(quality));
    }
    
    /**
     * Serialize an VTQ to the stream
     * @param dos the stream to write to
     * @throws Exception
     */
    public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		// Write order mirrors readFromStream. Changing it makes existing streams unreadable.
		BaseTypes.WritePrimitiveToStream(dos, getValue());
		dos.writeLong(getTime().getMillis());
		dos.writeByte(getQuality().code());
    }
    
}
