package com.zentatec.main.core.server;

/**
 * 
 * Implementation of the osmbuglist request over HTTP
 * 
 */
public class HTTPOSMBugList extends HTTPRequest {

    // the page number of the results
    private int page;

    // the maximum number of results
    private int items;

    // the listener
    private ServerRequestListener listener;

    /**
     * The main constructor
     * 
     * @param items
     *        the maximum number of results
     * @param page
     *        the page number of the results
     * @param listener
     */
    public HTTPOSMBugList(int items, int page, ServerRequestListener listener) {
        super(COMMAND_OSM_BUG_LIST, listener);
        this.items = items;
        this.page = page;
        this.listener = listener;
    }

    /**
     * Gets the specific data for the current request
     * 
     * @param buffer
     *        the string buffer to add the data to
     */
    void encodeParams(StringBuffer buffer) {
        encodeParam(buffer, "page", encode(page), false);
        encodeParam(buffer, "items", encode(items), true);
    }
    
    boolean isGzipCompressionRequested(){
    	return true;    	
    }
}
