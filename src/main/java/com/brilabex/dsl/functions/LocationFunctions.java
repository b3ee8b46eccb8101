package com.brilabex.dsl.functions;

import com.brilabex.common.utils.LocationUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.structs.Location;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/** Javascript location functions
 */
public class LocationFunctions {
	
	/** Calculate the distance between two locations in the given units.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object distanceBetween(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 3) {
			throw new Exception("Invalid Number of Arguments in distanceBetween");
		}
		
		if(args[0] == null) {
			return null;
		}
		
		if(args[1] == null) {
			return null;
		}
		
		DSLConverter.convertValues(args, thisObj);
		LocationPrimitive loc1 = (LocationPrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.LOCATION);
		LocationPrimitive loc2 = (LocationPrimitive) BaseTypes.ConvertToPrimitive(args[1], BaseTypes.LOCATION);
		String units = args[2].toString();
		
		return LocationUtilities.calculateDistance(loc1.getValue(), loc2.getValue(), units);
	}
	

	/** Determine if a location is contained within a polygonal region.  The polygonal region is defined as an info table,
	 * a specific field is used for the location vertices.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object containsLocation(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 3) {
			throw new Exception("Invalid Number of Arguments in containsLocation");
		}
		
		// A null location, table or field name yields false rather than an exception.
		if(args[0] == null) {
			return Boolean.FALSE;
		}
		
		if(args[1] == null) {
			return Boolean.FALSE;
		}
		
		if(args[2] == null) {
			return Boolean.FALSE;
		}
		
		DSLConverter.convertValues(args, thisObj);
		LocationPrimitive location = (LocationPrimitive) BaseTypes.ConvertToPrimitive(args[0], BaseTypes.LOCATION);
		InfoTablePrimitive polygon = (InfoTablePrimitive) BaseTypes.ConvertToPrimitive(args[1], BaseTypes.INFOTABLE);
		String field = args[2].toString();
		
		FieldDefinition fd = polygon.getValue().getField(field);
		if(fd == null) {
			throw new Exception("Invalid field name ["+ field +"] in containsLocation");
		}
		
		// The vertex field must exist and hold LOCATION values.
		if(fd.getBaseType() != BaseTypes.LOCATION) {
			throw new Exception("Invalid field type ["+ field +"] in containsLocation");
		}
		
		ArrayList<Location> points = new ArrayList<Location>();
		
		// Rows whose field is null are skipped, so there can be fewer vertices than rows.
		for(ValueCollection row : polygon.getValue().getRows()) {
			Location point = (Location) row.getValue(field);
			if(point != null) {
				points.add(point);
			}
		}
		
		int numberOfSides = points.size();
		// j starts at the last vertex, so the first edge joins the last vertex to the first and
		// closes the polygon. With no vertices the loop never runs and the result is false.
		int j = numberOfSides -1;
		Location point;
		
		double longitude;
		double latitude;
		
		boolean isInPolygon = false;
		
		double lon[] = new double[numberOfSides];
		double lat[] = new double[numberOfSides];
		
		for(int i = 0; i < numberOfSides; i++) {	
			point = points.get(i);
			lon[i] = point.longitude;
			lat[i] = point.latitude;
		}
		
		longitude = location.getValue().longitude;
		latitude = location.getValue().latitude;
		
		// Ray casting: toggle on each polygon edge crossed
		for(int i = 0; i< numberOfSides; i++) {
			// An edge counts only if it straddles the point's latitude, and the half-open test
			// counts a shared vertex once. Straddling also guarantees lat[j] differs from lat[i],
			// so the division below is never by zero.
			if ( (((lat[i] < latitude) && (lat[j] >= latitude)) || ((lat[j] < latitude) && (lat[i] >= latitude))) && (lon[i] <= longitude || lon[j] <= longitude)) {
				// Each edge crossing west of the point flips the flag, and an odd count means
				// inside. For the square 0..10 on both axes and the point (5,5), only the edge at
				// longitude 0 is crossed, so the result is true. Coordinates are treated as
				// planar.
				isInPolygon ^= lon[i] + ((latitude - lat[i]) / (lat[j] - lat[i])) * (lon[j] - lon[i]) < longitude;
			}
			j=i;
		}
		
		return isInPolygon;
	}
	
	/** Create a circular geofence.  The circular geofence is returned as an info table
	 * of points in the location field, closed by repeating the first point.
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object createCircularGeoFence(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		// Center and radius are required. Units (default "M") and point count (default 36) are
		// optional.
		if(args.length < 2) {
			throw new Exception("Invalid Number of Arguments in createCircularGeoFence");
		}
		
		
		Location center;
		Double radius;
		
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("GeoFencePoint");
		String units = "M";
		int numberOfPoints = 36;
	
		if(args[0] == null) {
			// A null center or radius returns the empty table built from the "GeoFencePoint" data
			// shape.
			return it;
		}
		
		if(args[1] == null) {
			return it;
		}
		
		if(args.length > 2 && args[2] != null) {
			units = (String) BaseTypes.ConvertToObject(args[2], BaseTypes.STRING);
		}
		
		DSLConverter.convertValues(args, thisObj);
		
		center = (Location) BaseTypes.ConvertToObject(args[0], BaseTypes.LOCATION);
		radius = (Double) BaseTypes.ConvertToObject(args[1], BaseTypes.NUMBER);
		
		if(args.length < 4 || args[3] == null) {
			numberOfPoints = 36;
		}
		else {
			numberOfPoints = (Integer) BaseTypes.ConvertToObject(args[3], BaseTypes.INTEGER);
		}
		
		// A radius of zero or less becomes 1.0 in the chosen units.
		if(radius <= 0.0) {
			radius = 1.0;
		}
		
		// A count outside 3 to 256 falls back to 36.
		if(numberOfPoints < 3 || numberOfPoints > 256) {
			numberOfPoints = 36;
		}
		
		ArrayList<Location> points = LocationUtilities.calculateCircularGeoFence(center, radius, units, numberOfPoints);
		
		for(int i = 0; i < numberOfPoints; i++) {
			ValueCollection row = new ValueCollection();
			row.put("location", new LocationPrimitive(points.get(i)));
			it.addRow(row);
		}
		
		// A copy of the first point is appended so the ring closes: 36 points produce 37 rows,
		// with the first and last rows equal.
		it.addRow(it.getRow(0).clone());
		
		return it;
	}
}
