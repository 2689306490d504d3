/*
 * Computes the turn angle and direction at a route position read through a RouteItemIterator, and
 * recycles instances through a static stack. create pops an instance or allocates one; release
 * resets it and pushes it back, growing the array by five when full, so a released instance may be
 * returned by a later create. calculateRouteAngle records the direction across any plural-junction
 * run in iDirectionPJ, then measures the angle to the item directly after the current one, and may
 * extend it into a U-turn over several items. A missing item leaves valid false.
 */
package com.zentatec.main.core.advisor;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.routearray.GeoAtomType;
import com.zentatec.main.core.routearray.RouteItem;
import com.zentatec.main.core.routearray.RouteItemIterator;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.util.SphereGeo;

public class CRouteAngle extends CRouteItemsAngle {
    private static CRouteAngle[] pool = new CRouteAngle[5];
    private static int poolTop = -1;
    private static final int POOL_MIN_SIZE = 5;
    private static final int POOL_GROWTH_SIZE = 5;

    public boolean valid = true;
    /**
     * -1 means not set; resetAngleData restores it.
     */
    int iDirectionPJ = -1;

    private CRouteAngle() {
    }

    public static CRouteAngle create() {
        CRouteAngle angle;
        if (poolTop >= 0) {
            angle = pool[poolTop--];
        } else {
            angle = new CRouteAngle();
        }
        return angle;
    }

    public static CRouteAngle create(RouteItemIterator iterator, int position) {
        CRouteAngle angle = create();
        angle.calculateRouteAngle(iterator, position);
        return angle;
    }

    private static void expandPool() {
        int poolLength = pool.length;
        int newPoolLength = poolLength + POOL_GROWTH_SIZE;
        // Guards against int overflow; if it trips, the array stays full and release stores
        // nothing.
        if (newPoolLength > poolLength) {
            CRouteAngle[] newPool = new CRouteAngle[newPoolLength];
            System.arraycopy(pool, 0, newPool, 0, pool.length);
            pool = newPool;
        }
    }

    public void calculateRouteAngle(RouteItemIterator routeItemIter, int itemPos) {
        RouteItem currentRouteItem = routeItemIter.getRouteItemAtPos(itemPos);
        if (currentRouteItem == null) {
            valid = false;
            return;
        }
        Coordinate[] firstSegment;
        Coordinate[] secondSegment;

        int itemBase = itemPos + 1;
        RouteItem nextRouteItem = routeItemIter.getRouteItemAtPos(itemBase);
        if (nextRouteItem == null) {
            valid = false;
            return;
        }
        RouteItem savedRouteItem = nextRouteItem;
        boolean isPJ = false;

        // Skips every consecutive plural-junction item; running off the end marks the result
        // invalid, but the direct angle below is still computed.
        while (GeoAtomType.isPluralJunction(nextRouteItem.getAttributes())) {
            itemBase += 1;
            nextRouteItem = routeItemIter.getRouteItemAtPos(itemBase);
            isPJ = true;
            if (nextRouteItem == null) {
                valid = false;
                isPJ = true;
                break;
            }
        }

        if (isPJ && (nextRouteItem != null)) {
            // A run that ends at a roundabout fixes the angle at 0, with direction and
            // iDirectionPJ 2, and returns before the direct-angle and U-turn checks.
            if (GeoAtomType.isRoundabout(nextRouteItem.getAttributes())) {
                iValue = 0;
                iDirection = 2;
                iDirectionPJ = 2;
                return;
            } else {
                firstSegment = GetSegmentLC(currentRouteItem);
                secondSegment = GetSegmentLC(nextRouteItem);
                super.CalculateAngle(firstSegment, secondSegment, true, currentRouteItem.getGeoAtom().isDrivingSideRight());
                super.CalculateDirection(CAnalyzer.iAngleLimits);
                Coordinate.releaseCoordinateArray(firstSegment);
                Coordinate.releaseCoordinateArray(secondSegment);
                // A value strictly between the plural-junction straight-ahead limits sets
                // iDirectionPJ to 2, whatever CalculateDirection gave.
                if (iValue > CAnalyzer.iAngleLimits.iAnglePJStraightAheadMin
                        && iValue < CAnalyzer.iAngleLimits.iAnglePJStraightAheadMax) {
                    iDirectionPJ = 2;
                } else {
                    iDirectionPJ = iDirection;
                }
            }
        }

        // angle between the current item and the item directly after it
        firstSegment = GetSegmentLC(currentRouteItem);
        // savedRouteItem is always the item right after the current one, even when a run was
        // skipped; this angle sets iValue.
        secondSegment = GetSegmentLC(savedRouteItem);
        super.CalculateAngle(firstSegment, secondSegment, false, currentRouteItem.getGeoAtom().isDrivingSideRight());
        boolean isOneRouteItemMenuver = true;

        // U-turn detection workaround
        SysLogFile.getInstance().saveLogs("WorkAroundUTurnDetection fix");
        // A value from iAngleHardLeftMax to iAngleSlightLeftMin, inclusive, may begin a U-turn
        // spread over several items: the loop sums the angles of consecutive item pairs, starting
        // at itemBase, until one pair reaches iAngleSlightLeftMin.
        if (iValue <= CAnalyzer.iAngleLimits.iAngleSlightLeftMin && iValue >= CAnalyzer.iAngleLimits.iAngleHardLeftMax) {
            int saveAngleValue = iValue;
            Coordinate[] loopFirstSegment = null;
            int itemLoop = itemBase;
            Coordinate[] loopSecondSegment = null;
            int angleSum = 0;
            do {
                angleSum += iValue;
                RouteItem loopRouteItem = routeItemIter.getRouteItemAtPos(itemLoop);
                itemLoop = itemLoop + 1;
                RouteItem loopNextRouteItem = routeItemIter.getRouteItemAtPos(itemLoop);
                if (loopNextRouteItem == null || loopRouteItem == null) {
                    // back to initial angle building state and the angle is not valid
                    iValue = saveAngleValue;
                    // At the end of the route the first angle is restored and itemBase becomes
                    // Integer.MAX_VALUE after the +1 below; itemLoop can never exceed that, so the
                    // single-item path follows.
                    itemBase = Integer.MAX_VALUE - 1;
                    break;
                }
                if (loopFirstSegment != null) {
                    Coordinate.releaseCoordinateArray(loopFirstSegment);
                    Coordinate.releaseCoordinateArray(loopSecondSegment);
                }
                loopFirstSegment = GetSegmentLC(loopRouteItem);
                loopSecondSegment = GetSegmentLC(loopNextRouteItem);
                super.CalculateAngle(loopFirstSegment, loopSecondSegment, false, currentRouteItem.getGeoAtom().isDrivingSideRight());
            } while (iValue < CAnalyzer.iAngleLimits.iAngleSlightLeftMin);
            itemBase = itemBase + 1;
            // After one loop step, itemLoop equals itemBase here and the single-item path is kept;
            // only two or more steps count as a multi-item run.
            if (itemLoop > itemBase) {
                // The summed angle must be at most 0 when driving on the right and at least 0 when
                // driving on the left.
                if (currentRouteItem.getGeoAtom().isDrivingSideRight()) {
                    isOneRouteItemMenuver = angleSum <= 0 ? true : false;
                } else {
                    isOneRouteItemMenuver = angleSum >= 0 ? true : false;
                }
                if (isOneRouteItemMenuver) {
                    // the turn must start close to the end of the current item and reverse its course
                    isOneRouteItemMenuver = isOneRouteItemMenuver
                            & (SphereGeo.DistanceBetween(firstSegment[firstSegment.length - 1], loopFirstSegment[0]) < 30);
                    // The step above also required the run to start less than 30 from the current
                    // item's end, as measured by SphereGeo.DistanceBetween. The course change from
                    // the current item's last leg to the first leg of the last item examined must
                    // then lie within the turn-around limits; iValue is set to iAngleHardLeftMax
                    // either way and is restored below if that check failed.
                    if (isOneRouteItemMenuver) {
                        int secondAngle = Math.abs(SphereGeo
                                .CalculateCourse(firstSegment[firstSegment.length - 2], firstSegment[firstSegment.length - 1])
                                - SphereGeo.CalculateCourse(loopSecondSegment[0], loopSecondSegment[1]));
                        isOneRouteItemMenuver = isOneRouteItemMenuver
                                & (secondAngle >= CAnalyzer.iAngleLimits.iAngleTurnAroundMin && secondAngle <= CAnalyzer.iAngleLimits.iAngleTurnAroundMax);
                        iUTurn = isOneRouteItemMenuver;
                        iValue = CAnalyzer.iAngleLimits.iAngleHardLeftMax;
                    }
                }

                if (isOneRouteItemMenuver) {
                    // flag all the intermediate route items as part of the U-turn angle
                    for (int i = itemPos + 1; i < itemLoop - 1; i++) {
                        // Items from itemPos + 1 up to itemLoop - 2, that is, up to but not
                        // including the last pair examined, get bit 0x100 added to their
                        // attributes.
                        currentRouteItem = routeItemIter.getRouteItemAtPos(i);
                        currentRouteItem.setAttributes(currentRouteItem.getAttributes() | 0x100);
                    }
                } else {
                    iValue = saveAngleValue;
                }
            } else {
                iValue = saveAngleValue;
                isOneRouteItemMenuver = true;
            }
            if (loopFirstSegment != null) {
                Coordinate.releaseCoordinateArray(loopFirstSegment);
                Coordinate.releaseCoordinateArray(loopSecondSegment);
            }
        }
        // Direction follows the surviving iValue: either the direct angle, or iAngleHardLeftMax
        // for a confirmed multi-item U-turn.
        super.CalculateDirection(CAnalyzer.iAngleLimits);

        // After a plural-junction run iDirectionPJ keeps the direction across the run. Otherwise a
        // one-item manoeuvre sets it to iDirection, and a U-turn over several items leaves it as is.
        if (isOneRouteItemMenuver && !(isPJ && nextRouteItem != null)) {
            // isOneRouteItemMenuver is false only after a multi-item run fails its checks; in that
            // case, or after a plural-junction run that reached an item, iDirectionPJ keeps its
            // earlier value.
            iDirectionPJ = iDirection;
        }
        Coordinate.releaseCoordinateArray(firstSegment);
        Coordinate.releaseCoordinateArray(secondSegment);
    }

    public final void release() {
        resetAngleData();

        poolTop++;
        if (poolTop >= pool.length)
            expandPool();
        if (poolTop < pool.length)
            pool[poolTop] = this;
    }

    /**
     * Restores the defaults of valid and iDirectionPJ, then the inherited angle state.
     */
    public final void resetAngleData() {
        iDirectionPJ = -1;
        valid = true;
        super.reset();
    }

}
