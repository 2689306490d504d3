package com.zentatec.main.core.server;

import com.zentatec.main.core.Coordinate;

/**
 * This class encapsulates everything related to an HTTP-based request for getting advertisements.
 */
public class HTTPLocalAdvertisement extends HTTPRequest {

    /**
     * The provider name used.
     */
    static final String PROVIDER_NAME = "cloudmade";

    /**
     * The name of the parameter holding the request provider.
     */
    static final String REQPARAM_PROVIDER = "provider";

    /**
     * The name of the parameter holding the request size.
     */
    static final String REQPARAM_SIZE = "size";

    /**
     * The position to look advertisements around.
     */
    private Coordinate origin;

    /**
     * A specific keyword (if any) to use for searching.
     */
    private String keyword;

    /**
     * The requested size.
     */
    private String size;

    /**
     * Creates a new {@link HTTPLocalAdvertisement} instance using the arguments given.
     * 
     * @param origin
     *            the position to search around
     * @param keyword
     *            a specific keyword to use for searching
     * @param size
     *            the requested size
     * @param listener
     *            the listener that gets called when processing finishes
     */
    public HTTPLocalAdvertisement(final Coordinate origin, final String keyword, final String size,
            final ServerRequestListener listener) {
        // COMMAND_ADVERTISEMENT goes through the generic result-header handling in notifyResponse.
        super(COMMAND_ADVERTISEMENT, listener);
        this.origin = origin;
        this.keyword = keyword;
        this.size = size;
    }

    /**
     * Sets the details required by this particular command in the given {@link StringBuffer}.
     * <p>
     * Sets: position, zoom, keyword (if any), provider (and size if it is the case).
     */
    @Override
    void encodeParams(final StringBuffer sb) {
        this.encodeParam(sb, HTTPRequest.REQPARAM_ORIGIN, this.encode(this.origin), false);
        // The zoom is fixed at 13.
        this.encodeParam(sb, HTTPRouteRequest.REQPARAM_ZOOM, this.encode(13), false);
        // A null keyword leaves the keyword parameter out.
        if (this.keyword != null) {
            this.encodeParam(sb, HTTPPoiListRequest.REQPARAM_KEYWORD, this.encode(this.keyword), false);
        }
        // The last argument is true only on the final parameter written, so provider takes it when
        // no size follows.
        if (this.size != null) {
            this.encodeParam(sb, HTTPLocalAdvertisement.REQPARAM_PROVIDER, this.encode(PROVIDER_NAME), false);
            this.encodeParam(sb, HTTPLocalAdvertisement.REQPARAM_SIZE, this.encode(this.size), true);
        } else {
            this.encodeParam(sb, HTTPLocalAdvertisement.REQPARAM_PROVIDER, this.encode(PROVIDER_NAME), true);
        }
    }

}
