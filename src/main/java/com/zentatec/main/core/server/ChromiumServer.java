package com.zentatec.main.core.server;

import com.zentatec.main.core.Address;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.mapmatcher.EstimatedPosition;
import com.zentatec.main.ui.mapdrawer.TileDescriptor;

/**
 * Class that acts as proxy between server methods and calls to HTTP
 *
 */
public abstract class ChromiumServer {

    public static final int MAP_FORMAT_PNG = 0;
    public static final int MAP_FORMAT_JPG = 1;
    public static final int VEHICLE_ANY = 0;
    public static final int VEHICLE_BICYCLE = 1;
    public static final int VEHICLE_PASSENGER = 2;
    public static final int VEHICLE_RESIDENTIAL = 3;
    public static final int VEHICLE_EMERGENCY = 4;
    public static final int VEHICLE_TAXI = 5;
    public static final int VEHICLE_BUS = 6;
    public static final int VEHICLE_COACH = 7;
    public static final int VEHICLE_DELIVERYTRUCK = 8;
    public static final int VEHICLE_MOTORCYCLE = 9;
    public static final int VEHICLE_TRANSPORTTRUCK = 10;
    public static final int VEHICLE_HIGHOCCUPANCY = 11;
    public static final int VEHICLE_FOOT = 12;
    public static final int VEHICLE_CAR = 13;
    public static final int MODE_FAST = 0;
    public static final int MODE_SHORT = 1;
    public static final int RAMODE_FULL = 0;
    public static final int RAMODE_STARTAREA = 1;
    public static final int RAMODE_NO_DEVIATIONS = 3;
    public static final String DEFAULTNAVIGATIONSERVERURL = "navserver.example";
    public static final int HTTP_PROTOCOL_PORT = 80;
    public static final String HTTP_PROTOCOL_HTTP = "http";
    public static final String HTTPHEADER_STREAMING_RESULTCODE = "x-sserver-result-code";
    public static final String HTTPHEADER_STREAMING_RESULTTEXT = "x-sserver-result-text";
    public static final String HTTPHEADER_CHROMIUM_RESULTCODE = "x-chromium-result-code";
    public static final String HTTPHEADER_CHROMIUM_BACKEND_RESULTCODE = "x-chromium-backend-result-code";
    public static final String HTTPHEADER_CHROMIUM_RESULTTEXT = "x-chromium-result-text";
    public static final String HTTPHEADER_CHROMIUM_RESULTSIZE = "x-chromium-ra-bytes";
    public static final String HTTPHEADER_CHROMIUM_RESULPACKETCOUNT = "x-chromium-ra-packets";
    public static final String HTTPHEADER_CHROMIUM_RESULTPACKETSIZE = "x-chromium-ra-packet-bytes";
    public static final String HTTPHEADER_CHROMIUM_RESULTGACOUNT = "x-chromium-ra-geoatoms";
    public static final String HTTPHEADER_CHROMIUM_RESULTPACKETGACOUNT = "x-chromium-ra-packet-geoatoms";
    public static final String HTTPHEADER_CHROMIUM_RESULTROUTESCOUNT = "x-chromium-ra-routes";
    public static final String HTTPHEADER_CHROMIUM_RESULTPACKETROUTESCOUNT = "x-chromium-ra-packet-routes";
    public static final String HTTPHEADER_CHROMIUM_RESULTCOUNT = "x-chromium-result-count";
    public static final int RESULT_CODE_GENERAL_ERROR = 0;
    // invalid request parameter
    public static final int RESULT_CODE_INVALID_PARAMETER = 1;
    // request parameter out of range
    public static final int RESULT_CODE_PARAMETER_OUT_OF_RANGE = 2;
    // required request parameter missing
    public static final int RESULT_CODE_REQUIRED_PARAMETER_MISSING = 3;
    public static final int RESULT_CODE_SERVICE_UNAVAILABLE = 4;
    public static final int RESULT_CODE_OK = 100;
    // no results found
    public static final int RESULT_CODE_NO_RESULT = 101;
    // too many results
    public static final int RESULT_CODE_TOO_MANY_RESULTS = 102;
    // inaccurate results
    public static final int RESULT_CODE_INACCURATE_RESULTS = 104;
    // search without housenumber (for streets)
    public static final int RESULT_CODE_SEARCH_WITHOUT_HOUSE_NUMBER = 105;
    // search with housenumber extended
    public static final int RESULT_CODE_SEARCH_WITH_HOUSE_NUMBER_EXTENDED = 106;
    // no saved route
    public static final int RESULT_CODE_NO_SAVED_ROUTE = 200;
    // route to the destination is blocked
    public static final int RESULT_CODE_ROUTE_IS_BLOCKED = 201;
    // route to the destination is free
    public static final int RESULT_CODE_ROUTE_IS_FREE = 202;
    // route packet is still not ready
    public static final int RESULT_CODE_DATA_PACKET_IS_NOT_READY = 203;
    public static final int RESULT_CODE_ROUTING_DATABASE_CORRUPTED = 204;
    // database is not opened
    public static final int RESULT_CODE_DATABASE_IS_NOT_OPENED = 205;
    // no route available
    public static final int RESULT_CODE_NO_ROUTE = 206;
    // unable to calculate route from start point (no neighbouring edges)
    public static final int RESULT_CODE_INVALID_START_POINT = 207;
    // unable to calculate route to destination point (no neighbouring edges)
    public static final int RESULT_CODE_INVALID_DESTINATION_POINT = 208;
    // start point and destination point are identical
    public static final int RESULT_CODE_SAME_POINT = 209;
    // start point is on non-routable edge
    public static final int RESULT_CODE_ZERO_SPEED_ON_START = 210;
    // destination point is on non-routable edge
    public static final int RESULT_CODE_ZERO_SPEED_ON_DESTINATION = 211;
    public static final int RESULT_CODE_NON_ROUTABLE_START = 212;
    public static final int RESULT_CODE_NON_ROUTABLE_DESTINATION = 213;
    // isolated start area
    public static final int RESULT_CODE_ISOLATED_START_AREA = 214;
    // isolated destination area
    public static final int RESULT_CODE_ISOLATED_DESTINATION_AREA = 215;
    // vehicle cannot identify initial direction of the start
    public static final int RESULT_CODE_BLIND_START_DIRECTION = 216;
    // impossible to pass from the start point for gen vehicle (forbidden)
    public static final int RESULT_CODE_NO_PASS_DIR_ON_START_GEN = 217;
    // impossible to pass from the destination point for gen vehicle (forbidden)
    public static final int RESULT_CODE_NO_PASS_DIR_ON_DEST_GEN = 218;
    // impossible to pass from the start point for ped vehicle (forbidden)
    public static final int RESULT_CODE_NO_PASS_DIR_ON_START_PED = 219;
    // impossible to pass from the destination point for ped vehicle (forbidden)
    public static final int RESULT_CODE_NO_PASS_DIR_ON_DEST_PED = 220;
    // impossible to pass from the start point for walkways vehicle (forbidden)
    public static final int RESULT_CODE_NO_PASS_DIR_ON_START_WALKW = 221;
    // impossible to pass from the destination point for walkways vehicle (forbidden)
    public static final int RESULT_CODE_NO_PASS_DIR_ON_DEST_WALKW = 222;
    // a start point and a complementary start point are blocked streets
    public static final int RESULT_CODE_BLOCKED_STARTING_STREET = 223;
    // a destination point and a complementary destination point are blocked streets
    public static final int RESULT_CODE_BLOCKED_DESTINATION_STREET = 224;
    // Missing value for IMEI
    public static final int RESULT_CODE_MISSING_IMEI = 503;
    // Missing value for 'code'
    public static final int RESULT_CODE_MISSING_SERIAL_CODE = 504;
    // invalid 'code', 'code' was never issued
    public static final int RESULT_CODE_INVALID_SERIAL_CODE = 509;
    // 'code' is already in use by another mobile device
    public static final int RESULT_CODE_SERIAL_CODE_ALREADY_IN_USE = 511;
    // registration failed
    public static final int RESULT_CODE_REGISTRATION_FAILED = 500;
    public static final int RESULT_CODE_AUTHENTICATION_FIRST = 300;
    public static final int RESULT_CODE_AUTHENTICATION_LAST = 399;
    // invalid 'device id' / 'IMEI' value
    public static final int RESULT_CODE_REGISTRATION_INVALID_DEVICE_ID = 508;
    // Missing value for 'password'
    public static final int RESULT_CODE_MISSING_PASSWORD = 512;
    // passwords don't match
    public static final int RESULT_CODE_INVALID_PASSWORD = 513;
    // Missing value for 'username'
    public static final int RESULT_CODE_MISSING_USERNAME = 515;
    // invalid 'username'
    public static final int RESULT_CODE_INVALID_USERNAME = 518;
    /* Routing request results */
    public static final int RESULT_CODE_ROUTE_FIRST = 200;
    public static final int RESULT_CODE_ROUTE_LAST = 299;
    /* Place search result */
    public static final int RESULT_CODE_WHERE_STRING_NOT_RESOLVED = 600;
    public static final int RESULT_CODE_WHERE_STRING_AMBIGUOUS = 601;
    /* Voice download */
    public static final int RESULT_CODE_VERSION_NOT_UP_TO_DATE = 701;
    public static final int RESULT_CODE_NO_SUCH_SOUNDFILE_INDEX = 700;
    private static ChromiumServer instance;
    private static final Object lock = new Object();
    String buildType;

    ChromiumServer() {
        buildType = "production";
    }

    public static ChromiumServer getInstance() {
        synchronized (lock) {
            if (instance == null) {
                HTTPChromiumProxy proxy = new HTTPChromiumProxy();
                proxy.setPrefix(HTTP_PROTOCOL_HTTP, DEFAULTNAVIGATIONSERVERURL, HTTP_PROTOCOL_PORT, null);
                instance = proxy;
            }
            return instance;
        }
    }

    public abstract ServerRequest registerUser(String deviceID, boolean trial, String username, String password, String clientType, ServerRequestListener listener);

    public abstract ServerRequest requestLogin(String user, String token, boolean trial, ServerRequestListener listener);

    public abstract ServerRequest requestRoute(Coordinate origin, Coordinate destination, int mode, int vehicle, int routeArrayMode, int packetSize, int unitType, Coordinate direction,
                                               ServerRequestListener listener);

    public abstract ServerRequest requestRoutePacket(int packetIndex, Coordinate curPoint, int curGeoAtomID, boolean compressed, ServerRequestListener listener);

    public abstract ServerRequest requestReverseAddressRequest(float longitude, float latitude, ServerRequestListener listener);

    public abstract ServerRequest requestDownloadResourceRequest(String url, ServerRequestListener listener);

    public abstract ServerRequest requestLocalSearchPoiList(String what, Coordinate origin, int radius, int maxResults, String sortMethod, String category, String keyword, ServerRequestListener listener);

    public abstract ServerRequest requestPOIGalleryImage(long poiId, int page, int items, ServerRequestListener listener);

    public abstract ServerRequest requestResourcesURL(int buildNo, boolean soundStream, boolean emulator, ServerRequestListener listener);

    public abstract ServerRequest requestMap(Coordinate origin, int resolution, int width, int height, int rotationAngle, int colorDepth, boolean drawRoute, int currentRoute, EstimatedPosition currentPosition,
                                             boolean traffic, int mapFormat, boolean nightView, boolean isOverview, boolean showPois, int poiMode, boolean showRouteArrows, ServerRequestListener listener);

    public abstract ServerRequest requestAds(Coordinate origin, String keyword, String size, ServerRequestListener serverRequestListener);

    public abstract ServerRequest requestNamesList(Address address, boolean fuzzy, int maxResults, int version, ServerRequestListener serverRequestListener);

    public abstract ServerRequest requestMedia(String mediaUrl, ServerRequestListener serverRequestListener);

    public abstract ServerRequest requestSoundFileDownload(String type, String bitrate, int startIndex, int limit, int version, ServerRequestListener serverRequestListener);

    public abstract ServerRequest requestLocalSearchComments(long poiId, int page, int items, ServerRequestListener serverRequestListener);

    public abstract ServerRequest requestLocalSearchPoiList(String what, String where, int radius, int maxResults, String sortMethod, String category, String keyword, ServerRequestListener serverRequestListener);

    public abstract void cancelRequests();

    public abstract ServerRequest requestOsmSvgTiles(TileDescriptor tileDescriptor, int navigationMode, ServerRequestListener serverRequestListener);

    public abstract ServerRequest requestBugOsmReport(String type, Coordinate where, String description, String actualRoute, String gpsSource, String phoneModel, String phoneType, String serverRequests, boolean defaultText, ServerRequestListener serverRequestListener);

    public abstract ServerRequest requestOsmBugList(int items, int page, ServerRequestListener serverRequestListener);

    public abstract ServerRequest requestOsmBugDetails(long bugId, ServerRequestListener serverRequestListener);
}
