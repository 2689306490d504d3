package com.zentatec.main.core;

import com.zentatec.main.util.MathEx;

/**
 * Point class
 **/
public final class Point {
    /**
     * x coordinate, in screen space
     **/
    public int iX;
    /**
     * y coordinate, in screen space
     **/
    public int iY;

    /**
     * Default constructor
     */
    public Point() {
    }

    /**
     * Constructor
     *
     * @param X
     * @param Y
     */
    public Point(int X, int Y) {
        iX = X;
        iY = Y;
    }

    /**
     * Copy constructor
     *
     * @param p
     */
    public Point(Point p) {
        // A null source leaves the new point at 0,0.
        if (p != null) {
            iX = p.iX;
            iY = p.iY;
        }
    }

    /**
     * Polar coordinates based constructor
     *
     * @param p
     * @param azimuth
     * @param dist
     */
    public Point(Point p, int azimuth, int dist) {
        setPolarPoint(p, azimuth, dist);
    }

    /**
     * Checks if points are the same
     *
     * @param obj
     * @return true if points overlapping
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Point)) {
            return false;
        }
        Point point = (Point) obj;
        return (iX == point.iX && iY == point.iY);
    }

    /**
     * Checks if point is in center
     *
     * @return true if point is on center
     */
    public boolean isNull() {
        // True at the origin, which is also where a default-constructed point or a copy of null
        // starts.
        return (iX == 0 && iY == 0);
    }

    /**
     * Add to the given point the given with and column and return it
     *
     * @param iX
     * @param iY
     * @return
     */
    public final Point Add(int iX, int iY) {
        return new Point(this.iX + iX, this.iY + iY);
    }

    /**
     * Substract from the given point the given with and column and return it
     *
     * @param iX
     * @param iY
     * @return
     */
    public final Point Sub(int iX, int iY) {
        return new Point(this.iX - iX, this.iY - iY);
    }

    /**
     * Substract a point from the current point
     *
     * @param originalProjectedMapPoint
     */
    public final void Sub(Point originalProjectedMapPoint) {
        // Unlike Sub(int, int), this changes this point in place and returns nothing.
        iX -= originalProjectedMapPoint.iX;
        iY -= originalProjectedMapPoint.iY;
    }

    /**
     * Set point position, based on given angle and distance
     *
     * @param center
     * @param azimuth
     * @param dist
     */
    public void setPolarPoint(Point center, int azimuth, int dist) {
        int centerX;
        int centerY;
        // A null center is treated as the origin.
        if (center != null) {
            centerX = center.iX;
            centerY = center.iY;
        } else {
            centerX = 0;
            centerY = 0;
        }
        // Screen y grows downward, so azimuth 0 places the point above the center. For example,
        // center (10,10), azimuth 0 and dist 5 gives (10,5). Growing azimuth turns toward +x.
        iX = centerX + (int) MathEx.round(dist * MathEx.sin(azimuth));
        iY = centerY - (int) MathEx.round(dist * MathEx.cos(azimuth));
    }

    /**
     * Set point position for the given coordinates
     *
     * @param iX
     * @param iY
     */
    public void setXY(int iX, int iY) {
        this.iX = iX;
        this.iY = iY;
    }

    /**
     * Debug output
     *
     * @return output string
     */
    @Override
    public final String toString() {
        return new StringBuffer().append("Point(").append(iX).append(',').append(iY).append(')').toString();
    }
}
