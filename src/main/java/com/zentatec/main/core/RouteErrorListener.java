package com.zentatec.main.core;

/**
 * Route error listener interface, implemented by classes interested in receiving notifications of
 * encountered errors during routing operation
 */
public interface RouteErrorListener {

    /**
     * Signals that a route server error occured
     */
    public void routeServerError();
}
