package com.zentatec.main.core.advisor;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.routearray.Crossroad;
import com.zentatec.main.core.routearray.RouteItem;

/**
 * Class for calculating crossroad angle.
 */
public final class CCrossroadAngle extends CAngle {

	
	private static final int POOL_GROWTH_SIZE = 10;
	
	private static final int POOL_MIN_SIZE = 10;
	
	/**
	 * Released objects wait here for reuse; slots 0 to poolTop hold them, and a poolTop of -1
	 * means the pool is empty.
	 */
	private static CCrossroadAngle[] pool = new CCrossroadAngle[POOL_MIN_SIZE];
	
	private static int poolTop = -1;
	
	private CCrossroadAngle() {
		super();
	}

	/**
	 * Creates a new object and returns it only if the pool is empty, otherwise
	 * returns an object from the pool<br>
	 * 
	 * @return object for calculating crossroad angle
	 */
	public synchronized static CCrossroadAngle create() {
		// Hands out the object released last, or a new one when the pool is empty; a pooled object
		// was reset when it was released.
		return poolTop >= 0 ? pool[poolTop--] : new CCrossroadAngle();
	}
	
	/**
	 * Creates a new object and calls
	 * {@link CCrossroadAngle#calculateCrossroadAngle(RouteItem, float, float, Crossroad)}
	 * on the new object in order to calculate his angle value
	 * 
	 * @param routeItem
	 *            route item holding the geo atom coordinates
	 * @param longitudePos
	 *            intersection longitude
	 * @param latitudePos
	 *            intersection latitude
	 * @param aCrossRoad
	 *            intersection cross road
	 */
	public synchronized static CCrossroadAngle create(RouteItem routeItem, float longitudePos, float latitudePos, Crossroad aCrossRoad) {
		CCrossroadAngle ca = create();
		ca.calculateCrossroadAngle(routeItem, longitudePos, latitudePos, aCrossRoad);
		return ca;
	}

	/**
	 * Creates a copy from the given object.
	 * 
	 * @param aCrossroadAngle
	 *            angle object to copy
	 * @return the newly copied object
	 */
	public synchronized static CCrossroadAngle createFrom(CCrossroadAngle aCrossroadAngle) {
		CCrossroadAngle ca = null;
		if (aCrossroadAngle != null) {
			ca = create();
			ca.iValue = aCrossroadAngle.iValue;
			ca.iDirection = aCrossroadAngle.iDirection;
			ca.iUTurn = aCrossroadAngle.iUTurn;
			ca.iLookLikeBifurcation = aCrossroadAngle.iLookLikeBifurcation;
			ca.iIgnore = aCrossroadAngle.iIgnore;
			ca.iGS1 = aCrossroadAngle.iGS1;
			ca.iGS2 = aCrossroadAngle.iGS2;
			ca.iTStreetLeft = aCrossroadAngle.iTStreetLeft;
			ca.iTStreetRight = aCrossroadAngle.iTStreetRight;
			ca.iLookLikeBifurcationInBetween = aCrossroadAngle.iLookLikeBifurcationInBetween;
		}
		return ca;
	}
	
	private static void expandPool() {
		int oldLength = pool.length;
		int newLength = oldLength + POOL_GROWTH_SIZE;
		// Grows only when the sum did not wrap past the int range.
		if (newLength > oldLength) {
			CCrossroadAngle[] new_pool = new CCrossroadAngle[newLength];
			System.arraycopy(pool, 0, new_pool, 0, pool.length);
			pool = new_pool;
		}
	}
	
	/**
	 * Calculates the angle between the route item coordinates and the given
	 * crossroad.
	 * 
	 * @param routeItem
	 *            route item holding the geo atom coordinates
	 * @param longitudePos
	 *            intersection longitude
	 * @param latitudePos
	 *            intersection latitude
	 * @param crossRoad
	 *            intersection cross road
	 */
	public void calculateCrossroadAngle(RouteItem routeItem, float longitudePos, float latitudePos, Crossroad crossRoad) {
		// coordinates 0 from lineA and coordinates 1 from lineb represent the
		// intersection
		Coordinate[] coordinates2 = null;
		Coordinate[] coordinates1 = routeItem.getCoordinates();
		Coordinate[] laneCoordinates = Coordinate.createCoordinateArray(2);
		laneCoordinates[1].Set(crossRoad.getLongitude(), crossRoad.getLatitude());

		// When the route item starts at the intersection, the crossroad line is moved by the step
		// from coordinate 0 to coordinate 1, so it starts at coordinate 1. For example, with
		// coordinate 0 at (10,10), coordinate 1 at (11,10) and the crossroad at (10,12), the line
		// runs from (11,10) to (11,12).
		if (coordinates1[0].longitude == longitudePos && coordinates1[0].latitude == latitudePos && coordinates1.length > 1) {

			// Preparing Coordinates for the current geoatom
			laneCoordinates[0].Set(coordinates1[1]);
			laneCoordinates[1].longitude -= (coordinates1[0].longitude - coordinates1[1].longitude);
			laneCoordinates[1].latitude -= (coordinates1[0].latitude - coordinates1[1].latitude);

			// Taking the other 2 coordinates that will represent the current
			// geoatom and calculate the angle between 2 lines
			coordinates2 = Coordinate.createCoordinateArray(2);
			coordinates2[0].Set(coordinates1[0]);
			coordinates2[1].Set(coordinates1[1]);

		} else {
			laneCoordinates[0].Set(longitudePos, latitudePos);
		}
		if (coordinates2 != null) {
			super.CalculateAngle(coordinates2, laneCoordinates, false, routeItem.getGeoAtom().isDrivingSideRight());
			// Only the arrays created here are released; the route item's own coordinates are left
			// alone.
			Coordinate.releaseCoordinateArray(coordinates2);
		} else {
			super.CalculateAngle(coordinates1, laneCoordinates, false, routeItem.getGeoAtom().isDrivingSideRight());
		}

		// Uses the angle just calculated, so it must come after CalculateAngle.
		super.CalculateDirection(CAnalyzer.iAngleLimits);
		Coordinate.releaseCoordinateArray(laneCoordinates);
	}
	
	/**
	 * After release the object may be handed out again by create, so the caller must not keep
	 * using it.
	 */
	public final void release() {
		resetAngleData();
		synchronized (CCrossroadAngle.class) {
			poolTop += 1;
			if (poolTop >= pool.length) {
				expandPool();
			}
			if (poolTop < pool.length) {
				pool[poolTop] = this;
			}
		}
	}
	
	public final void resetAngleData() {
		super.reset();
	}
}
