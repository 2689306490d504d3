/*
 * Computes the turn angle and direction between two route items across a plural junction, using
 * the inherited CalculateAngle and CalculateDirection with the given limits. The first pass uses
 * four-point segments from GetSegmentLC, with the flag set to true. When that yields direction 2
 * or 7, the angle is computed again from two-point segments: the chord from the current item's
 * first point to its last, then from that last point to the next item's first point, with the flag
 * false. Each temporary array comes from Coordinate.createCoordinateArray and is released right
 * after use.
 */
package com.zentatec.main.core.advisor;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.routearray.RouteItem;

final class CPluralJunctionAngleSV extends CRouteItemsAngle {

    public CPluralJunctionAngleSV(RouteItem currentRouteItem, RouteItem nextRouteItem, TAngleLimits angleLimits) {
        Coordinate[] firstSegment;
        Coordinate[] secondSegment;

        // Angle between Plural Junction Items
        firstSegment = GetSegmentLC(currentRouteItem);
        secondSegment = GetSegmentLC(nextRouteItem);
        super.CalculateAngle(firstSegment, secondSegment, true, currentRouteItem.getGeoAtom().isDrivingSideRight());
        super.CalculateDirection(angleLimits);
        Coordinate.releaseCoordinateArray(firstSegment);
        Coordinate.releaseCoordinateArray(secondSegment);

        // For these directions recompute from the chord of the current item and the gap to the next item
        if (iDirection == 2 || iDirection == 7) {
            Coordinate[] currItemCoords = currentRouteItem.getCoordinates();
            Coordinate[] nextItemCoords = nextRouteItem.getCoordinates();

            int size1 = currItemCoords.length;
            int size2 = nextItemCoords.length;
            // If either item has no points, the chord cannot be built and the first result is
            // kept.
            if (size1 == 0 || size2 == 0) {
                return;
            }
            Coordinate co1 = currItemCoords[0];
            Coordinate co2 = currItemCoords[size1 - 1];
            // co2 and co3 are the same point, so the two new segments meet at the end of the
            // current item.
            Coordinate co3 = currItemCoords[size1 - 1];
            Coordinate co4 = nextItemCoords[0];

            Coordinate[] firstSegment2 = Coordinate.createCoordinateArray(2);
            firstSegment2[0].Set(co1);
            firstSegment2[1].Set(co2);

            Coordinate[] secondSegment2 = Coordinate.createCoordinateArray(2);
            secondSegment2[0].Set(co3);
            secondSegment2[1].Set(co4);

            super.CalculateAngle(firstSegment2, secondSegment2, false,
                    currentRouteItem.getGeoAtom().isDrivingSideRight());
            super.CalculateDirection(angleLimits);
            Coordinate.releaseCoordinateArray(firstSegment2);
            Coordinate.releaseCoordinateArray(secondSegment2);
        }
    }
}
