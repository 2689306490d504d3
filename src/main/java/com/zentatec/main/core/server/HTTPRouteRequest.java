package com.zentatec.main.core.server;

import com.zentatec.main.core.Coordinate;

/**
 * Represents a simple route request (requesting a full route)
 */
public class HTTPRouteRequest extends HTTPRequest {

    // Route request parameters

    /**
     * Request parameter for origin
     */
    static String REQPARAM_ORIGIN = "origin";

    /**
     * Request parameter for destination
     */
    static String REQPARAM_DESTINATION = "destination";

    /**
     * Request parameter for way points
     */
    static String REQPARAM_WAY_POINTS = "way_points";

    /**
     * Request parameter for route mode
     */
    static String REQPARAM_MODE = "mode";

    /**
     * Request parameter for route array mode
     */
    static String REQPARAM_ROUTEARRAYMODE = "ra_mode";

    /**
     * Request parameter for vehicle type
     */
    static String REQPARAM_VEHICLE = "vehicle";

    /**
     * Request parameter for zoom value
     */
    static String REQPARAM_ZOOM = "zoom";

    /**
     * Request parameter for route packet size
     */
    static String REQPARAM_PACKETSIZE = "packet_size";

    /**
     * Request parameter for unit type
     */
    static String REQPARAM_UNIT = "unit";

    /**
     * Request parameter for direction
     */
    static String REQPARAM_DIRECTION = "direction";

    static String REQVAL_UNIT_KM = "km";

    static String REQVAL_UNIT_MILES = "miles";

    /**
     * route origin
     */
    protected Coordinate origin;

    /**
     * route destination
     */
    protected Coordinate destination;

    /**
     * route mode
     */
    protected int mode;

    /**
     * vehicle type
     */
    protected int vehicle;

    /**
     * packet size
     */
    protected int packetSize;

    /**
     * route array mode
     */
    protected int routeArrayMode;

    /**
     * route direction
     */
    protected Coordinate direction;

    /**
     * unit type
     */
    protected String unit;

    /**
     * Creates an HTTPRouteRequest.
     * @param origin - the coordinate of the initial position
     * @param destination - the coordinate of the destination
     * @param mode - the options specify the main route characteristic (shortest
     *            or fastest one)
     * @param vehicle the vehicle type
     * @param routeArrayMode specifies the type of data the server has to send
     *            (full or partial route information)
     * @param packetSize the number of segments that will be returned
     * @param unitType 0 for kilometres, any other value for miles
     * @param direction the direction which the current vehicle is heading
     * @param observer useful to notify the requesting part of the application
     *            about the result of the command being processed.
     */
    public HTTPRouteRequest(Coordinate origin, Coordinate destination, int mode, int vehicle, int routeArrayMode,
            int packetSize, int unitType, Coordinate direction, ServerRequestListener observer) {
        // COMMAND_ROUTE selects "navigate_osm" through CMD_TYPES.
        super(COMMAND_ROUTE, observer);
        this.origin = origin;
        this.destination = destination;
        this.mode = mode;
        this.vehicle = vehicle;
        this.packetSize = packetSize;
        this.routeArrayMode = routeArrayMode;
        this.direction = direction;

        // Only 0 selects kilometres; any other value, including negatives, selects miles.
        if (unitType == 0) {
            unit = REQVAL_UNIT_KM;
        } else {
            unit = REQVAL_UNIT_MILES;
        }

    }

    @Override
    void encodeParams(StringBuffer urlPrefix) {
        // A null origin, destination or direction encodes to null and is left out of the URL. The
        // others are scaled by 100000 as in encode(Coordinate).
        HTTPRequest.encodeParam(urlPrefix, REQPARAM_ORIGIN, encode(origin), false);
        HTTPRequest.encodeParam(urlPrefix, REQPARAM_DESTINATION, encode(destination), false);
        // Unknown mode, route array mode and vehicle codes fall back to "fastest", "full" and
        // "any" rather than failing.
        HTTPRequest.encodeParam(urlPrefix, REQPARAM_MODE, encodeRouteMode(mode), false);
        HTTPRequest.encodeParam(urlPrefix, REQPARAM_ROUTEARRAYMODE, encodeRouteArrayMode(routeArrayMode), false);
        HTTPRequest.encodeParam(urlPrefix, REQPARAM_VEHICLE, encodeVehicle(vehicle), false);
        // Always sent, even when 0, because an int never encodes to an empty string.
        HTTPRequest.encodeParam(urlPrefix, REQPARAM_PACKETSIZE, encode(packetSize), false);
        HTTPRequest.encodeParam(urlPrefix, REQPARAM_DIRECTION, encode(direction), false);
        // Response format, version 2 and zoom 13 are fixed here and do not come from the
        // constructor.
        HTTPRequest.encodeParam(urlPrefix, HTTPRequest.REQPARAM_FORMAT, 
        		encodeResponseFormat(RESPONSE_FORMAT_SSV), false);
        HTTPRequest.encodeParam(urlPrefix, HTTPRequest.REQPARAM_VERSION,
        		encode(2), false);
        HTTPRequest.encodeParam(urlPrefix, REQPARAM_ZOOM, encode(13), false);
        // unit is only ever "km" or "miles", letters only, so encoding leaves it unchanged. It
        // closes the list with no trailing separator.
        HTTPRequest.encodeParam(urlPrefix, REQPARAM_UNIT, encode(unit), true);
    }

}
