/*
 * Geographic helpers for Location values with no shared state. calculateDistance gives
 * great-circle distance by the spherical law of cosines. within and calculateCircularGeoFence
 * build on calculateDistance, and calculateDirection maps calculateBearing onto a 16-point
 * compass. isLocationWithinRegion and isInRegion test whether a point lies in a latitude/longitude
 * box or in a polygon.
 */
package com.brilabex.common.utils;

import com.brilabex.types.primitives.structs.Location;

import java.util.ArrayList;

public class LocationUtilities {

    /**
     * Unit codes matched by calculateDistance; any other string leaves the result in statute
     * miles.
     */
    public static final String UNITS_MILES = "M";
    public static final String UNITS_KILOMETERS = "K";
    public static final String UNITS_NAUTICAL_MILES = "N";

    // Array of the cardinal (N, S, E, W) and intercardinal (NE, SE, SW, NW) directions, as well as the directions separating them
    public static final String[] DIRECTIONS = new String[] {
            "N",
            "NNE",
            "NE",
            "ENE",
            "E",
            "ESE",
            "SE",
            "SSE",
            "S",
            "SSW",
            "SW",
            "WSW",
            "W",
            "WNW",
            "NW",
            "NNW"
    };

    /**
     * Inclusive: a location exactly at the given distance counts as within, and distance must be
     * expressed in the same units.
     */
    public static boolean within(Location location, Location center, double distance, String units) {
        double d = calculateDistance(location, center, units);
        if (d <= distance)
            return true;
        return false;
    }

    /**
     * All four edges are inclusive; a match needs regionSW.longitude <= regionNE.longitude and
     * regionSW.latitude <= regionNE.latitude.
     */
    public static boolean isLocationWithinRegion(Location regionNE, Location regionSW, Location location) {
        if (location.latitude <= regionNE.latitude && location.latitude >= regionSW.latitude
                && location.longitude >= regionSW.longitude && location.longitude <= regionNE.longitude)
            return true;
        return false;
    }

    public static boolean isRegionWithinRegion(Location region1NE, Location region1SW, Location region2NE, Location region2SW) {
        // Not implemented: always returns false
        return false;
    }

    /**
     * Initial great-circle bearing from loc1 toward loc2, in degrees clockwise from north.
     */
    public static double calculateBearing(Location loc1, Location loc2) {
        double y = Math.sin(Math.toRadians(loc2.longitude - loc1.longitude)) * Math.cos(Math.toRadians(loc2.latitude));
        double x = Math.cos(Math.toRadians(loc1.latitude)) * Math.sin(Math.toRadians(loc2.latitude)) - Math.sin(Math.toRadians(loc1.latitude)) * Math.cos(Math.toRadians(loc2.latitude)) * Math.cos(Math.toRadians(loc2.longitude - loc1.longitude));
        // atan2 yields -180..180 degrees; adding 360 then taking the remainder maps it into [0,
        // 360), e.g. -90 becomes 270.
        double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        return bearing;
    }

    public static String calculateDirection(Location loc1, Location loc2) {
        double bearing = calculateBearing(loc1, loc2);
        // each direction covers a 22.5 degree sector centred on its heading
        int position = (int) Math.floor(((bearing + 11.25) / 22.5)) % DIRECTIONS.length;
        // Example: bearing 350 gives floor(361.25 / 22.5) = 16, and 16 % 16 = 0 gives "N"; bearing
        // 100 gives floor(4.94) = 4, which is "E".
        return DIRECTIONS[position];
    }

    public static double calculateDistance(Location loc1, Location loc2, String units) {

        // Cosine of the central angle between the two points.
        double dist =
                Math.sin(Math.toRadians(loc1.latitude)) *
                        Math.sin(Math.toRadians(loc2.latitude))
                        +
                        Math.cos(Math.toRadians(loc1.latitude)) *
                                Math.cos(Math.toRadians(loc2.latitude)) *
                                Math.cos(Math.toRadians(loc1.longitude -
                                        loc2.longitude));
        // Rounding can push the cosine just outside [-1, 1], e.g. for identical points, and acos
        // would then return NaN.
        dist = Math.acos(Math.max(-1.0, Math.min(1.0, dist)));
        dist = Math.toDegrees(dist);
        // Arc degrees times 60 gives nautical miles, and times 1.1515 gives statute miles, the
        // base unit converted below.
        dist = dist * 60.0 * 1.1515;
        if (units.equals(UNITS_KILOMETERS)) {
            dist = dist * 1.609344;
        } else if (units.equals(UNITS_NAUTICAL_MILES)) {
            dist = dist * 0.8684;
        }
        return Math.abs(dist);
    }

    /*
    # arguments:
        region - ArrayList<Location> containing Location objects for each point of the polygon
        location - Location object of location to check
    # return:
        boolean - returns true for being in the polygon, false for not in the polygon
    # description:
        checks if a Location is within a region defined by any arbitrary number of points
        (ray casting: counts crossings of the polygon edges)
    */
    public static boolean isInRegion (ArrayList<Location> region, Location location) {
        // Vertices are taken in order and the last joins back to the first; an empty list skips
        // the loop and returns false.
        int numberOfSides = region.size();

        // index of the previous vertex, starting with the last one
        int j = numberOfSides - 1 ;
        boolean isInPolygon = false;

        double[] longitudes = new double[numberOfSides];
        double[] latitudes = new double[numberOfSides];

        int i;
        for (i = 0; i < numberOfSides; i++) {
            Location point = region.get(i);
            longitudes[i] = point.longitude;
            latitudes[i] = point.latitude;
        }

        double longitude = location.longitude;
        double latitude = location.latitude;

        for (i = 0; i < numberOfSides; i++) {
            // The half-open latitude test stops an edge that only touches the point's latitude at
            // a shared vertex from being counted twice; edges wholly east of the point are
            // skipped.
            if ((((latitudes[i] < latitude) && (latitudes[j] >= latitude))
                    || ((latitudes[j] < latitude) && (latitudes[i] >= latitude)))
                    && ((longitudes[i] <= longitude) || (longitudes[j] <= longitude))) {
                // Toggles on each edge crossing west of the point, so an odd count means inside;
                // the straddle test guarantees distinct latitudes, so the division is never by
                // zero.
                isInPolygon ^= (longitudes[i] + ((latitude - latitudes[i]) / (latitudes[j] - latitudes[i])) * (longitudes[j] - longitudes[i]) < longitude);
            }
            j = i;
        }

        return isInPolygon;
    }

    public static ArrayList<Location> calculateCircularGeoFence(Location center, double radius, String units, int numberOfPoints) {
        // Location is built longitude first; distances for 0.1 degree steps are scaled by 10 to
        // give per-degree distance at the centre, e.g. about 111 km per latitude degree, so radius
        // 5 km becomes about 0.045 degrees.
        Location latOffset = new Location(center.longitude, center.latitude + 0.1);
        Location lonOffset = new Location(center.longitude + 0.1, center.latitude);
        double latDistancePerDegree = 10.0 * Math.abs(calculateDistance(latOffset, center, units));
        double lonDistancePerDegree = 10.0 * Math.abs(calculateDistance(lonOffset, center, units));
        double latDegrees = radius / latDistancePerDegree;
        double lonDegrees = radius / lonDistancePerDegree;
        // Points are evenly spaced from angle 0, due east of the centre; numberOfPoints of zero or
        // less returns an empty list.
        double degreesPerSegment = 360.0 / numberOfPoints;
        final Double constant = Math.PI / 180;

        ArrayList<Location> points = new ArrayList<>();
        for (int i = 0; i < numberOfPoints; i++) {
            points.add(
                    new Location(
                            center.longitude + lonDegrees * Math.cos(constant * i * degreesPerSegment),
                            center.latitude + latDegrees * Math.sin(constant * i * degreesPerSegment)
                    )
            );
        }
        return points;
    }

}
