package com.zentatec.main.core.server;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.mapmatcher.EstimatedPosition;

/**
 * Implementation of the map request over HTTP
 * 
 */
public class HTTPMapRequest extends HTTPRequest implements MapRequest {

    // the origin coordinates
    protected Coordinate origin;

    // the resolution of the requested tile
    protected int resolution;

    // the width of the requested tile
    protected int width;

    // the height of the requested tile
    protected int height;

    // the rotation angle
    protected int rotationAngle;

    // the color depth
    protected int colorDepth;

    // in case a route will be drawn
    protected boolean drawRoute;

    // the ID of the route to be drawn
    protected int currentRoute;

    // the current estimated position
    protected EstimatedPosition currentPosition;
    
	protected boolean traffic;
		
    // the map format
    protected int mapFormat;
    

    // in case a night view is requested
    protected boolean nightView;

    // if it is an overview
    protected boolean isOverview;
    
    // if the pois will be shown
    protected boolean showPois;
    
    // the pois show mode
    protected int poiMode;

    // if route arrows will be shown
    protected boolean showRouteArrows;

    /**
     * Constructor.
     * 
     * @param origin
     *        the origin coordinates
     * @param resolution
     *        the resolution of the requested tile
     * @param width
     *        the width of the requested tile
     * @param height
     *        the height of the requested tile
     * @param rotationAngle
     *        the rotation angle
     */
    public HTTPMapRequest(Coordinate origin, int resolution, int width, int height, int rotationAngle, int colorDepth, boolean drawRoute, int currentRoute, EstimatedPosition currentPosition, boolean traffic, int mapFormat, boolean nightView, boolean isOverview, boolean showPois, int poiMode, boolean showRouteArrows, ServerRequestListener listener) {
        super(COMMAND_MAP, listener);
        this.origin = new Coordinate(origin);
        this.resolution = resolution;
        this.width = width;
        this.height = height;
        this.rotationAngle = rotationAngle;
        this.colorDepth = colorDepth;
        this.drawRoute = drawRoute;
        this.currentRoute = currentRoute;
        this.currentPosition = currentPosition;
        this.traffic = traffic;
        this.mapFormat = mapFormat;
        this.nightView = nightView;
        this.isOverview = isOverview;
        this.showPois = showPois;
        this.poiMode = poiMode;
        this.showRouteArrows = showRouteArrows;
    }

    /**
     * Gets the specific data for the request
     * 
     * @param buffer
     *        the string buffer to add the data to
     */
    void encodeParams(StringBuffer buffer) {
        encodeParam(buffer, REQPARAM_ORIGIN, encode(origin), false);
        encodeParam(buffer, REQPARAM_RESOLUTION, encode(resolution), false);
        encodeParam(buffer, REQPARAM_HORSIZE, encode(width), false);
        encodeParam(buffer, REQPARAM_VERSIZE, encode(height), false);
        encodeParam(buffer, REQPARAM_ROTANGLE, encode(rotationAngle), false);
        encodeParam(buffer, REQPARAM_COLORDEPTH, encode(colorDepth), false);
        encodeParam(buffer, REQPARAM_DRAWROUTE, encode(drawRoute), false);

        if (currentPosition != null) {
            encodeParam(buffer, HTTPPacketRequest.REQPARAM_CURPOINT, encode(currentPosition), false);
            encodeParam(buffer, REQPARAM_CURID, Long.toString(currentPosition.geoAtomID == -1 ? 0 : currentPosition.geoAtomID), false);
            encodeParam(buffer, REQPARAM_CURROUTE, Integer.toString(currentPosition.matchedRouteID == -1 ? 0 : currentPosition.matchedRouteID), false);
        } else {
            encodeParam(buffer, REQPARAM_CURROUTE, encode(currentRoute == -1 ? 0 : currentRoute), false);
        }
        encodeParam(buffer, REQPARAM_TRAFFIC, encode(traffic), false);
        encodeParam(buffer, REQPARAM_FORMAT, encodeMapFormat(mapFormat), false);
        if (!showPois) {
            encodeParam(buffer, REQPARAM_POIMODE, REQVAL_POIMODE_NONE, false);
        } else if (poiMode == NavigationModel.POIMODE_FULL) {
            encodeParam(buffer, REQPARAM_POIMODE, REQVAL_POIMODE_FULL, false);
        } else if (poiMode == NavigationModel.POIMODE_CAR) {
            encodeParam(buffer, REQPARAM_POIMODE, REQVAL_POIMODE_CAR, false);
        } else {
            encodeParam(buffer, REQPARAM_POIMODE, REQVAL_POIMODE_PEDESTRIAN, false);
        }
        encodeParam(buffer, REQPARAM_SHOWROUTEARROWS, encode(showRouteArrows), false);
        encodeParam(buffer, REQPARAM_NIGHTVIEW, encode(nightView), true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zentatec.main.core.server.MapRequest#getColorDepth()
     */
    public int getColorDepth() {
        return colorDepth;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zentatec.main.core.server.MapRequest#getOrigin()
     */
    public Coordinate getOrigin() {
        return origin;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zentatec.main.core.server.MapRequest#getResolution()
     */
    public int getResolution() {
        return resolution;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zentatec.main.core.server.MapRequest#isOverview()
     */
    public boolean isOverview() {
        return isOverview;
    }

}
