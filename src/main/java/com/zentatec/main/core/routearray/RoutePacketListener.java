/*
 * Callbacks for route loading: first packet received, or loading failed.
 */
package com.zentatec.main.core.routearray;

public interface RoutePacketListener {

    void firstRoutePacketReceived();

    void cannotLoadRoute();

}
