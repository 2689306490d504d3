package com.zentatec.main.core.server;

import com.zentatec.main.core.Coordinate;

/**
 * Implementation of the POI list request over HTTP
 * 
 */
public class HTTPPoiListRequest extends HTTPRequest {

    // sort by distance
    public static final String REQVAL_LSSORT_DISTANCE = "distance";

    // sort by rating
    public static final String REQVAL_LSSORT_RATING = "rating";

    // sort by relevance
    public static final String REQVAL_LSSORT_RELEVANCE = "relevance";

    // sort by name
    public static final String REQVAL_LSSORT_NAME = "name";

    // request parameters
    // the category to which the POIs belong
    static String REQPARAM_CATEGORY = "category";

    // the type of POI
    static String REQPARAM_POITYPE = "poi_type";

    // the page number of the results
    static final String REQPARAM_PAGE_NUMBER = "page";

    // the number of results per page
    static final String REQPARAM_ITEMS = "items";

    // the keyword used to search
    static String REQPARAM_KEYWORD = "keyword";

    /* POI TYPES */
    // regular POIs
    static String REQVAL_POITYPE_REGULAR = "regular";

    // the what text
    private String what;

    // the where text
    private String where;

    // the separate search coordinates
    private Coordinate origin;

    // the maximum number of results
    private int maxResults;

    // the search radius
    private int radius;

    // the sort method
    private String sortMethod;

    // the POI category
    private String category;

    // the keyword
    private String keyword;

    /**
     * Constructor for search by where text
     * 
     * @param what
     *        the what text
     * @param where
     *        the where text
     * @param radius
     *        the radius
     * @param maxResults
     *        the maximum number of results
     * @param sortMethod
     *        the sort method
     * @param category
     *        the POI category
     * @param keyword
     */
    public HTTPPoiListRequest(String what, String where, int radius, int maxResults, String sortMethod, String category, String keyword, ServerRequestListener listener) {
        this(what, where, null, radius, maxResults, sortMethod, category, keyword, listener);
    }

    public HTTPPoiListRequest(String what, Coordinate origin, int radius, int maxResults, String sortMethod, String category, String keyword, ServerRequestListener listener) {
        this(what, null, origin, radius, maxResults, sortMethod, category, keyword, listener);
    }

    /**
     * Private constructor.
     * 
     * @param what
     *        the what text
     * @param where
     *        the where text
     * @param origin
     *        the separate search coordinates
     * @param radius
     *        the radius
     * @param maxResults
     *        the maximum number of results
     * @param sortMethod
     *        the sort method
     * @param category
     *        the POI category
     * @param keyword
     */
    private HTTPPoiListRequest(String what, String where, Coordinate origin, int radius, int maxResults, String sortMethod, String category, String keyword, ServerRequestListener listener) {
        super(COMMAND_LSPOILIST, listener);
        this.what = what;
        this.where = where;
        this.origin = origin;
        this.radius = radius;
        this.maxResults = maxResults;
        this.sortMethod = sortMethod;
        this.category = category;
        this.keyword = keyword;
    }

    /**
     * Gets the specific data for the current request
     * 
     * @param buffer
     *        the string buffer to add the data to
     */
    void encodeParams(StringBuffer buffer) {
        // append the where text or the separate search coordinates to the buffer, if available
        if ((where != null) && (where.length() > 0)) {
            encodeParam(buffer, HTTPRequest.REQPARAM_WHERE, encode(where), false);
        } else if (origin != null) {
            encodeParam(buffer, HTTPRequest.REQPARAM_WHERE, encode(origin), false);
        }

        // append radius to the buffer
        encodeParam(buffer, HTTPRequest.REQPARAM_RADIUS, encode(radius), false);
        // append "what" text to the buffer, if available
        if (what != null) {
            encodeParam(buffer, HTTPRequest.REQPARAM_WHAT, encode(what), false);
        }

        // append sort method to the buffer
        encodeParam(buffer, HTTPRequest.REQPARAM_SORTBY, encode(sortMethod), false);

        // append category to the buffer, if available
        if (category != null) {
            encodeParam(buffer, REQPARAM_CATEGORY, encode(category), false);
        }
        // append keyword to the buffer, if available
        if (keyword != null) {
            encodeParam(buffer, REQPARAM_KEYWORD, encode(keyword), false);
        }

        // encode the POI type
        encodeParam(buffer, REQPARAM_POITYPE, REQVAL_POITYPE_REGULAR, false);

        // append max number of results to the buffer
        encodeParam(buffer, REQPARAM_ITEMS, encode(maxResults), false);
        encodeParam(buffer, REQPARAM_PAGE_NUMBER, encode("1"), true);
    }

}
