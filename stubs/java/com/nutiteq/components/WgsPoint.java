package com.nutiteq.components;

/**
 * Stand-in for the map library's WGS84 point (outside code that can't be had here): a longitude and
 * latitude in degrees, with the great-circle distance between two points.
 */
public class WgsPoint {

    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private final double lon;

    private final double lat;

    public WgsPoint(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    /** Haversine distance in metres. */
    public static double distanceInMeters(WgsPoint from, WgsPoint to) {
        double lat1 = Math.toRadians(from.lat);
        double lat2 = Math.toRadians(to.lat);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.lon - from.lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
