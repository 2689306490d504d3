/*
 * Adds to the angle base a helper that turns a route item into a four-point array from
 * Coordinate.createCoordinateArray, which the angle classes return with
 * Coordinate.releaseCoordinateArray after use.
 */
package com.zentatec.main.core.advisor;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.routearray.RouteItem;

public class CRouteItemsAngle extends CAngle {

    /** Returns the first two and last two points of the item. */
    public final Coordinate[] GetSegmentLC(RouteItem item) {
        Coordinate[] result = Coordinate.createCoordinateArray(4);
        Coordinate p0, p1, p2, p3;
        Coordinate[] itemCoordinates = item.getCoordinates();
        int length = itemCoordinates.length;
        p0 = itemCoordinates[0];
        // With one point, all four entries are that point; with two points [A, B] the result is A,
        // B, A, B. An item with no points throws ArrayIndexOutOfBoundsException on the first read.
        if (length > 1) {
            p1 = itemCoordinates[1];
            p2 = itemCoordinates[length - 2];
        } else {
            p1 = itemCoordinates[0];
            p2 = itemCoordinates[length - 1];
        }
        p3 = itemCoordinates[length - 1];
        // A null entry throws before any slot of the new array is filled.
        if (p0 == null || p1 == null || p2 == null || p3 == null) {
            throw new IllegalStateException("No point set");
        }
        result[0].Set(p0);
        result[1].Set(p1);
        result[2].Set(p2);
        result[3].Set(p3);
        return result;
    }

}
