package com.zentatec.main.core.server;

/**
 * Represents a HTTP reverse request sent to the server (reverse geocoding)
 */
public class HTTPReverseRequest extends HTTPRequest {

    /**
     * Request parameter for latitude
     */
    static final String REQPARAM_LATITUDE = "lat";

    /**
     * Request parameter for longitude
     */
    static final String REQPARAM_LONGITUDE = "lon";

    /**
     * longitude of the current address
     */
    private float longitude;

    /**
     * latitude of the current address
     */
    private float latitude;

    public HTTPReverseRequest(float longitude, float latitude, ServerRequestListener observer) {
        super(COMMAND_REVERSE_ADDRESS, observer);

        this.longitude = longitude;
        this.latitude = latitude;

    }

    @Override
    void encodeParams(StringBuffer urlPrefix) {
        // Sent as plain Float.toString text with latitude first, not as the scaled integers used
        // for Coordinate values. Magnitudes below 0.001 appear in exponent form.
        HTTPRequest.encodeParam(urlPrefix, REQPARAM_LATITUDE, encode(latitude), false);
        HTTPRequest.encodeParam(urlPrefix, REQPARAM_LONGITUDE, encode(longitude), true);

    }

}
