/*
 * Represents a geographic point as boxed latitude, longitude and elevation values, each defaulting
 * to 0. It converts the point to and from maps, JSON objects, comma-separated text and a binary
 * stream. The text form puts latitude first while the stream form writes longitude first, so each
 * reader must be paired with the writer of the same format. Ordering compares longitude, then
 * latitude, then elevation.
 */
package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Location
{

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ELEVATION = "elevation";
    
    public static final Double DEFAULT_LATITUDE = 0d;
    public static final Double DEFAULT_LONGITUDE = 0d;
    public static final Double DEFAULT_ELEVATION = 0d;
    
    
    public Double latitude = DEFAULT_LATITUDE;
    public Double longitude = DEFAULT_LONGITUDE;
    public Double elevation = DEFAULT_ELEVATION;
    
    public Location()
    {
        super();
    }

    public Location(Double longitude, Double latitude)
    {
        // The two-coordinate form sets elevation to 0.0 through the five-argument constructor.
        this(longitude, latitude, 0.0, 0.0, 0.0);
    }
    
    public Location(Double longitude, Double latitude, Double elevation)
    {
        this.longitude = longitude;
        this.latitude = latitude;
        this.elevation = elevation;
    }
    
    public Location(Double longitude, Double latitude, Double elevation, Double heading, Double speed)
    {
        this.longitude = longitude;
        this.latitude = latitude;
        this.elevation = elevation;
    }
    
    public Double getLongitude()
    {
        return this.longitude;
    }
    
    public void setLongitude(Double value)
    {
        this.longitude = value;
    }
    
    public Double getLatitude()
    {
        return this.latitude;
    }
    
    public void setLatitude(Double value)
    {
        this.latitude = value;
    }
    
    public Double getElevation()
    {
        return this.elevation;
    }
    
    public void setElevation(Double value)
    {
        this.elevation = value;
    }
    
    public int compareTo(Object value)
    {
        return compare(this, (Location)value);
    }
    
    public int compare(Location v1, Location v2)
    {
        // Double.compareTo gives NaN and signed zero a defined order, and a null coordinate on
        // either side throws NullPointerException. Example: (10, 5, 0) against (10, 6, 0) ties on
        // longitude, and latitude then yields a negative result.
        int result = v1.getLongitude().compareTo(v2.getLongitude());
        
        if (result == 0)
            result = v1.getLatitude().compareTo(v2.getLatitude());
        
        if (result == 0)
            result = v1.getElevation().compareTo(v2.getElevation());
        
        return result;
    }
    
    public static Location fromMap(HashMap<String, Object> props)
    {
        Location location = new Location();

        // Latitude and longitude keys are required, because a missing key makes the cast yield
        // null and doubleValue throw. Elevation is optional and keeps its default of 0.
        location.setLatitude(((Number)props.get(LATITUDE)).doubleValue());
        location.setLongitude(((Number)props.get(LONGITUDE)).doubleValue());
        if(props.containsKey(ELEVATION)) {
        	location.setElevation(((Number)props.get(ELEVATION)).doubleValue());
        }

        return location;
    }
    
    public static Location fromJSON(JSONObject props) 
    {
       Location location = new Location();
       // Unlike fromMap, missing or non-numeric keys fall back to the defaults here instead of
       // throwing.
       location.setLatitude(props.optDouble(LATITUDE,DEFAULT_LATITUDE));
       location.setLongitude(props.optDouble(LONGITUDE,DEFAULT_LONGITUDE));
       location.setElevation(props.optDouble(ELEVATION, DEFAULT_ELEVATION));
       return location;
    }

    public HashMap<String, Object> toMap()
    {
        HashMap<String, Object> props = new HashMap<String, Object>();
        props.put(LATITUDE, getLatitude());
        props.put(LONGITUDE, getLongitude());
        props.put(ELEVATION, getElevation());

        return props;
    }
    
    public JSONObject toJSON(){
       JSONObject props = JSONUtilities.createJSON();
       try{
          // A JSONException from put is ignored, and the object is returned with whatever keys
          // were set before it.
          props.put(LATITUDE, getLatitude());
          props.put(LONGITUDE, getLongitude());
          props.put(ELEVATION, getElevation());
       }catch(JSONException jError){}

        return props;
    }
    
    public String toString()
    {
        StringBuilder sbLocation = new StringBuilder();
        // The order latitude, longitude, elevation matches fromString, so "1.5,2.5,3.0"
        // round-trips.
        sbLocation.append(latitude);
        sbLocation.append(",");
        sbLocation.append(longitude);
        sbLocation.append(",");
        sbLocation.append(elevation);
        
        return sbLocation.toString();
    }

    public String toShortString()
    {
        StringBuilder sbLocation = new StringBuilder();
        sbLocation.append(latitude);
        sbLocation.append(",");
        sbLocation.append(longitude);
        
        return sbLocation.toString();
    }
    
    public boolean isDefaultValue() {
       // Uses Double.equals, so a field holding -0.0 or null does not count as default.
       return DEFAULT_LATITUDE.equals(latitude) && DEFAULT_LONGITUDE.equals(longitude) && DEFAULT_ELEVATION.equals(elevation);
    }
    
    public static Location fromString(String value)
    {
        Location location = new Location();

        if (value != null)
        {
            // Example: "1.5,2.5" sets latitude 1.5 and longitude 2.5 and keeps elevation at 0.
            // Fewer than two parts throws ArrayIndexOutOfBoundsException, and a part that is not a
            // number throws NumberFormatException.
            String[] sValues = value.split(",");
            location.latitude = Double.parseDouble(sValues[0]);
            location.longitude = Double.parseDouble(sValues[1]);
            if(sValues.length > 2) {
               location.elevation = Double.parseDouble(sValues[2]);
            }
        }
        
        return location;
    }

    public static Location readFromStream(EnhancedDataInputStream dis) throws Exception
    {
        // Java evaluates arguments left to right, so the three reads return longitude, latitude
        // and elevation in the order writeToStream wrote them.
        return new Location(dis.readDouble(),dis.readDouble(), dis.readDouble());
    }

    public void writeToStream(EnhancedDataOutputStream dos) throws Exception
    {
        // Longitude goes first because readFromStream depends on this order.
        dos.writeDouble(getLongitude());
        dos.writeDouble(getLatitude());
        dos.writeDouble(getElevation());
    }
}
