/*
 * Builds GET-style query URLs for server commands and supplies the value encoders its subclasses
 * use. On its first call, getUrl creates a cached prefix: the location plus "cmd=" and the command
 * name from CMD_TYPES. It records that prefix's length, and on every later call truncates back to
 * it before appending the language, the subclass parameters written by encodeParams, and the
 * modifiers. The static encode helpers turn numbers, strings, coordinates and mode codes into
 * query-safe text, and encodeParam joins them as name=value pairs, skipping empty values. Retry
 * count and retry flag sit behind synchronized accessors; the abort and gzip flags are plain
 * fields.
 */
package com.zentatec.main.core.server;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Position;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Parent class that represents all type of HTTPrequests to the server
 */
public abstract class HTTPRequest extends ServerRequest {

    /**
     * Separates a parameter name from its value in encodeParam and getUrl.
     */
    static final char HTTP_VALUE_DELIMITER = '=';

    /**
     * Written after each name=value pair unless that pair is marked last.
     */
    static final char HTTP_PARAM_SEPARATOR = '&';

    static final char HTTP_PARAM_DELIMITER = '?';

    public static final char HTTP_PATH_SEPARATOR = '/';

    /**
     * Response format codes translated by encodeResponseFormat: 0 becomes "ssv" and 1 becomes
     * "xml".
     */
    static final int RESPONSE_FORMAT_SSV = 0;

    static final int RESPONSE_FORMAT_XML = 1;

    public final static String LANGUAGE_LOCALE = "en";

    // Command type codes;
    public static final int COMMAND_RESOURCES_URL = 0;

    public static final int COMMAND_SOUND_FILE_DOWNLOAD = 1;

    public static final int COMMAND_LSPOILIST = 2;

    public static final int COMMAND_POI_GALLERY = 3;

    public static final int COMMAND_LOCALSEARCHRESULTDETAILS = 4;

    public static final int COMMAND_LOGIN = 5;

    public static final int COMMAND_REGISTER = 6;

    public static final int COMMAND_ROUTE = 7;

    public static final int COMMAND_ROUTEPACKET = 8;

    public static final int COMMAND_MAP = 9;

    public static final int COMMAND_MEDIA = 10;

    public static final int COMMAND_OSM_SVG_TILE = 11;

    public static final int COMMAND_ADDRESS = 12;

    public static final int COMMAND_OSM_BUG_REPORT = 13;

    public static final int COMMAND_OSM_BUG_LIST = 14;

    public static final int COMMAND_OSM_BUG_DETAILS = 15;

    public static final int COMMAND_REVERSE_ADDRESS = 16;
    
    public static final int COMMAND_ADVERTISEMENT = 17;

    /**
     * Error code indicating there was no error.
     */
    public static final int HTTP_ERROR_NONE = 0;

    /**
     * Error code indicating the protocol version was unsupported.
     */
    public static final int HTTP_ERROR_PROTOCOLUNSUPPORTED = 1;

    /**
     * Error code indicating a read error occurred.
     */
    public static final int HTTP_ERROR_READERROR = 2;

    /**
     * Error code indicating a network error occurred.
     */
    public static final int HTTP_ERROR_NOCONNECTION = 3;

    /**
     * Error code indicating a security exception occurred.
     */
    public static final int HTTP_ERROR_SECURITY = 4;

    /**
     * Error code indicating the connection was lost.
     */
    public static final int HTTP_ERROR_CONNECTION_LOST = 5;

    /**
     * Error code indicating an out of memory condition.
     */
    public static final int HTTP_ERROR_OUTOFMEMORY = 6;

    public static final int RETRY_FOREVER = -1;

    /**
     * Array containing the hex digits.
     */
    private static final char[] HEXDIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
        'E', 'F' };

    static String REQHEADER_SESSION = "JSESSIONID";

    static String HTTP_PROTOCOL_DELIMITER = "://";

    /**
     * Percent-encoded ';', written between the two parts of an encoded coordinate and after each
     * list entry, so a whole list travels as one query value.
     */
    static String REQVAL_DELIMITER = "%3B";

    public static String COMMA_DELIMITER = ",";

    public static String SEMICOLON_DELIMITER = ";";

    /**
     * Closes every coordinate or position list produced by encode, even an empty one.
     */
    static char REQVAL_LIST_TERMINATOR = '$';

    // request methods 
    public static byte GET_METHOD = 1;

    public static byte POST_METHOD = 2;

    // Request parameter codes;

    static String REQPARAM_COMMAND = "cmd";

    /**
     * Written by getUrl on every call, right after the cached command prefix.
     */
    static String REQPARAM_LANGUAGE = "lang";

    static String REQPARAM_DEVICEID = "device_id";

    static String REQPARAM_USERNAME = "username";

    static String REQPARAM_PASSWORD = "pw";

    static String REQPARAM_TRIAL = "trial";

    static String REQPARAM_AUTH_TOKEN = "auth_token";

    static String REQPARAM_ORIGIN = "origin";

    static String REQPARAM_RADIUS = "radius";

    static String REQPARAM_RESOLUTION = "resolution";

    static String REQPARAM_HORSIZE = "hor_size";

    static String REQPARAM_VERSIZE = "ver_size";

    static String REQPARAM_ROTANGLE = "rot_angle";

    static String REQPARAM_COLORDEPTH = "color_depth";

    static String REQPARAM_DRAWROUTE = "draw_route";

    static String REQPARAM_CURID = "cur_id";

    static String REQPARAM_CURROUTE = "cur_route";

    static String REQPARAM_TRAFFIC = "traffic";

    static String REQPARAM_WAY_POINTS = "way_points";

    static String REQPARAM_FORMAT = "format";

    static String REQPARAM_NIGHTVIEW = "night_view";

    static String REQPARAM_SHOWROUTEARROWS = "route_arrows";

    static String REQPARAM_POIMODE = "poi_mode";

    static String REQPARAM_WHAT = "what";

    static String REQPARAM_WHERE = "where";

    static String REQPARAM_SORTBY = "sort_by";

    // Boolean request values;

    static String REQVAL_BOOL_TRUE = "true";

    static String REQVAL_BOOL_FALSE = "false";
    
    static String REQPARAM_CLIENT_TYPE = "client_type";

    // Request command values.

    static String REQVAL_COMMAND_LOGIN = "login";

    static String REQVAL_COMMAND_REGISTER = "reg_offboard";

    static String REQVAL_COMMAND_RESOURCES_URL = "resource";

    static String REQVAL_COMMAND_MEDIA = "soundstream";

    static String REQVAL_COMMAND_MAP = "map";

    static String REQVAL_COMMAND_OSM_SVG_TILE = "svg";

    static String REQVAL_COMMAND_ADDRESS = "address_osm";
    
    static String REQVAL_COMMAND_OSM_BUG_RPEORT = "add_bug";
    
    static String REQVAL_COMMAND_OSM_BUG_LIST = "list_bugs";
    
    static String REQVAL_COMMAND_OSM_BUG_DETAILS = "bug_details";
    
    static String REQVAL_COMMAND_REVERSE_ADDRESS = "reverse_osm";
    
    static String REQVAL_COMMAND_ADVERTISEMENT = "request_adv";
    
    static String REQPARAM_TYPE = "type";
    
    static String REQPARAM_BITRATE = "bitrate";
    
    static String REQPARAM_STARTIDX = "start_idx";
    
    static String REQPARAM_LIMIT = "limit";
    
    static String REQPARAM_LOCALE = "locale";
    
    static String REQPARAM_VERSION = "version";
    
    /**
     * Same text as REQVAL_COMMAND_MEDIA, so commands 1 and 10 send the identical cmd value.
     */
    static String REQVAL_COMMAND_SOUNDFILEDOWNLOAD = "soundstream";

    static String REQVAL_COMMAND_LOCALSEARCH_POILIST = "lsPoiList";

    static String REQVAL_COMMAND_POI_GALLERY = "poiGallery";

    static String REQVAL_COMMAND_LOCALSEARCHRESULTDETAILS = "lsPoiDetails";

    static String REQVAL_COMMAND_ROUTE = "navigate_osm";

    static String REQVAL_COMMAND_ROUTEPACKET = "packet_osm";

    // Representation format values.

    static String REQVAL_FORMAT_PNG = "png";

    static String REQVAL_FORMAT_JPG = "jpg";

    // Vehicle values
    static String REQVAL_VEHICLE_ANY = "any";

    static String REQVAL_VEHICLE_PASSENGER = "passenger";

    static String REQVAL_VEHICLE_RESIDENTIAL = "residential";

    static String REQVAL_VEHICLE_EMERGENCY = "emergency";

    static String REQVAL_VEHICLE_TAXI = "taxi";

    static String REQVAL_VEHICLE_BUS = "bus";

    static String REQVAL_VEHICLE_COACH = "coach";

    static String REQVAL_VEHICLE_DELIVERYTRUCK = "deliverytruck";

    static String REQVAL_VEHICLE_MOTORCYCLE = "motorcycle";

    static String REQVAL_VEHICLE_BICYCLE = "bicycle";

    static String REQVAL_VEHICLE_TRANSPORTTRUCK = "transporttruck";

    static String REQVAL_VEHICLE_HIGHOCCUPANCY = "highoccupancy";

    static String REQVAL_VEHICLE_FOOT = "foot";

    static String REQVAL_VEHICLE_CAR = "car";

    // Route mode values

    static String REQVAL_MODE_FAST = "fastest";

    static String REQVAL_MODE_SHORT = "shortest";

    static String REQVAL_COLORDEPTH_4 = "4";

    static String REQVAL_COLORDEPTH_8 = "8";

    static String REQVAL_COLORDEPTH_24 = "24";

    static String REQVAL_COLORDEPTH_32 = "32";

    // Route array mode values

    static String REQVAL_RAMODE_FULL = "full";

    static String REQVAL_RAMODE_STARTAREA = "start_area";

    static String REQVAL_RAMODE_NODEVIATIONS = "no_deviations";

    static String REQVAL_POIMODE_NONE = "none";

    static String REQVAL_POIMODE_CAR = "car";

    static String REQVAL_POIMODE_FULL = "full";

    static String REQVAL_POIMODE_PEDESTRIAN = "pedestrian";

    static String REQPARAM_MAXRESULTS = "max_results";
    
    /**
     * Command names indexed by cmdType; position i must hold the name for COMMAND_ code i (0 to
     * 17), and a code outside 0 to 17 makes getUrl throw ArrayIndexOutOfBoundsException when it
     * first builds the prefix.
     */
    static final String CMD_TYPES[] = { REQVAL_COMMAND_RESOURCES_URL, REQVAL_COMMAND_SOUNDFILEDOWNLOAD,
        REQVAL_COMMAND_LOCALSEARCH_POILIST, REQVAL_COMMAND_POI_GALLERY, REQVAL_COMMAND_LOCALSEARCHRESULTDETAILS,
        REQVAL_COMMAND_LOGIN, REQVAL_COMMAND_REGISTER,
        REQVAL_COMMAND_ROUTE, REQVAL_COMMAND_ROUTEPACKET, REQVAL_COMMAND_MAP, REQVAL_COMMAND_MEDIA,
        REQVAL_COMMAND_OSM_SVG_TILE, REQVAL_COMMAND_ADDRESS, REQVAL_COMMAND_OSM_BUG_RPEORT,
        REQVAL_COMMAND_OSM_BUG_LIST, REQVAL_COMMAND_OSM_BUG_DETAILS, REQVAL_COMMAND_REVERSE_ADDRESS,
        REQVAL_COMMAND_ADVERTISEMENT};

    /**
     * Type of the current request (get or post)
     */

    private int requestType = 1;

    static String REQVAL_FORMAT_SSV = "ssv";

    static String REQVAL_FORMAT_XML = "xml";

    /**
     * Length of the cached prefix up to and including the '&' after the command name; getUrl cuts
     * urlPrefix back to this length before rebuilding the rest.
     */
    int urlPrefixLength;

    // String buffer used for constructing request URLs
    StringBuffer urlPrefix;

    /**
     * Starts at 3; read and written only through synchronized methods.
     */
    private int retryCount = 3;

    private boolean shouldRetry;

    /**
     * Whether gzip compression is requested for this request.
     */
    private boolean gzipCompressionRequested = false;

    /**
     * Index into CMD_TYPES of the command sent with this request.
     */
    public int cmdType;

    /**
     * cmdType is not checked here; it is first used as an index when getUrl builds the prefix.
     */
    public HTTPRequest(int cmdType, ServerRequestListener listener) {
        super(listener);
        this.cmdType = cmdType;
    }

    boolean isGzipCompressionRequested() {
        return gzipCompressionRequested;
    }

    void setGzipCompressionRequested(boolean gzipCompressionRequested) {
        this.gzipCompressionRequested = gzipCompressionRequested;
    }

    private boolean aborted;

    void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public boolean isAborted() {
        return aborted;
    }

    /**
     * Text written here lands after "lang=xx&" and directly before the modifiers; a pair written
     * with last=true adds no '&' before them.
     */
    abstract void encodeParams(StringBuffer urlPrefix);

    /**
     * Returns 1, the same value as GET_METHOD, until setRequestType is called; setRequestType
     * stores any int without checking it.
     */
    public int getRequestedType() {
        return requestType;
    }

    /**
     * This and the other retry accessors all synchronize on this request object.
     */
    public synchronized int getRetryCount() {
        return retryCount;
    }

    /**
     * With location "L?" and cmdType 7 under an English default locale, the result starts
     * "L?cmd=navigate_osm&lang=en&", followed by the route parameters and the modifiers. location
     * is read only on the first call; later calls reuse that first prefix whatever location they
     * pass.
     */
    public String getUrl(final String location, final String modifiers, final boolean includeParams) {
        if (urlPrefix == null) {
            // First construct the url body
            urlPrefix = new StringBuffer();
            urlPrefix.append(location);
            urlPrefix.append(REQPARAM_COMMAND);
            urlPrefix.append(HTTPRequest.HTTP_VALUE_DELIMITER);
            urlPrefix.append(CMD_TYPES[cmdType]);
            urlPrefix.append(HTTPRequest.HTTP_PARAM_SEPARATOR);
            urlPrefixLength = urlPrefix.length();
        } else {
            // Drops the language, parameters and modifiers of the previous call so they are not
            // appended twice.
            urlPrefix.setLength(urlPrefixLength);
        }
        urlPrefix.append(REQPARAM_LANGUAGE);
        urlPrefix.append(HTTPRequest.HTTP_VALUE_DELIMITER);
        // Read from the JVM default locale at call time, so a German default locale gives
        // "lang=de".
        urlPrefix.append(Locale.getDefault().getLanguage());
        urlPrefix.append(HTTPRequest.HTTP_PARAM_SEPARATOR);

        // With includeParams false the URL carries only cmd and lang before the modifiers.
        if (includeParams) {
            encodeParams(urlPrefix);
        }
        // Modifiers are appended as given, without encoding; a null appends the text "null".
        urlPrefix.append(modifiers);
        // urlPrefix is reused by the next call, so the returned String is the only lasting copy of
        // this URL.
        return urlPrefix.toString();
    }


    public void setRequestType(int type) {
        requestType = type;
    }

    public synchronized void setRetryCount(int count) {
        retryCount = count;
    }

    public synchronized void setShouldRetry(boolean shouldRetry) {
        this.shouldRetry = shouldRetry;
    }

    public synchronized boolean shouldRetry() {
        return shouldRetry;
    }

    /***************************************************************************
     * HTTPRequest concrete implementation methods and attributes.
     **************************************************************************/
    protected static final String encode(float value) {
        // Float.toString may use exponent form, e.g. 1.0E-5f gives "1.0E-5".
        return Float.toString(value);
    }

    protected static final String encode(int value) {
        return Integer.toString(value);
    }

    protected static final String encode(long value) {
        return Long.toString(value);
    }

    protected static final String encode(Coordinate coord) {
        // Longitude comes first, then latitude, each multiplied by 100000 and truncated toward
        // zero: (13.5, 52.25) gives "1350000%3B5225000". A null coordinate gives null, which
        // encodeParam then skips.
        return (coord == null) ? null : ((int) (coord.longitude * 100000.0)) + REQVAL_DELIMITER + ((int) (coord.latitude * 100000.0));
    }

    protected static final String encode(Long value) {
        // Unlike the primitive overloads, a null Long throws NullPointerException.
        return value.toString();
    }

    /**
     * Keeps ASCII letters and digits and percent-encodes every other character from its UTF-8
     * bytes in upper-case hex, so "a b" becomes "a%20b" and "é" becomes "%C3%A9". A null str
     * throws NullPointerException when the buffer is sized.
     */
    protected static final String encode(String str) {
        // Create a string buffer and put the encoded string into it
        // Since we are encoding, we can fairly accurately predict that the size
        // of the string we are encoding will be the size of the final result.
        StringBuffer encoded = new StringBuffer(str.length());
        byte[] utf8array;

        // for each input character
        for (int ch = 0; ch < str.length(); ch++) {
            // get the character
            char rawChar = str.charAt(ch);
            // if it is a "safe" character
            if (isSafe(rawChar)) {
                // append it to the outcome unchanged
                encoded.append(rawChar);
            } else {
                // otherwise construct a "safe array" according to the
                // UTF-8 format.
                try {
                    // A high surrogate followed by a low surrogate is encoded as one code point
                    // (four UTF-8 bytes); any other char, including a lone surrogate, is encoded
                    // by itself.
                    int end = (Character.isHighSurrogate(rawChar) && ch + 1 < str.length()
                            && Character.isLowSurrogate(str.charAt(ch + 1))) ? ch + 2 : ch + 1;
                    utf8array = str.substring(ch, end).getBytes("UTF-8");
                    // Moves ch to the last char consumed, so the loop's ch++ lands on the next
                    // unread one.
                    ch = end - 1;
                    for (int i = 0; i < utf8array.length; i++) {
                        encoded.append('%');
                        // Bytes are signed, so the shifted value is masked to 0-15: 0xC3 is -61,
                        // -61 >> 4 is -4, and -4 & 0xf is 12, giving 'C'.
                        encoded.append(HEXDIGITS[(utf8array[i] >> 4) & 0xf]);
                        encoded.append(HEXDIGITS[utf8array[i] & 0xf]);
                    }
                } catch (UnsupportedEncodingException e) {
                    // Java platforms are required to support UTF-8, so getBytes does not throw
                    // here on a conforming platform.
                    encoded.append("_BAD_UTF8_CHAR");
                }
            }
        }
        return encoded.toString();
    }

    protected static final String encode(boolean value) {
        return (value ? REQVAL_BOOL_TRUE : REQVAL_BOOL_FALSE);
    }

    /*
     * Each coordinate is written as longitude and latitude scaled by 100000, every value followed by
     * REQVAL_DELIMITER; the list ends with REQVAL_LIST_TERMINATOR.
     */
    protected static final String encode(Coordinate[] route) {
        // A null list gives null so encodeParam skips the pair, and an empty list gives "$" alone.
        // A null element throws NullPointerException. One point (13.5, 52.25) gives
        // "1350000%3B5225000%3B$".
        if (route != null) {
            StringBuffer sBuffer = new StringBuffer();
            for (int i = 0; i < route.length; i++) {
                sBuffer.append((int) (route[i].longitude * 100000.0));
                sBuffer.append(REQVAL_DELIMITER);
                sBuffer.append((int) (route[i].latitude * 100000.0));
                sBuffer.append(REQVAL_DELIMITER);
            }
            sBuffer.append(REQVAL_LIST_TERMINATOR);
            return sBuffer.toString();
        } else {
            return null;
        }
    }

    /**
     * Each entry contributes encode(route[i]), then its course, then its speed, each followed by
     * %3B, and the list ends with '$'. A null array gives null and an empty one gives "$".
     */
    protected static final String encode(Position[] route) {
        if (route == null) {
            return null;
        } else {
            StringBuffer sBuffer = new StringBuffer();

            for (int i = 0; i < route.length; i++) {
                sBuffer.append(encode(route[i]));
                sBuffer.append(REQVAL_DELIMITER);

                sBuffer.append(route[i].course);
                sBuffer.append(REQVAL_DELIMITER);
                sBuffer.append(route[i].speed);
                sBuffer.append(REQVAL_DELIMITER);
            }
            sBuffer.append(REQVAL_LIST_TERMINATOR);
            return sBuffer.toString();
        }
    }

    /**
     * MAP_FORMAT_JPG selects "jpg"; every other value, including MAP_FORMAT_PNG, selects "png".
     */
    protected static final String encodeMapFormat(int value) {
        switch (value) {
        case ChromiumServer.MAP_FORMAT_JPG:
            return REQVAL_FORMAT_JPG;
        default:
            return REQVAL_FORMAT_PNG;
        }
    }

    /**
     * Appends param verbatim with no '=' or separator and reports whether anything was written;
     * null or empty gives false.
     */
    protected static final boolean encodeParam(StringBuffer buffer, String param) {
        if (param != null && param.length() > 0) {
            buffer.append(param);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes nothing and returns false unless both name and value are non-empty. A skipped pair
     * also skips its '&', so if the pair marked last is skipped, the '&' after the previous pair
     * stays at the end.
     */
    protected static final boolean encodeParam(StringBuffer buffer, String param, String value, boolean last) {
        if (value != null && value.length() > 0 && param != null && param.length() > 0) {
            buffer.append(param);
            buffer.append(HTTP_VALUE_DELIMITER);
            buffer.append(value);
            if (!last) {
                buffer.append(HTTP_PARAM_SEPARATOR);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Code 1 gives "xml"; 0 and any other value give "ssv".
     */
    protected static final String encodeResponseFormat(int value) {
        switch (value) {
        case RESPONSE_FORMAT_XML:
            return REQVAL_FORMAT_XML;
        case RESPONSE_FORMAT_SSV:
        default:
            return REQVAL_FORMAT_SSV;
        }
    }

    /**
     * RAMODE_NO_DEVIATIONS gives "no_deviations" and RAMODE_STARTAREA gives "start_area"; 2 and
     * every other value give "full".
     */
    protected static final String encodeRouteArrayMode(int value) {
        switch (value) {
        case ChromiumServer.RAMODE_NO_DEVIATIONS:
            return REQVAL_RAMODE_NODEVIATIONS;
        case ChromiumServer.RAMODE_STARTAREA:
            return REQVAL_RAMODE_STARTAREA;
        default:
            return REQVAL_RAMODE_FULL;
        }
    }

    /**
     * Only MODE_SHORT selects "shortest"; everything else is "fastest".
     */
    protected static final String encodeRouteMode(int value) {
        switch (value) {
        case ChromiumServer.MODE_SHORT:
            return REQVAL_MODE_SHORT;
        default:
            return REQVAL_MODE_FAST;
        }
    }

    /**
     * Codes VEHICLE_BICYCLE to VEHICLE_CAR (1 to 13) map to a named vehicle; VEHICLE_ANY, negatives
     * and anything above 13 send "any".
     */
    protected static final String encodeVehicle(int value) {
        switch (value) {
        case ChromiumServer.VEHICLE_BICYCLE:
            return REQVAL_VEHICLE_BICYCLE;
        case ChromiumServer.VEHICLE_PASSENGER:
            return REQVAL_VEHICLE_PASSENGER;
        case ChromiumServer.VEHICLE_RESIDENTIAL:
            return REQVAL_VEHICLE_RESIDENTIAL;
        case ChromiumServer.VEHICLE_EMERGENCY:
            return REQVAL_VEHICLE_EMERGENCY;
        case ChromiumServer.VEHICLE_TAXI:
            return REQVAL_VEHICLE_TAXI;
        case ChromiumServer.VEHICLE_BUS:
            return REQVAL_VEHICLE_BUS;
        case ChromiumServer.VEHICLE_COACH:
            return REQVAL_VEHICLE_COACH;
        case ChromiumServer.VEHICLE_DELIVERYTRUCK:
            return REQVAL_VEHICLE_DELIVERYTRUCK;
        case ChromiumServer.VEHICLE_MOTORCYCLE:
            return REQVAL_VEHICLE_MOTORCYCLE;
        case ChromiumServer.VEHICLE_TRANSPORTTRUCK:
            return REQVAL_VEHICLE_TRANSPORTTRUCK;
        case ChromiumServer.VEHICLE_HIGHOCCUPANCY:
            return REQVAL_VEHICLE_HIGHOCCUPANCY;
        case ChromiumServer.VEHICLE_FOOT:
            return REQVAL_VEHICLE_FOOT;
        case ChromiumServer.VEHICLE_CAR:
            return REQVAL_VEHICLE_CAR;
        default:
            return REQVAL_VEHICLE_ANY;
        }
    }

    /**
     * Only ASCII letters and digits pass, so characters such as '-', '.', '_' and '~' are still
     * percent-encoded by encode(String).
     */
    private static boolean isSafe(int ch) {
        if (ch >= 'a' && ch <= 'z') {
            return true;
        } else if (ch >= 'A' && ch <= 'Z') {
            return true;
        } else if (ch >= '0' && ch <= '9') {
            return true;
        }
        return false;
    }
}
