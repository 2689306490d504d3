package com.zentatec.main.core.server;

/**
 * This class encapsulates everything related to a request for the image gallery of a poi.
 */
public class HTTPLocalSearchGalleryRequest extends HTTPRequest {

    /**
     * The name of the parameter holding the ID of the poi whose gallery is requested.
     */
    static final String REQPARAM_POI_ID = "poi_id";

    /**
     * The id of the poi whose gallery is requested.
     */
    private long poiID;

    /**
     * Specifies the start position from which search results are returned.
     */
    private int page;

    /**
     * The maximum number of resulted items that the server should return.
     */
    private int items;

    /**
     * Creates a new {@link HTTPLocalSearchGalleryRequest} instance using the arguments given.
     * 
     * @param poiID
     *            id of the poi whose gallery is requested
     * @param page
     *            start position from which search results are returned
     * @param items
     *            the maximum number of resulted items that the server should return
     * @param listener
     *            the listener that gets called when processing finishes
     */
    public HTTPLocalSearchGalleryRequest(final long poiID, final int page, final int items,
            final ServerRequestListener listener) {
        // COMMAND_POI_GALLERY goes through the generic result-header handling in notifyResponse.
        super(COMMAND_POI_GALLERY, listener);
        this.poiID = poiID;
        this.page = page;
        this.items = items;
    }

    /**
     * Sets the details required by this particular command in the given {@link StringBuffer}.
     */
    @Override
    void encodeParams(final StringBuffer sb) {
        // requestPOIGalleryImage passes its pos and density here as page and items.
        this.encodeParam(sb, HTTPLocalSearchGalleryRequest.REQPARAM_POI_ID, this.encode(this.poiID), false);
        this.encodeParam(sb, "page", this.encode(this.page), false);
        // items is the last parameter, so only it passes true.
        this.encodeParam(sb, "items", this.encode(this.items), true);
    }
}
