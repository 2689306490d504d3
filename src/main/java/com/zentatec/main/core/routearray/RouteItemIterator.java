package com.zentatec.main.core.routearray;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.mapmatcher.EstimatedPosition;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.util.SphereGeo;

/**
 * Walks the items of the current route and continues onto the main route past the connecting geo
 * atom. Both routes stay null until refreshIterator runs.
 */
public final class RouteItemIterator {

    private final RouteArray routeArray;

    private Route firstRoute;

    private Route currentRoute;

    RouteItemIterator(RouteArray routeArray) {
        SysLogFile.getInstance().saveLogs("create route item iterator");
        this.routeArray = routeArray;
        firstRoute = null;
        currentRoute = null;
    }

    /**
     * Index of the first item with that geo atom ID, or INVALID for a null route, missing items,
     * an invalid ID or no match.
     */
    private static int getConnectedItemIndex(Route connectedRoute, int connectedGeoAtomID) {
        if (connectedRoute == null || connectedRoute.getRouteItems() == null) {
            return Route.INVALID;
        }
        if (!GeoAtomType.isValidGAId(connectedGeoAtomID)) {
            return Route.INVALID;
        }
        // Find the item of the route matching the connecting geo atom
        for (int i = 0; i < connectedRoute.getRouteItems().length; ++i) {
            if (connectedRoute.getRouteItem(i) != null) {
                if (connectedGeoAtomID == connectedRoute.getRouteItem(i).getGeoAtomID()) {
                    return i;
                }
            }
        }
        return Route.INVALID;
    }

    private boolean isValid() {
        return currentRoute != null && firstRoute != null && routeArray != null;
    }

    /**
     * Finds the first item from index on with the position's geo atom ID and a segment whose
     * course is within 1 of pos.course. An ID match without an aligned segment keeps searching
     * from the next item. getNextRouteItemIndex may switch currentRoute to the main route, so the
     * returned index refers to whichever route is current afterwards. Returns -1 when items run
     * out.
     */
    private int moveToCurrentRouteItem(final EstimatedPosition pos, int index) {
        do {
            final RouteItem itemIt = getRouteItem(index);
            if (itemIt.getGeoAtomID() == pos.geoAtomID) {

                // check if the angle(course) of the estimated position is aligned to it
                final Coordinate[] coordinates = itemIt.getCoordinates();
                final int dc = pos.course;
                for (int i = 0; i < coordinates.length - 1; ++i) {
                    final double d = Math.abs(dc - SphereGeo.CalculateCourse(coordinates[i], coordinates[i + 1])) % 360;
                    if (Math.min(d, 360 - d) < 1) {
                        return index;
                    }
                }

                // get next item
                final int next = getNextRouteItemIndex(index);
                if (next != -1) {
                    return moveToCurrentRouteItem(pos, next);
                }
                else {
                    return next;
                }
            }
            // get next item
            index = getNextRouteItemIndex(index);
        } while (index != -1);
        return index;
    }

    /**
     * -1 when there is no route, the ID is INVALID or the route is empty; a NullPointerException
     * during the search also yields -1.
     */
    public final int getCurrentRouteItemIndex(final EstimatedPosition pos) {
        if (currentRoute == null) {
            return -1;

        }
        else if (currentRoute.getRouteID() == Route.INVALID) {
            currentRoute.setCurrentRouteItemIndex(-1);
            return -1;

        }
        else if (currentRoute.getRouteItems().length == 0) {
            currentRoute.setCurrentRouteItemIndex(-1);
            return -1;

        }
        else {
            try {
                return moveToCurrentRouteItem(pos, 0);
            }
            catch (java.lang.NullPointerException e) {
                SysLogFile.getInstance().saveLogs("Error while looking for moving to current route item");
                return -1;
            }
        }
    }

    /**
     * Returns index for the route item following the one at aIndex, or invalid index if no more
     * items are available.
     */
    int getNextRouteItemIndex(int aIndex) {
        // No current route => no next route item
        if (currentRoute == null || currentRoute.getRouteID() == Route.INVALID) {
            return -1;
        }

        // Not end of current route => keep index within route
        if (currentRoute.getRouteItems().length == 0 ||
                aIndex >= currentRoute.getRouteItems().length - 1) {
            // end of current route

            final int GeoAtomID = currentRoute.getConnectedGeoAtomID();
            if (GeoAtomID != Route.INVALID) {
                // current route connected to another route in route array

                // the connecting geo atom should be at the end of current route
                if (GeoAtomID != currentRoute.getLastGeoAtomID()) {
                    throw new IllegalStateException("Connected geo atom " + GeoAtomID +
                            " does not match last geo atom " + currentRoute.getLastGeoAtomID());
                }

                // Connections always lead to the main route. currentRoute is replaced by it below,
                // so later getRouteItem calls index into the main route.
                final Route newRoute = routeArray.getRoute(Route.MAINROUTE);
                int nextIndex = getConnectedItemIndex(newRoute, GeoAtomID);
                if (nextIndex == Route.INVALID) {
                    // connecting item not found on connected route
                    throw new IllegalStateException(
                            "Connecting geo atom not found on connected route");
                }
                // connecting item at end of connected route
                if (nextIndex == newRoute.getRouteItems().length - 1) {
                    // No item follows the connecting one, so there is nothing to continue with.
                    throw new IllegalStateException("Connecting geo atom at end of connected route");
                }
                // Route item found. Switch to connected route
                currentRoute = newRoute;
                // next item per definition
                ++nextIndex;
                // return next item from connected route
                return nextIndex;
            }
            // end of current route, no connected route

            // no more route items available
            return -1;
        }
        // next route item on current route
        ++aIndex;
        return aIndex;
    }

    /**
     * Reads from currentRoute, which getNextRouteItemIndex can switch.
     */
    RouteItem getRouteItem(int index) {
        return currentRoute.getRouteItem(index);
    }

    /**
     * Returns route item at position aPos.
     * 
     * @param aPos Index of route item to retrieve, starting with 0.
     * @return Route item at position aPos, or null if position is past end or before start of route.
     */
    public final RouteItem getRouteItemAtPos(int aPos) {
        if (!isValid()) {
            // iterator not valid
            SysLogFile.getInstance().saveLogs("is not VALID ");
            return null;
        }
        // Reads from firstRoute and changes no iterator state.
        final Route route = firstRoute;
        // first route is empty
        if (route.getRouteItems().length == 0 || aPos < 0) {
            SysLogFile.getInstance().saveLogs("FIRST ROUTE LENGHT < 0 ");
            return null;
        }

        // In case position is after the end of first route, we update route and position
        // to the connected route.
        final int routeItemsLength = route.getRouteItems().length;

        // aPos is within first route
        if (aPos < routeItemsLength) {
            return route.getRouteItem(aPos);
        }

        // end of route found

        // update position relative to start of connected route
        final int newPos = aPos - routeItemsLength;

        // get GeoAtomID of connecting item on main route
        final int connectedGeoAtomID = route.getConnectedGeoAtomID();
        // incomplete route?
        if (!routeArray.routeIsComplete(route.getRouteID())) {
            // Positions past the first route give null while the route array reports it
            // incomplete.
            return null;
        }

        // A connected geo atom equal to MAINROUTE is also treated as no connection; on the main
        // route itself a position past the end is null.
        if (connectedGeoAtomID == Route.INVALID ||
                connectedGeoAtomID == Route.MAINROUTE) {
            if (route.getRouteID() != Route.MAINROUTE) {
                // in case secondary route has no connected GeoAtomID
                // the route is considered not connected
                throw new IllegalStateException("Secondary route not connected to primary");
            }
            SysLogFile.getInstance().saveLogs("Return null");
            return null;
        }

        // Positions past the first route count on from the item after the connecting geo atom.
        // With 5 items, aPos 7 and the connecting item at main index 3, the result is main item 3
        // + 2 + 1 = 6.
        final Route connectedRoute = routeArray.getRoute(Route.MAINROUTE);
        if (connectedRoute == route) {
            throw new IllegalStateException("Connected route is current route");
        }
        // index of first element of connected route on main route
        final int startPosition = getConnectedItemIndex(connectedRoute, connectedGeoAtomID);
        if (startPosition == -1) {
            SysLogFile.getInstance().saveLogs("Connected geoatom id not found on connected route");
            SysLogFile.getInstance().saveLogs("Return null 2");
            return null;
        }

        // switch to connected route with position relative to connected route start
        return connectedRoute.getRouteItem(startPosition + newPos + 1);
    }

    /**
     * Restarts both routes at the route array's current route; needed before first use and after
     * iteration moved onto the main route.
     */
    public void refreshIterator() {
        firstRoute = routeArray.getCurrentRoute();
        currentRoute = firstRoute;
    }

}
