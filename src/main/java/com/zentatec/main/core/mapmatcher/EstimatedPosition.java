/*
 * Carries the result of matching one GPS fix to the road map. It is a Position plus the segment
 * endpoints the fix was snapped to, the geoatom and route IDs, the distance from the raw fix, a
 * quality score and a match code. MapMatcher fills one shared instance for each candidate segment
 * and copies the chosen one out with setFrom. It later compares results with equals to decide
 * whether the position changed.
 */
package com.zentatec.main.core.mapmatcher;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Position;

public final class EstimatedPosition extends Position {

    /**
     * Match codes are stored in match and printed by toString, which prints any other value as
     * UNKNOWN.
     */
    public static final int MATCH_CREATED = 0;
    public static final int MATCH_FAILED = 1;
    public static final int MATCH_NONDIGITIZEDAREA = 2;
    public static final int MATCH_NOROUTE = 3;
    public static final int MATCH_TAKELAST = 4;
    
    public static final int MATCH_ONROUTE = 5;
    public static final int MATCH_OFFROUTE = 6;
    public Coordinate prev;     // Geopoint was matched between prev and next
    public Coordinate next;
    public int geoAtomID = -1;  // ID of the geoatom which contains prev/next points, -1 for non-map matched position
    public int geoAtomIDExpected = -1;  // ID of the geoatom when move along the suggested route
    public int closestGeoAtomID = -1;   // ID of the geoatom with matched segment closest to GPS position
    public boolean inDigitizedArea = false;
    public int matchedRouteID = -1;    // ID of the route which contains geoatom with ID=geoAtomID
    /**
     * -1 marks a position with no measured distance; rateEstimatedPosition leaves out the distance
     * term of the score when this value is negative.
     */
    public double distanceFromGPS = -1;
    public boolean onRoute;
    /**
     * rateEstimatedPosition builds this score from course, distance and route terms; created and
     * failed matches get 0, and reset also sets it to 0.
     */
    public int quality;
    public int match;       // can be 0 -> MATCH_CREATED
                            //         1 -> MATCH_FAILED
                            //         2 -> MATCH_NONDIGITIZEDAREA
                            //         3 -> MATCH_NOROUTE
                            //         4 -> TAKELAST
                            //         5 -> ONROUTE
                            //         6 -> OFFROUTE
    public EstimatedPosition() {
    }

    public EstimatedPosition(float lat, float lon) {
        super(lat, lon);
    }

    /**
     * Wraps an unmatched fix. The Position overload of setFrom copies the base fields, the
     * matching flags and score are zeroed and match becomes MATCH_CREATED, while prev, next and
     * the IDs keep their initial null and -1.
     */
    public EstimatedPosition(Position pos) {
        setFrom(pos);
        inDigitizedArea = false;
        onRoute = false;
        distanceFromGPS = 0;
        quality = 0;
        match = MATCH_CREATED;
    }

    public EstimatedPosition(EstimatedPosition pos) {
        setFrom(pos);
    }

    /**
     * prev and next are compared null-safely. match is not compared, so two results that differ
     * only in their match code are equal, and MapMatcher.update then reports no change.
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof EstimatedPosition)) {
            return false;
        }
        EstimatedPosition pos = (EstimatedPosition) obj;
        return super.equals(pos)
                && (prev == pos.prev || (prev != null && prev.equals(pos.prev)))
                && (next == pos.next || (next != null && next.equals(pos.next)))
                && geoAtomID == pos.geoAtomID
                && geoAtomIDExpected == pos.geoAtomIDExpected
                && closestGeoAtomID == pos.closestGeoAtomID
                && inDigitizedArea == pos.inDigitizedArea
                && onRoute == pos.onRoute
                && matchedRouteID == pos.matchedRouteID
                && distanceFromGPS == pos.distanceFromGPS
                && quality == pos.quality;
    }

    /**
     * Sets the IDs to -1, clears prev and next and sets match to MATCH_FAILED; distanceFromGPS
     * becomes 0 here rather than the -1 a new instance starts with.
     */
    public final void reset() {
        super.reset();
        distanceFromGPS = 0;
        geoAtomID = -1;
        geoAtomIDExpected = -1;
        closestGeoAtomID = -1;
        matchedRouteID = -1;
        inDigitizedArea = false;
        match = MATCH_FAILED;
        next = null;
        onRoute = false;
        prev = null;
        quality = 0;
    }

    /**
     * Copies every field including match; prev and next are copied by reference, so source and
     * copy share the same Coordinate objects.
     */
    public final void setFrom(EstimatedPosition source) {
        super.setFrom(source);
        prev = source.prev;
        next = source.next;
        geoAtomID = source.geoAtomID;
        geoAtomIDExpected = source.geoAtomIDExpected;
        closestGeoAtomID = source.closestGeoAtomID;
        inDigitizedArea = source.inDigitizedArea;
        onRoute = source.onRoute;
        matchedRouteID = source.matchedRouteID;
        distanceFromGPS = source.distanceFromGPS;
        quality = source.quality;
        match = source.match;
    }

    
    /**
     * Formats the match label, then latitude, longitude, geoatom ID and quality.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        switch (match) {
            case MATCH_CREATED:
                sb.append("CREATED");
                break;
            case MATCH_FAILED:
                sb.append("FAILED");
                break;
            case MATCH_NONDIGITIZEDAREA:
                sb.append("NONDIGITIZEDAREA");
                break;
            case MATCH_NOROUTE:
                sb.append("NOROUTE");
                break;
            case MATCH_TAKELAST:
                sb.append("TAKELAST");
                break;
            case MATCH_ONROUTE:
                sb.append("ONROUTE");
                break;
            case MATCH_OFFROUTE:
                sb.append("OFFROUTE");
                break;
            default:
                sb.append("UNKNOWN");
                break;
        }
        return sb.append(' ').
               append(Double.toString(latitude)).
               append(", ").
               append(Double.toString(longitude)).
               append(" -> ").
               append(" id=").
               append(geoAtomID).
               append(" quality=").
               append(quality).
               toString();
    }

}
