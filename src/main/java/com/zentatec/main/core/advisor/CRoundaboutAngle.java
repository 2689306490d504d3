/*
 * Computes the angle and direction for a move at a roundabout from two two-point lines: the last
 * leg of the first item, and a line built from the active item and the crossroad position. The two
 * constructors differ only in the order of their RouteItem and Crossroad parameters and build the
 * second line differently. Both then pass alreadyInRoundabout and the active item's driving side
 * to the inherited CalculateAngle, then call CalculateDirection.
 */
package com.zentatec.main.core.advisor;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.routearray.Crossroad;
import com.zentatec.main.core.routearray.GeoAtomType;
import com.zentatec.main.core.routearray.RouteItem;

/**
 * Describes an angle between two segments in roundabout.
 */
final class CRoundaboutAngle extends CAngle {

    public CRoundaboutAngle(RouteItem firstRouteItem, Crossroad crossRoad, RouteItem activeRouteItem,
            TAngleLimits angleLimits, boolean alreadyInRoundabout) {
        m_bIsRoundAbout = true;

        Coordinate[] firstSegment = CalculateFirstLineL(firstRouteItem);
        Coordinate[] activeCoordinates = activeRouteItem.getCoordinates();
        Coordinate[] secondSegment;

        int direction = GeoAtomType.getDirection(activeRouteItem.getAttributes());
        // For a plural-junction active item, or direction attribute 1 or 3, the line starts
        // halfway between the item's first point and the crossroad (longitudes 10.0 and 10.2 give
        // 10.1) and ends at the item's last point; otherwise it runs from the item's first point
        // to its last.
        if ((GeoAtomType.isPluralJunction(activeRouteItem.getAttributes())) || (direction == 1)
                || (direction == 3)) {
            secondSegment = new Coordinate[2];
            secondSegment[0] = new Coordinate((activeCoordinates[0].longitude + crossRoad.getLongitude()) / 2f,
                    (activeCoordinates[0].latitude + crossRoad.getLatitude()) / 2f);
            secondSegment[1] = activeCoordinates[activeCoordinates.length - 1];
        } else {
            secondSegment = new Coordinate[2];
            secondSegment[0] = activeCoordinates[0]; // first coordinate
            secondSegment[1] = activeCoordinates[activeCoordinates.length - 1];

        }

        super.CalculateAngle(firstSegment, secondSegment, alreadyInRoundabout, activeRouteItem.getGeoAtom()
                .isDrivingSideRight());
        super.CalculateDirection(angleLimits);
    }

    public CRoundaboutAngle(RouteItem firstRouteItem, RouteItem activeRouteItem, Crossroad crossRoad,
            TAngleLimits angleLimits, boolean alreadyInRoundabout) {

        Coordinate[] firstSegment = CalculateFirstLineL(firstRouteItem);
        Coordinate[] secondSegment = activeRouteItem.getCoordinates();

        Coordinate[] coordinateArray = new Coordinate[2];

        // Here the test reads the crossroad's attributes: a plural junction, or direction 1 or 3,
        // starts the line at the midpoint of the active item's first and last points, otherwise at
        // its first point; the line always ends at the crossroad position.
        int direction = GeoAtomType.getDirection(crossRoad.getAttributes());

        // Take the average between the two coordinates which defines the route
        // item on a plural junction
        if ((GeoAtomType.isPluralJunction(crossRoad.getAttributes())) || (direction == 1)
                || (direction == 3)) {

            float longitude1 = (secondSegment[0].longitude + secondSegment[secondSegment.length - 1].longitude) / 2f;
            float latitude1 = (secondSegment[0].latitude + secondSegment[secondSegment.length - 1].latitude) / 2f;

            coordinateArray[0] = new Coordinate(longitude1, latitude1);
        }

        else {
            coordinateArray[0] = secondSegment[0];
        }

        float longitude2 = crossRoad.getLongitude();
        float latitude2 = crossRoad.getLatitude();

        coordinateArray[1] = new Coordinate(longitude2, latitude2);

        super.CalculateAngle(firstSegment, coordinateArray, alreadyInRoundabout, activeRouteItem.getGeoAtom()
                .isDrivingSideRight());
        super.CalculateDirection(angleLimits);
    }

    /**
     * Takes the item's last two points, or its first and last when it has at most two, so a
     * five-point item gives points 3 and 4 and a one-point item gives the same point twice; an
     * item with no points throws ArrayIndexOutOfBoundsException.
     */
    private Coordinate[] CalculateFirstLineL(RouteItem firstRouteItem) {
        Coordinate[] coords = firstRouteItem.getCoordinates();
        Coordinate c0 = (coords.length > 2) ? coords[coords.length - 2] : coords[0];
        Coordinate c1 = coords[coords.length - 1];
        return new Coordinate[] { c0, c1 };
    }
}
