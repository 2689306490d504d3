package com.zentatec.main.core.server;

import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.mapdrawer.TileDescriptor;

/**
 * Implementation of the OSM tiles request over HTTP
 */
public class HTTPOsmTilesRequest extends HTTPRequest {

    // port and virtual directory in use
    public static final String STREAMING_SERVER_HOST = "tiles.example:8080/streaming-server";

    String buildType = "production";

    // handle the tile request params
    static final String REQPARAM_TILES = "tiles";

    // for the mode (car or pedestrian) param key
    static final String REQPARAM_NAV_MODE = "mode";

    // mode car
    static final String REQVAL_MODE_CAR = "car";

    // mode pedestrian
    static final String REQVAL_MODE_PEDESTRIAN = "pedestrian";

    private String navigationModeString;

    private StringBuffer tilesParam;

    /**
     * Constructor for the current request
     */
    public HTTPOsmTilesRequest(TileDescriptor tileDescriptor, int navigationMode, ServerRequestListener listener) {
        super(COMMAND_OSM_SVG_TILE, listener);
        if (navigationMode == NavigationModel.MODE_NORMAL) {
            navigationModeString = REQVAL_MODE_CAR;
        } else if (navigationMode == NavigationModel.MODE_PEDESTRIAN) {
            navigationModeString = REQVAL_MODE_PEDESTRIAN;
        }

        tilesParam = new StringBuffer();
        tilesParam.append("").append(tileDescriptor.tileX).append(COMMA_DELIMITER).append(tileDescriptor.tileY).append(COMMA_DELIMITER).append(tileDescriptor.zoom);

        SysLogFile.getInstance().saveLogs("The tiles coordinates to request :" + tilesParam.toString());
    }

    @Override
    void encodeParams(StringBuffer buffer) {
        encodeParam(buffer, REQPARAM_TILES, encode(tilesParam.toString()), false);
        encodeParam(buffer, HTTPRouteRequest.REQPARAM_MODE, encode(navigationModeString), true);
    }

    @Override
    public String getUrl(String location, String modifiers, boolean includeParams) {
        StringBuffer tempPrefix = new StringBuffer();
        // protocol
        tempPrefix.append("http").append(HTTPRequest.HTTP_PROTOCOL_DELIMITER);
        // append the host for vector data
        tempPrefix.append(STREAMING_SERVER_HOST);
        // append the path
        tempPrefix.append("/?");
        location = tempPrefix.toString();

        SysLogFile.getInstance().saveLogs("HTTPOSMSVGREQUEST: - the prefix: " + location);

        // the url is composed by calling parent's method
        return super.getUrl(location, modifiers, includeParams);
    }
    
    //send compressed data
    boolean isGzipCompressionRequested(){
    	return true;    	
    }

}
