package com.zentatec.main.core;

import com.zentatec.main.util.SphereGeo;

/**
 * Bounding box
 *
 */
public final class BoundingBox {

    /**
     * Define the West part of the bounding box.
     *
     * Unit : degrees.
     */
    public float left;

    /**
     * Define the East part of the bounding box.
     *
     * Unit : degrees.
     */
    public float right;

    /**
     * Define the North part of the bounding box.
     *
     * Unit : degrees.
     */
    public float top;

    /**
     * Define the South part of the bounding box.
     *
     * Unit : degrees.
     */
    public float bottom;

    /**
     * Constructs bounding box.
     */
    public BoundingBox() {

    }

    /**
     * Create Bounding Box.
     *
     * @param left minimal longitude
     * @param top  maximum latitude
     * @param right maximum longitude
     * @param bottom minimal latitude
     */
    public BoundingBox(double left, double top, double right, double bottom) {
        // Corners may be passed in any order. SetRect sorts them so that left <= right and bottom
        // <= top.
        this.SetRect(left, top, right, bottom);
    }

    /**
     * Create Bounding Box as a region around a center point.
     *
     * @param geoPoint the center of region.
     * @param sideLength side length of the region.
     */
    public BoundingBox(Coordinate geoPoint, double sideLength) {
        setRegion(geoPoint, sideLength);
    }

    /**
     * Create Bounding Box from two corner positions.
     *
     * @param position1 coordinate of position1
     * @param position2 coordinate of position2
     */
    public BoundingBox(Coordinate position1, Coordinate position2) {
        SetRect(position1, position2);
    }

    /**
     * Get a bounding box for a tile
     * @param x tile's name on X axis
     * @param y tile's name on Y axis
     * @param zoom tile's zoom level
     * @return bounding box
     */
    public static BoundingBox tile2boundingBox(final int x, final int y, final int zoom) {
        final BoundingBox boundingBox = new BoundingBox();
        // Tile y grows southward, so row y gives the north edge and row y + 1 gives the south
        // edge.
        boundingBox.top = tile2lat(y, zoom);
        boundingBox.bottom = tile2lat(y + 1, zoom);
        boundingBox.left = tile2lon(x, zoom);
        boundingBox.right = tile2lon(x + 1, zoom);
        return boundingBox;
    }

    /**
     * Get latitude from y tile coordinate and zoom level
     * @param y y coordinate
     * @param z zoom level
     * @return latitude
     */
    static float tile2lat(int y, int z) {
        // Inverse Web Mercator. For z = 1 and y = 1, n = 0, giving 0 degrees. For z = 0 and y = 0,
        // it gives about 85.05 degrees.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return (float) Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /**
     * Get longitude from x tile coordinate and zoom level
     * @param x x coordinate
     * @param z zoom level
     * @return longitude
     */
    static float tile2lon(int x, int z) {
        // For z = 1: x = 0 gives -180, x = 1 gives 0, and x = 2 gives 180.
        return (float) (x / Math.pow(2.0, z) * 360.0 - 180);
    }

    /**
     * Create Bounding Box.
     * @param left minimal longitude
     * @param top maximum latitude
     * @param right maximum longitude
     * @param bottom minimal latitude
     */
    public void SetRect(double left, double top, double right, double bottom) {
        // Sorting keeps the invariants left <= right and bottom <= top, which contains,
        // intersectsWith and the size getters rely on.
        if (left < right) {
            this.left = (float) left;
            this.right = (float) right;
        } else {
            this.left = (float) right;
            this.right = (float) left;
        }

        if (top > bottom) {
            this.top = (float) top;
            this.bottom = (float) bottom;
        } else {
            this.top = (float) bottom;
            this.bottom = (float) top;
        }
    }

    /**
     * Create Bounding Box.
     * @param position1 coordinate of position1
     * @param position2 coordinate of position2
     */
    public void SetRect(Coordinate position1, Coordinate position2) {
        SetRect(position1.longitude, position1.latitude, position2.longitude, position2.latitude);
    }

    /**
     * Add a coordinate to this bounding box.
     *
     * @param c The coordinate to add.
     */
    public void add(Coordinate c) {
        // Only grows the box. A box fresh from the default constructor or reset starts at (0, 0),
        // so the origin stays inside.
        left = Math.min(left, c.longitude);
        right = Math.max(right, c.longitude);
        bottom = Math.min(bottom, c.latitude);
        top = Math.max(top, c.latitude);
    }

    /**
     * Check whether point is in range of bounding box.
     * @param x is longitude point.
     * @param y is latitude point.
     * @return true if point is in range of bounding box.
     */
    public boolean contains(double x, double y) {
        // Edges are inclusive, and values are compared as given, with no wrap at plus or minus 180
        // degrees.
        return x >= left && x <= right && y >= bottom && y <= top;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof BoundingBox) {
            BoundingBox oth = (BoundingBox) obj;
            // Exact float comparison of all four edges.
            return ((this.left == oth.left) && (this.top == oth.top) && (this.right == oth.right) && (this.bottom == oth.bottom));
        }
        return false;
    }

    /**
     * returns center of bounding box.
     * @return coordinate of center.
     */
    public Coordinate getCenter() {
        // Plain average of the edges, stored in float precision.
        return new Coordinate((left + right) / 2.0f, (bottom + top) / 2.0f);
    }

    /**
     * Creates clone of bounding box.
     * @return new bounding box.
     */
    public BoundingBox getClone() {
        // Widening the floats to double and back keeps the values exact, and the edges are already
        // ordered.
        return new BoundingBox(this.left, this.top, this.right, this.bottom);
    }

    /**
     * returns height of current bounding box.
     * @return height in real unit.
     */
    public double getHeight() {
        return top - bottom;
    }

    /**
     * returns width of bounding box.
     * @return width in real unit.
     */
    public double getWidth() {
        return right - left;
    }

    /**
     * is intersect current bounding box with another box given by its edges.
     * @param otherRight is east edge of the other box.
     * @param otherLeft is west edge of the other box.
     * @param otherTop is north edge of the other box.
     * @param otherBottom is south edge of the other box.
     * @return true if current bounding box is intersect with the other box.
     */
    public boolean intersectsWith(double otherRight, double otherLeft, double otherTop, double otherBottom) {
        // Note the argument order: right, left, top, bottom. Boxes that only touch at an edge
        // count as intersecting.
        return left <= otherRight &&
                otherLeft <= right &&
                bottom <= otherTop &&
                otherBottom <= top;
    }

    /**
     * is intersect current bounding box with other bounding box.
     * @param other is other bounding box.
     * @return true if current bounding box is intersect with other bounding box.
     */
    public boolean intersectsWith(BoundingBox other) {
        return this.left <= other.right &&
                other.left <= this.right &&
                this.bottom <= other.top &&
                other.bottom <= this.top;
    }

    /**
     * Clear the rectangle’s coordinates.
     */
    public void reset() {
        left = 0;
        top = 0;
        bottom = 0;
        right = 0;
    }

    /**
     * Sets a region of current bounding box.
     * @param geoPoint the center of region.
     * @param sideLength side length of the region.
     */
    public void setRegion(Coordinate geoPoint, double sideLength) {

        // Half the side is offset each way from the center, and SetRect orders the four results.
        double halfSide = sideLength / 2;

        double east = SphereGeo.SphereOffsetX(geoPoint, halfSide, halfSide);
        double north = SphereGeo.SphereOffsetY(geoPoint, halfSide, halfSide);
        double west = SphereGeo.SphereOffsetX(geoPoint, -halfSide, -halfSide);
        double south = SphereGeo.SphereOffsetY(geoPoint, -halfSide, -halfSide);

        SetRect(west, south, east, north);
    }

    @Override
    public String toString() {
        // Prints in the order left, bottom, right, top.
        return new StringBuffer()
                .append("BBox(").append(left).append(',').append(bottom).append(',').append(right).append(',').append(top).append(')')
                .toString();
    }
}
