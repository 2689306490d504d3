package com.zentatec.main.core.server;

/**
 * Implementation of data request over HTTP
 * 
 */
public class HTTPPoiCommentsRequest extends HTTPRequest {

    private long poiID;

    private int page;

    private int items;

    /**
     * The main constructor
     * 
     * @param poiId
     *        - the id of the poi
     * @param page
     *        - the page number of the returned comments
     * @param items
     *        - the number of comments in one page
     * 
     * @param listener
     *        - the listener
     */
    public HTTPPoiCommentsRequest(long poiId, int page, int items, ServerRequestListener listener) {
        super(COMMAND_LOCALSEARCHRESULTDETAILS, listener);
        this.poiID = poiId;
        this.page = page;
        this.items = items;

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.HTTPRequest#encodeParams(java.lang.StringBuffer
     * )
     */
    @Override
    void encodeParams(StringBuffer buffer) {
        encodeParam(buffer, "poi_id", encode(poiID), false);
        encodeParam(buffer, "page", encode(page), false);
        encodeParam(buffer, "items", encode(items), true);

    }

}
