package com.zentatec.main.core.mapmatcher;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.routearray.GeoAtom;
import com.zentatec.main.util.SphereGeo;

/**
 * A straight segment on a path between two coordinates of a GeoAtom
 */
public class Segment {
    /**
     * Minimum pool size
     */
    private static final int POOL_MIN_SIZE = 50;

    /**
     * Amount to grow pool when it fills up
     */
    private static final int POOL_GROWTH_SIZE = 50;

    /**
     * Maximum pool size
     */
    private static final int POOL_MAX_SIZE = 1000;

    /**
     * Pool of released segments
     */
    private static Segment[] pool = new Segment[POOL_MIN_SIZE];

    /**
     * Index of the top pooled segment, -1 if the pool is empty
     */
    private static int poolTop = -1;

    /**
     * Pointer to the GeoAtom that this segment is a part of
     */
    public GeoAtom geoAtom;

    /**
     * First coordinate value of this segment
     */
    public Coordinate from;

    /**
     * Second coordinate value of this segment
     */
    public Coordinate to;

    /**
     * Index in the shape points array of the GeoAtom
     */
    public int geoAtomShapePoint;

    /**
     * True if this segment is against the driving direction of the route.
     */
    public boolean directionChanged;

    public double distanceToReference;

    /**
     * Constructs a new segment. This constructor is private to force us to use the pool.
     */
    private Segment() {
    }

    /**
     * Takes a segment from the pool, or creates a new one if the pool is empty.
     *
     * @return Segment
     */
    public static Segment create() {
        // The pool is a stack, and poolTop -1 means it is empty.
        return poolTop >= 0 ? pool[poolTop--] : new Segment();
    }

    /**
     * Create a segment between two coordinates
     *
     * @param coordinate1
     * @param coordinate2
     * @return Segment
     */
    public static Segment create(Coordinate coordinate1, Coordinate coordinate2) {
        Segment segment = create();
        segment.from = coordinate1;
        segment.to = coordinate2;
        return segment;
    }

    /**
     * Create a segment from a shape point of a GeoAtom
     *
     * @param atom
     * @param shapePoint
     * @return Segment
     */
    public static Segment create(GeoAtom atom, int shapePoint) {
        Segment segment = create();
        segment.geoAtom = atom;
        // shapePoint must be below the last index, since shapePoint + 1 is read.
        segment.from = segment.geoAtom.getShapePoints()[shapePoint];
        segment.to = segment.geoAtom.getShapePoints()[shapePoint + 1];
        segment.geoAtomShapePoint = shapePoint;
        return segment;
    }

    /**
     * Create a segment from the given shape points of a GeoAtom
     *
     * @param atom
     * @param shapePoints
     * @param shapePoint
     * @return Segment
     */
    public static Segment create(GeoAtom atom, Coordinate[] shapePoints, int shapePoint) {
        Segment segment = create();
        segment.geoAtom = atom;
        segment.from = shapePoints[shapePoint];
        segment.to = shapePoints[shapePoint + 1];
        segment.geoAtomShapePoint = shapePoint;
        return segment;
    }

    /**
     * Expand the pool
     */
    private static void expandPool() {
        int newSize = pool.length + POOL_GROWTH_SIZE;
        if (newSize <= POOL_MAX_SIZE) { //  capped at maximum size
            Segment[] bigPool = new Segment[newSize];
            System.arraycopy(pool, 0, bigPool, 0, pool.length);
            pool = bigPool;
        }
    }

    /**
     * Calculate the distance of a given point to the segment, using perpendicular projection.
     * If the perpendicular projection is outside the segment, the distance to the closest
     * endpoint is calculated instead.
     * <p/>
     * You can construct a segment and use this, if you want to find the distance to a line,
     * that is implicitly given by any two points.
     *
     * @param coord point to find distance to
     * @return distance
     */
    public double distanceTo(Coordinate coord) {
        // Projects in plain degree space (longitude as x, latitude as y) and measures the final
        // distance on the sphere.
        double wbx = to.longitude - from.longitude;
        double wby = to.latitude - from.latitude;
        double bpx = coord.longitude - from.longitude;
        double bpy = coord.latitude - from.latitude;
        double div = wbx * wbx + wby * wby;

        double px, py;
        if (div == 0) {
            // Division by 0, that is calculation the distance to a 0 length line, so we just set
            // the position to the from point.
            py = from.latitude;
            px = from.longitude;
        } else {
            // Perpendicular projection for (bpx, bpy)
            // r = (bp . wb) / |wb|^2
            double r = (bpx * wbx + bpy * wby) / div;
            // r is clamped to 0..1. For example 0.5 is the midpoint, and a negative r snaps to
            // from.
            if (r < 0) {
                // Perpendicular projection is outside of line, so we set the position to
                // the 'from' point, since that's closer.
                r = 0.0;
            } else if (r > 1) {
                // Projection is outside of line, on the 'to' side. Set position to 'to' point.
                r = 1.0;
            }
            py = from.latitude + r * wby;
            px = from.longitude + r * wbx;
        }
        // (px, py) now holds the coordinate of the perpendicular projection, or the from/to
        // coordinate if the projection is outside the line.
        return SphereGeo.DistanceBetween(py, px, coord.latitude, coord.longitude);
    }

    /**
     * Estimate the course from the segment's coords.
     *
     * @return int
     */
    int getCourse() {
        return SphereGeo.CalculateCourse(from, to);
    }

    /**
     * Finds the driving direction of the given segment
     *
     * @param isHighSpeed
     * @return int
     */
    int getCourse(boolean isHighSpeed) {
        int course = SphereGeo.CalculateCourse(from, to);
        // A north-south segment gives 360 or 180. Westward segments fall into 180 and above,
        // eastward ones into 180 and below.
        if (to.longitude == from.longitude) {
            if (to.latitude > from.latitude) {
                course = 360;
            } else {
                course = 180;
            }
        } else {
            if (to.longitude < from.longitude) {
                if (course < 180) {
                    course += 180;
                }

                // Unless isHighSpeed is set, a reversed segment flips to the other half, e.g. 250
                // becomes 70.
                if (!isHighSpeed && directionChanged) {
                    if (course > 180) {
                        course -= 180;
                    }
                }
            } else {
                if (course > 180) {
                    course -= 180;
                }

                if (!isHighSpeed && directionChanged) {
                    if (course < 180) {
                        course += 180;
                    }
                }
            }
        }
        return course;
    }

    /**
     * Calculate closest point on this segment to <code>coord</code> and store the
     * result in <code>closest</code>.
     *
     * @param coord
     * @param closest
     */
    final void setClosestPointTo(Coordinate coord, Coordinate closest) {
        double wbx = to.longitude - from.longitude;
        double wby = to.latitude - from.latitude;
        double bpx = coord.longitude - from.longitude;
        double bpy = coord.latitude - from.latitude;
        double div = wbx * wbx + wby * wby;

        if (div == 0) {
            // Division by 0, that is setting the closest point to a 0 length line, so we just set
            // the position to the from point.
            closest.latitude = from.latitude;
            closest.longitude = from.longitude;
        } else {
            // Perpendicular projection for (bpx, bpy)
            // r = (bp . wb) / |wb|^2
            double r = (bpx * wbx + bpy * wby) / div;
            if (r < 0) {
                // Perpendicular projection is outside of line, so we set the position to
                // the 'from' point, since that's closer.
                r = 0.0;
            } else if (r > 1) {
                // Projection is outside of line, on the 'to' side. Set position to 'to' point.
                r = 1.0;
            }
            // Same projection as distanceTo, stored with float precision.
            closest.latitude = (float) (from.latitude + r * wby);
            closest.longitude = (float) (from.longitude + r * wbx);
        }
    }

    /**
     * Reverses the from and to coordinates of this segment
     */
    void swapDirection() {
        Coordinate temp = from;
        from = to;
        to = temp;
        // Toggling makes two swaps restore the original state.
        directionChanged = !directionChanged;
    }

    /**
     * Releases back into the pool, growing the pool when it is full, up to POOL_MAX_SIZE; past
     * that the segment is not kept.
     */
    public final void release() {
        // Cleared first so pooled segments hold no atom or coordinate references.
        reset();
        poolTop++;
        if (poolTop >= pool.length) {
            expandPool();
        }
        // Stores only when a slot exists.
        if (poolTop < pool.length) {
            pool[poolTop] = this;
        } else {
            poolTop--;
        }
    }

    /**
     * Reset all values
     */
    public final void reset() {
        geoAtom = null;
        from = null;
        to = null;
        geoAtomShapePoint = 0;
        directionChanged = false;
        distanceToReference = 0;
    }

    /**
     * Builds a string representation of this object using the following format: <tt> Segment
     * (from -> to) </tt>.
     */
    @Override
    public final String toString() {
        return "Segment(" + from + " -> " + to + ")";
    }
}
