package com.zentatec.main.core;

/**
 * Class containing a route point list stored entirely inside of this object as arrays.
 **/

public class RouteForTile {

    /**
     * The number of paths this object stores
     **/
    private int pathCount;
    /**
     * Array containing the number of points for each path
     **/
    private int[] pathLength;
    /**
     * Array containing the x and y for the route, arranged as
     * {x1, y1, x2, y2, ..., xn, yn}.
     */
    private float[] points;

    public int getPathCount() {
        return pathCount;
    }

    public int[] getPathLength() {
        return pathLength;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public float[] getPoints() {
        return points;
    }

    public void setPathCount(int pathCount) {
        this.pathCount = pathCount;
    }

    public void setPathLength(int[] pathLength) {
        this.pathLength = pathLength;
    }

    /**
     * Points hold x,y pairs, so the array needs twice the sum of pathLength entries. For example,
     * paths of 3 and 2 points need 10 floats.
     */
    public void setPoints(float[] points) {
        this.points = points;
    }
}
