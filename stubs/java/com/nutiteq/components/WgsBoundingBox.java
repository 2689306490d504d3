package com.nutiteq.components;

/**
 * Stand-in for the map library's WGS84 bounding box (outside code that can't be had here): its
 * south-west and north-east corners.
 */
public class WgsBoundingBox {

    private final WgsPoint min;

    private final WgsPoint max;

    public WgsBoundingBox(WgsPoint min, WgsPoint max) {
        this.min = min;
        this.max = max;
    }

    public WgsPoint getWgsMin() {
        return min;
    }

    public WgsPoint getWgsMax() {
        return max;
    }
}
