package com.zentatec.main.ui.advicedrawer;

import com.zentatec.main.core.Point;

/**
 * Polygon stored as separate x and y coordinate arrays, so it can be handed
 * directly to the fillPolygon operation.
 */
public class TPolygon {

	// for roadArc calculations
	public double roadArcOriginX;
	public double roadArcOriginY;
	public double roadArcRadius;
	public int roadArcStartAngle;

	public int[] iPointsX;
	public int[] iPointsY;

	/**
	 * Counts only points added by AppendXY; setPoint and setXY leave it unchanged.
	 */
	public int iNumberOfEntries;

	public TPolygon(int size) {
		iPointsX = new int[size];
		iPointsY = new int[size];
	}

	/**
	 * Writes at the current count, then advances it. Appending past the constructor's size throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void AppendXY(int xx, int yy) {
		iPointsX[iNumberOfEntries] = xx;
		iPointsY[iNumberOfEntries++] = yy;
	}

	/**
	 * Set specific point in array
	 *
	 * @param idx point index
	 * @param p   point to store
	 */
	public void setPoint(int idx, Point p) {
		iPointsX[idx] = p.iX;
		iPointsY[idx] = p.iY;
	}

	/**
	 * Set specific point in array
	 *
	 * @param idx point index
	 * @param x   x coordinate
	 * @param y   y coordinate
	 */
	public void setXY(int idx, int x, int y) {
		iPointsX[idx] = x;
		iPointsY[idx] = y;
	}
}
