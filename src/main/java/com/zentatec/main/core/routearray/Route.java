/*
 * Holds one route as an ordered array of route items, with its total length and time, whether it
 * starts in the start area, and the geo atom where it joins another route. Package code fills it
 * through the setters. findRouteItems collects the items whose geo atom overlaps a box,
 * getFakeRouteInstance builds a one-item straight route between two points, and
 * updateCurrentRouteItemIndex finds which item a geo atom belongs to. After free the route has no
 * item array, so getRouteItem returns null for any index.
 */
package com.zentatec.main.core.routearray;

import com.zentatec.main.core.BoundingBox;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.simulation.SysLogFile;

import java.util.ArrayList;

public final class Route {

    /**
     * Shared marker for no route, no connected geo atom and no connected route ID.
     */
    public static final int INVALID = -1;

    public static final int MAINROUTE = 0;

    private final int routeID;

    /**
     * Starts as INVALID, meaning the route joins no other route.
     */
    private int connectedGeoAtomID = INVALID;

    private boolean startAreaRoute;

    /**
     * Only records whether a connected route ID was set; the ID itself is not kept.
     */
    private boolean connectedRoute;

    private int length;

    private int time;

    private int currentRouteItemIndex;

    private RouteItem[] routeItems;

    Route(int routeID, boolean isStartAreaRoute) {
        this.routeID = routeID;
        this.startAreaRoute = isStartAreaRoute;
    }

    /**
     * Appends to routeItemList each non-null item whose geo atom's bounding box intersects
     * boundingBox. A routeItemType of 0 accepts any geo atom type; any other value accepts only
     * that type. A null route or item array adds nothing, and the class-level lock serializes
     * concurrent calls.
     */
    public static synchronized void findRouteItems(Route route, BoundingBox boundingBox,
                                                   ArrayList routeItemList, int routeItemType) {
        if (route == null || route.getRouteItems() == null) {
            return;
        }
        RouteItem[] routeItems = route.getRouteItems();
        GeoAtom geoAtom;
        RouteItem routeItem;
        for (int i = 0; i < routeItems.length; i++) {
            routeItem = routeItems[i];
            if (routeItem != null) {
                geoAtom = routeItem.getGeoAtom();
                if (geoAtom != null && (routeItemType == 0 || routeItemType == geoAtom.getType())) {
                    if (boundingBox.intersectsWith(geoAtom.getBoundingBox())) {
                        routeItemList.add(routeItems[i]);
                    }
                }
            }
        }
    }

    /**
     * The single item starts at coordStart and its geo atom's shape runs straight to coordFinish;
     * length, time and geo atom ID keep their defaults.
     */
    public static Route getFakeRouteInstance(Coordinate coordStart, Coordinate coordFinish) {
        Route route = new Route(MAINROUTE, false);
        RouteItem[] routeItems = {new RouteItem()};
        RouteItem routeItem = routeItems[0];

        GeoAtom geoAtom = new GeoAtom();
        geoAtom.setShapePoints(new Coordinate[] {coordStart, coordFinish});

        routeItem.setGeoAtom(geoAtom);
        routeItem.setStartingPointLatitude(coordStart.latitude);
        routeItem.setStartingPointLongitude(coordStart.longitude);
        route.setRouteItems(routeItems);

        return route;
    }

    void free() {
        startAreaRoute = false;
        if (routeItems == null) {
            return;
        }

        // free each RouteItem
        for (int i = routeItems.length - 1; i >= 0; i--) {
            // Null slots are skipped; each freed slot is then cleared.
            if (getRouteItem(i) != null) {
                routeItems[i].free();
                routeItems[i] = null;
            }
        }
        routeItems = null;
    }

    public int getConnectedGeoAtomID() {
        return connectedGeoAtomID;
    }

    public int getCurrentRouteItemIndex() {
        return currentRouteItemIndex;
    }

    /**
     * Precondition: the item array is set and not empty, and its last slot holds an item.
     */
    final int getLastGeoAtomID() {
        return routeItems[routeItems.length - 1].getGeoAtomID();
    }

    public int getLength() {
        return length;
    }

    public int getRouteID() {
        return routeID;
    }

    /**
     * Returns null instead of throwing for a negative index, an index past the end, or when no
     * items are set.
     */
    public RouteItem getRouteItem(int index) {
        return (index < 0 || routeItems == null || routeItems.length <= index) ? null
                : routeItems[index];
    }

    public RouteItem[] getRouteItems() {
        return routeItems;
    }

    public int getTime() {
        return time;
    }

    public boolean isConnectedRoute() {
        return connectedRoute;
    }

    public boolean isStartAreaRoute() {
        return startAreaRoute;
    }

    void setConnectedGeoAtomID(int connectedGeoAtomID) {
        this.connectedGeoAtomID = connectedGeoAtomID;
    }

    void setConnectedRouteID(int connectedRouteID) {
        // Any ID other than INVALID marks the route as connected, MAINROUTE (0) included.
        connectedRoute = (connectedRouteID != INVALID);
    }

    public void setCurrentRouteItemIndex(int currentRouteItemIndex) {
        this.currentRouteItemIndex = currentRouteItemIndex;
    }

    void setLength(int length) {
        this.length = length;
    }

    void setRouteItems(RouteItem[] routeItems) {
        SysLogFile.getInstance().saveLogs("SET ROUTE ITEMS");
        // The array is kept as given, not copied.
        this.routeItems = routeItems;
    }

    void setTime(int time) {
        this.time = time;
    }

    public final String toString() {
        return new StringBuffer().append("Route(").append(getRouteID()).append(", ").append(
                isConnectedRoute()).append(", ").append(getConnectedGeoAtomID()).append(", ").append(
                getLength()).append(", ").append(getTime()).append(", ").append(
                routeItems.length).append(')').toString();
    }

    public void updateCurrentRouteItemIndex(int geoAtomID) {
        // Reset first, so a miss or an empty or null item array leaves -1.
        currentRouteItemIndex = -1;
        if (routeItems == null || routeItems.length <= 0) {
            return;
        }
        for (int i = 0; i < routeItems.length; i++) {
            // The first match wins; for items with IDs 7, 9, 7 and geoAtomID 7 the index is 0.
            if (routeItems[i] != null && routeItems[i].getGeoAtomID() == geoAtomID) {
                currentRouteItemIndex = i;
                break;
            }
        }
    }
}
