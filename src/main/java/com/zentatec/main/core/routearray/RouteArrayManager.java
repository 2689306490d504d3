package com.zentatec.main.core.routearray;

import com.zentatec.main.core.RouteErrorListener;
import com.zentatec.main.core.RouteForTile;
import com.zentatec.main.ui.mapdrawer.TileDescriptor;

/**
 * SKELETON (signatures only, to be written): the route download manager.
 */
public class RouteArrayManager {

    private static final RouteArrayManager instance = new RouteArrayManager();

    private static final RouteArray routeArray = new RouteArray();

    private static final RouteItemIterator itemIterator = new RouteItemIterator(routeArray);

    public static boolean rerouting;

    public static int routingCount;

    public static String osmServerReuest;

    public static RouteArrayManager getInstance() {
        return instance;
    }

    public static RouteArray getRouteArrayInstance() {
        return routeArray;
    }

    public static RouteItemIterator getRouteItemIterator() {
        return itemIterator;
    }

    public static boolean isRerouting() {
        return rerouting;
    }

    public static boolean isPacketPending() {
        return false;
    }

    public static boolean isLastPacketReceived() {
        return false;
    }

    public static int getRouteAvailablePercent() {
        return 0;
    }

    public void setRouteArrayInformation(int geoAtomsCount, int routesCount) {
    }

    public void setRouteErrorListener(RouteErrorListener listener) {
    }

    public void startThread(RoutePacketListener listener) {
    }

    public void suspendThread() {
    }

    public void reset() {
    }

    public void requestRoute() {
    }

    public RouteForTile getRouteForTile(TileDescriptor tileDescriptor) {
        return null;
    }
}
