/*
 * Describes one step of a route: a geo atom's shape entered at a starting point, with distance and
 * time left to the destination, attribute flags, and the streets allowed or forbidden there.
 * getCoordinates builds once and caches the part of the shape from the starting point onward in
 * travel order, reversing it when the attributes mark the atom inverted. hasExit compares the turn
 * into the next item with the angle of each allowed street and prunes allowedStreets as it goes.
 * free drops the references and removes the item from the advisor's cached action points.
 */
package com.zentatec.main.core.routearray;

import com.zentatec.main.core.BoundingBox;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.advisor.CAdvisor;
import com.zentatec.main.core.advisor.CCrossroadAngle;
import com.zentatec.main.core.advisor.CMetaAdvice;
import com.zentatec.main.core.advisor.CRouteItemsAngle;
import com.zentatec.main.core.simulation.SysLogFile;

public final class RouteItem {

    /**
     * Shared empty array, so after free the street arrays are empty rather than null.
     */
    static final Crossroad[] KNoCrossroads = new Crossroad[0];

    /**
     * Shared by every instance; getCoordinatesLC overwrites it for each segment it tests.
     */
    private static BoundingBox rect = new BoundingBox();

    public float startingPointLongitude;

    public float startingPointLatitude;

    public int distance2Destination;

    public int time2Destination;

    public int attributes;

    public GeoAtom geoAtom;

    public int geoAtomID;

    public int itemIndex;

    public Crossroad[] allowedStreets;

    public Crossroad[] forbiddenStreets;

    /**
     * Filled by the first getCoordinates call that gets a non-null result.
     */
    private Coordinate[] coordinates;
    
	private int packetID;
    
    private CMetaAdvice cachedMetaAdvice;

    /**
     * Returns the index of the first segment whose bounding box contains sp, plus one when
     * startFromCrossroad is false; with sp inside the box of coords[2] to coords[3] the result is
     * 2 from a crossroad, otherwise 3. Throws IllegalArgumentException when no segment contains
     * sp, which includes any coords with fewer than two points.
     */
    static int getStartIndex(final Coordinate sp, final Coordinate[] coords,
                                    final boolean startFromCrossroad) {
        for (int i = 0; i + 1 < coords.length; ++i ) {
            final BoundingBox BoundingBox =
                    new BoundingBox(coords[i].longitude, coords[i].latitude, coords[i + 1].longitude, coords[i + 1].latitude);
            if (BoundingBox.contains(sp.longitude, sp.latitude)) {
                return i + (startFromCrossroad ? 0 : 1);
            }
        }
        throw new IllegalArgumentException("Start point not found " + sp + " in " + coords.toString());
    }

    /**
     * Compares the starting point, distance and time to destination, attributes and geo atom ID;
     * the geo atom object, street arrays and coordinates are ignored.
     */
    @Override public final boolean equals(Object aO) {
        if (!(aO instanceof RouteItem)) {
            return false;
        }
        final RouteItem aIt = (RouteItem)aO;
        return (startingPointLongitude == aIt.startingPointLongitude)
                && (startingPointLatitude == aIt.startingPointLatitude)
                && (distance2Destination == aIt.distance2Destination)
                && (time2Destination == aIt.time2Destination)
                && (attributes == aIt.attributes)
                && (geoAtomID == aIt.geoAtomID);
    }

    void free() {
        if (coordinates != null) {
            // Clears the cached array in place, so any holder of the same array sees null entries.
            for (int i = coordinates.length - 1; i >= 0; --i) {
                coordinates[i] = null;
            }
        }
        allowedStreets = KNoCrossroads;
        forbiddenStreets = KNoCrossroads;
        geoAtom = null;
        geoAtomID = -1;
        cachedMetaAdvice = null;

        CAdvisor.iCachedActionPoints.remove(this);
    }

    public Crossroad[] getAllowedStreets() {
        return allowedStreets;
    }

    public int getAttributes() {
        return attributes;
    }

    public CMetaAdvice getCachedMetaAdvice() {
        return cachedMetaAdvice;
    }

    /**
     * A null result is not cached, so later calls run getCoordinatesLC again.
     */
    public final Coordinate[] getCoordinates() {
        if (coordinates == null) {
            coordinates = getCoordinatesLC();
            SysLogFile.getInstance().saveLogs("The CoordinatesLC generated for routeItem are: ");
            for (int i = 0; coordinates != null && i < coordinates.length; i++)
                SysLogFile.getInstance().saveLogs(coordinates[i].toString());
            SysLogFile.getInstance().saveLogs(" +++++++++++++++  ");
        }
        return coordinates;
    }

    /**
     * Returns the starting point, or the shape point equal to it, followed by the rest of the
     * shape in travel order. Returns null when no geo atom is set or any step throws. For an
     * inverted atom it clears bit 0x10 of attributes, so later calls treat the shape as not
     * inverted.
     */
    public Coordinate[] getCoordinatesLC() {
        // Local variable shadowing the field; only getCoordinates stores the result in the cache.
        Coordinate[] coordinates;
        if (geoAtom == null) {
			SysLogFile.getInstance().saveLogs("GeoAtom should not be null for routeItem " + 
					this.getGeoAtomID());
            return null;
        }
        final Coordinate[] shps = geoAtom.getShapePoints();
        final int last = shps.length;

        // Sized for the whole shape; the result never has more entries and is trimmed below when
        // shorter.
        final Coordinate[] path = new Coordinate[geoAtom.getShapePoints().length];
        int idx = 0;
        int i;

        try {

            if (GeoAtomType.isInverted(attributes)) {
				SysLogFile.getInstance().saveLogs("GEO ATOM IS  INVERTED ");
                // An inverted shape is scanned backward, from the last segment, shps[last - 2] to
                // shps[last - 1].
                i = last - 2;
                // starting point on the last shape point
                if (last - 1 >= 0 && startingPointLongitude == shps[last - 1].longitude &&
                        startingPointLatitude == shps[last - 1].latitude) {
                    // The start equals the last shape point, so that point is reused and i stays
                    // at last - 2, where the copy below continues.
                    path[idx++] = shps[last - 1];
                }
                else {
                    // the first segment is checked last; it takes the start when no later one does
                    for (; i >= 0; --i) {
						SysLogFile.getInstance().saveLogs("ROUTE STARTED IN THE MIDDLE OF THE STREET " + i + " " + shps.length);
						rect.SetRect(shps[i].longitude, shps[i].latitude,
			                    shps[i + 1].longitude, shps[i + 1].latitude);
			            if (rect.contains(startingPointLongitude, startingPointLatitude) || i == 0) {
			            	SysLogFile.getInstance().saveLogs("ROUTE STARTED IN THE MIDDLE OF THE STREET CONTAINS STARTING POINT");
			                // A new coordinate puts the path's first entry exactly at the starting
			                // point inside segment i.
			                path[idx++] = new Coordinate(startingPointLongitude, startingPointLatitude);
			                break;
			            }
                    }
                }
            }
            else {
                i = 0;
                // starting point on the first shape point
                if (startingPointLongitude == shps[0].longitude &&
                        startingPointLatitude == shps[0].latitude) {
                    // The start equals the first shape point, so that point is reused and i stays
                    // 0.
                    path[idx++] = shps[0];
                }
                else {
                    // the last segment is checked too; it takes the start when no earlier one does
                    for (i = 0; i + 1 < last; ++i) {
                        rect.SetRect(shps[i].longitude, shps[i].latitude,
                                shps[i + 1].longitude, shps[i + 1].latitude);
                        if (rect.contains(startingPointLongitude, startingPointLatitude) || i + 2 == last) {
                            path[idx++] = new Coordinate(startingPointLongitude, startingPointLatitude);
                            break;
                        }
                    }
                }
            }

            // Copies from shape point i down to 0. With five shape points and the start inside
            // segment 1 to 2, i is 1 and the path is start, shps[1], shps[0].
            if (GeoAtomType.isInverted(attributes) && i >= 0) {
				SysLogFile.getInstance().saveLogs("GEO ATOM IS IS INVERTED "+i);
                // Skips shps[i] when it equals the start, so that point is not listed twice.
                if (shps[i].longitude == startingPointLongitude &&
                        shps[i].latitude == startingPointLatitude) {
                    --i;
                }
                for (; i >= 0; --i) {
                    path[idx++] = shps[i];
                }
                // clear the inverted flag
                attributes &= ~0x10;
            }
            else {
                // Copying starts after shps[i], and also skips shps[i + 1] when it equals the
                // start. With five shape points and the start inside segment 1 to 2, the path is
                // start, shps[2], shps[3], shps[4].
                if (shps[i + 1].longitude == startingPointLongitude && 
                		shps[i + 1].latitude == startingPointLatitude) {
                    ++i;
                }
                for (++i; i < last; ++i) {
                    path[idx++] = shps[i];
                }
            }

            // Trims to the filled part; when every slot was used the working array is returned as
            // is.
            if (idx != last) {
                coordinates = new Coordinate[idx];
                System.arraycopy(path, 0, coordinates, 0, idx);
            }
            else {
                coordinates = path;
            }
        }
        catch (Exception e) {
            // Any failure, such as an index past the shape array, makes the whole result null.
            e.printStackTrace();
            coordinates = null;
        }

        return coordinates;
    }

    public int getDistance2Destination() {
        return distance2Destination;
    }

    public final Coordinate getFirstCoordinate() {
        // Reads only the cache, so it returns null until getCoordinates has built it.
        return coordinates != null ? coordinates[0] : null;
    }

    public Crossroad[] getForbiddenStreets() {
        return forbiddenStreets;
    }

    public GeoAtom getGeoAtom() {
        return geoAtom;
    }

    public int getGeoAtomID() {
        return geoAtomID;
    }
    
	public int getPacketID() {
		return packetID;
	}

    public float getStartingPointLatitude() {
        return startingPointLatitude;
    }

    public float getStartingPointLongitude() {
        return startingPointLongitude;
    }

    public int getTime2Destination() {
        return time2Destination;
    }

    /**
     * True when an allowed street's angle value is above the route's turn angle for right-side
     * driving, or below it for left-side driving. Also true when an allowed roundabout street not
     * of type 1005 or 1007 meets a roundabout next item while this item is not a roundabout; that
     * case stops the scan early. Each street failing the angle test is removed from
     * allowedStreets, so the call changes this item.
     */
    public boolean hasExit(final RouteItem aNextRoutePath) {
        if (allowedStreets == null || allowedStreets.length <= 0)
            return false; // no exits at all

        boolean retval = false;
        final CRouteItemsAngle crossroadAngle = new CRouteItemsAngle();
        final Coordinate aCrossroad = new Coordinate(startingPointLongitude, startingPointLatitude);

        final Coordinate[] nextItemSegment = crossroadAngle.GetSegmentLC(aNextRoutePath);
        final Coordinate[] thisItemSegment = crossroadAngle.GetSegmentLC(this);
        final boolean drivingSide = geoAtom.isDrivingSideRight();
        // The reference angle read below from crossroadAngle.iValue comes from this call on both
        // items' segments.
        crossroadAngle.CalculateAngle(nextItemSegment, thisItemSegment, false, drivingSide);
        for (int i = 0; allowedStreets != null && i < allowedStreets.length; ++i) {
            // street types 1005 and 1007 are not counted as exits
            if (allowedStreets[i].getType() != 1005 &&
                    allowedStreets[i].getType() != 1007 &&
                    GeoAtomType.isRoundabout(allowedStreets[i].getAttributes()) &&
                    GeoAtomType.isRoundabout(aNextRoutePath.getAttributes()) &&
                    !GeoAtomType.isRoundabout(getAttributes())) {
                retval = true;
                break;
            }
            final CCrossroadAngle streetAngle =
                    CCrossroadAngle.create(aNextRoutePath, aCrossroad.longitude,
                            aCrossroad.latitude, allowedStreets[i]);
            if ((drivingSide && streetAngle.iValue > crossroadAngle.iValue) ||
                    (!drivingSide && streetAngle.iValue < crossroadAngle.iValue)) {
                retval = true;
                continue;
            }

            // Removes street i by copying around it, then steps i back so the street moved into
            // slot i is tested next; for streets A, B, C with B failing, the array becomes A, C
            // and C is tested at index 1.
            final Crossroad[] dest = new Crossroad[allowedStreets.length - 1];
            System.arraycopy(allowedStreets, 0, dest, 0, i);
            System.arraycopy(allowedStreets, i + 1, dest, i, allowedStreets.length - i - 1);
            allowedStreets = null;
            allowedStreets = dest;
            --i;
        }

        return retval;
    }

    /**
     * True as soon as any allowed street has a type other than 1005 or 1007; null or empty allowed
     * streets give false.
     */
    public boolean isNotAllowedForPedestrians() {
        final Crossroad[] p = allowedStreets;
        if (p != null) {
            for (int i = 0; i < p.length; ++i) {
                if (p[i].getType() != 1005 && p[i].getType() != 1007) {
                    return true;
                }
            }
        }
        return false;
    }

    void setAllowedStreets(final Crossroad[] allowedStreets) {
        this.allowedStreets = allowedStreets;
    }

    public void setAttributes(int attributes) {
        this.attributes = attributes;
    }

    public void setCachedMetaAdvice(CMetaAdvice cachedMetaAdvice) {
        this.cachedMetaAdvice = cachedMetaAdvice;
    }

    void setDistance2Destination(int distance2Destination) {
        this.distance2Destination = distance2Destination;
    }

    void setForbiddenStreets(final Crossroad[] forbiddenStreets) {
        this.forbiddenStreets = forbiddenStreets;
    }

    void setGeoAtom(GeoAtom geoAtom) {
        this.geoAtom = geoAtom;
    }

    void setGeoAtomID(int geoAtomID) {
        this.geoAtomID = geoAtomID;
    }

    public void setPacketID(int packetID) {
        this.packetID = packetID;
    }

    void setStartingPointLatitude(float startingPointLatitude) {
        this.startingPointLatitude = startingPointLatitude;
    }

    void setStartingPointLongitude(float startingPointLongitude) {
        this.startingPointLongitude = startingPointLongitude;
    }

    void setTime2Destination(int time2Destination) {
        this.time2Destination = time2Destination;
    }

    /**
     * Leaves coordinates out, so it never triggers building them.
     */
    public final String toString() {
        return new StringBuffer().append("RouteItem(").append("Coordinate(").append(
                Double.toString(startingPointLongitude)).append(',').append(
                Double.toString(startingPointLatitude)).append(')').append(',').append(
                distance2Destination).append(',').append(time2Destination).append(',').append(
                attributes).append(',').append(geoAtomID).append(')').toString();
    }

    /**
     * Calls getCoordinates, so it may build and log the coordinates; StringBuffer appends the
     * array in its default object form, not element by element.
     */
    public final String toStringLong() {
        return new StringBuffer().append("RouteItem(").append(getCoordinates()).append(',').append(
                distance2Destination).append(',').append(time2Destination).append(',').append(
                attributes).append(',').append(geoAtomID).append(')').toString();
    }
}
