/*
 * Computes the signed turn angle between an incoming and an outgoing road polyline and classifies
 * it. CalculateAngle picks the segment of each polyline that meets the other, builds two vectors
 * through the shared point and stores the angle in iValue; when at a node it also decides iUTurn.
 * CalculateDirection must run afterwards, because it maps iValue and iUTurn to a direction code
 * and the candidate flags using TAngleLimits. reset returns the object to the invalid state so it
 * can be reused.
 */
package com.zentatec.main.core.advisor;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.util.SphereGeo;

public class CAngle {

    // Marker for an angle not yet calculated
    final static int EInvalidAngle = 1000;

    /**
     * Inclusive window, in the units of SphereGeo.CalculateCourse, for the course change that
     * confirms a U-turn candidate.
     */
    private static final int EUTurnMin = 160;

    private static final int EUTurnMax = 200;

    // Angle between both roads
    public int iValue;

    // Direction
    int iDirection;

    // Is this likely to be part of a bifurcation
    boolean iLookLikeBifurcation;

    // Is this an angle which should be ignored
    boolean iIgnore;

    // Candidate for z-manoeuvre
    boolean iGS1;

    // Candidate for z-manoeuvre
    boolean iGS2;

    // Candidate for t-junction
    boolean iTStreetLeft;

    // Candidate for t-junction
    boolean iTStreetRight;

    // Candidate for u-turn
    boolean iUTurn;

    boolean forceAdvice;

    // Is the angle within the in-between bifurcation range
    boolean iLookLikeBifurcationInBetween;

    // Are we on a roundabout
    boolean m_bIsRoundAbout = false;

    /**
     * EInvalidAngle and direction -1 together mean that nothing has been computed yet.
     */
    CAngle() {
        iValue = EInvalidAngle;
        iDirection = -1;
    }

    /**
     * Both polylines need at least two points; otherwise the method returns and leaves iValue and
     * iUTurn as they were. Matching of endpoints is only tried when aAtNodeHint is false.
     */
    public final void CalculateAngle(Coordinate[] aCoordinatesIn, Coordinate[] aCoordinatesOut, boolean aAtNodeHint, boolean turnL) {
        int cnt1 = aCoordinatesIn.length;
        int cnt2 = aCoordinatesOut.length;

        if ((cnt1 < 2) || (cnt2 < 2)) {
            return;
        }

        double inlon0;
        double inlat0;
        double inlon1;
        double inlat1;
        double outlon0;
        double outlat0;
        double outlon1;
        double outlat1;

        // From here on, cnt1 and cnt2 are the last indices.
        cnt1--;
        cnt2--;
        int choiceIn = 0;
        int choiceOut = 1;
        // The defaults, which always apply at a node, take the last segment of the incoming line
        // and the first segment of the outgoing line.
        boolean useEndpoints = !aAtNodeHint;

        // The first exact coordinate match among the four end pairs decides the direction in which
        // each line is read. For example, if the incoming start equals the outgoing end, both are
        // read backwards: [1] to [0] in, and last to last-1 out. If no pair matches, the defaults
        // stay.
        if (useEndpoints && aCoordinatesIn[cnt1].longitude == aCoordinatesOut[0].longitude
                && aCoordinatesIn[cnt1].latitude == aCoordinatesOut[0].latitude) {
            choiceIn = 0;
            choiceOut = 1;
        } else if (useEndpoints && aCoordinatesIn[0].longitude == aCoordinatesOut[cnt2].longitude
                && aCoordinatesIn[0].latitude == aCoordinatesOut[cnt2].latitude) {
            choiceIn = 1;
            choiceOut = 0;
        } else if (useEndpoints && aCoordinatesIn[0].longitude == aCoordinatesOut[0].longitude
                && aCoordinatesIn[0].latitude == aCoordinatesOut[0].latitude) {
            choiceIn = 1;
            choiceOut = 1;
        } else if (useEndpoints && aCoordinatesIn[cnt1].longitude == aCoordinatesOut[cnt2].longitude
                && aCoordinatesIn[cnt1].latitude == aCoordinatesOut[cnt2].latitude) {
            choiceIn = 0;
            choiceOut = 0;
        }

        // The incoming vector always runs toward the shared end, from (inlon0,inlat0) to
        // (inlon1,inlat1).
        if (choiceIn == 0) {
            inlon0 = aCoordinatesIn[cnt1 - 1].longitude;
            inlat0 = aCoordinatesIn[cnt1 - 1].latitude;
            inlon1 = aCoordinatesIn[cnt1].longitude;
            inlat1 = aCoordinatesIn[cnt1].latitude;
        } else {
            inlon0 = aCoordinatesIn[1].longitude;
            inlat0 = aCoordinatesIn[1].latitude;
            inlon1 = aCoordinatesIn[0].longitude;
            inlat1 = aCoordinatesIn[0].latitude;
        }

        // The outgoing vector always starts at (outlon0,outlat0), the end near the junction, and
        // runs away from it.
        if (choiceOut == 0) {
            outlon0 = aCoordinatesOut[cnt2].longitude;
            outlat0 = aCoordinatesOut[cnt2].latitude;
            outlon1 = aCoordinatesOut[cnt2 - 1].longitude;
            outlat1 = aCoordinatesOut[cnt2 - 1].latitude;
        } else {
            outlon0 = aCoordinatesOut[0].longitude;
            outlat0 = aCoordinatesOut[0].latitude;
            outlon1 = aCoordinatesOut[1].longitude;
            outlat1 = aCoordinatesOut[1].latitude;
        }

        // dist0 is the gap between the two near ends; dist1 is the distance between the two far
        // points.
        double dist0 = SphereGeo.DistanceBetween(inlon1, inlat1, outlon0, outlat0);
        double dist1 = SphereGeo.DistanceBetween(inlon0, inlat0, outlon1, outlat1);

        // Helper point: the outgoing segment shifted so that it starts at the incoming end. For
        // example, with incoming end (0,0), outgoing start (1,0) and outgoing far point (1,1), the
        // helper is (0,1).
        double lon01 = outlon1 - (outlon0 - inlon1);
        double lat01 = outlat1 - (outlat0 - inlat1);

        // special treatment for RA -- adjust the helper point
        if (m_bIsRoundAbout && aAtNodeHint && dist0 > dist1) {
            // Point reflection of the helper through the incoming start, i.e. 2*in0 - helper. For
            // example, helper lat 1 with inlat0 -1 becomes -3.
            lat01 = lat01 + (inlat0 - lat01) * 2.0;
            lon01 = lon01 + (inlon0 - lon01) * 2.0;
        }

        // With a large junction gap the real outgoing point is used, unless the roundabout
        // adjustment applied; otherwise the shifted helper point is used.
        if (dist0 > dist1 && !(m_bIsRoundAbout && aAtNodeHint)) {
            iValue = SphereGeo.AngleBetweenVectors(inlon0, inlat0, inlon1,
                    inlat1, inlon1, inlat1, outlon1, outlat1);
        } else {
            iValue = SphereGeo.AngleBetweenVectors(inlon0, inlat0, inlon1,
                    inlat1, inlon1, inlat1, lon01, lat01);
        }

        // The U-turn test always uses the raw array ends, whatever choiceIn and choiceOut were. It
        // measures the bend from the last incoming segment to the gap leading to the first
        // outgoing point.
        if (aAtNodeHint) {
            Coordinate inVectorStart = aCoordinatesIn[aCoordinatesIn.length - 2];
            Coordinate inVectorEnd = aCoordinatesIn[aCoordinatesIn.length - 1];
            Coordinate outVectorStart = aCoordinatesIn[aCoordinatesIn.length - 1];
            Coordinate outVectorEnd = aCoordinatesOut[0];

            int angle = SphereGeo.AngleBetweenVectors(inVectorStart.longitude,
                    inVectorStart.latitude, inVectorEnd.longitude, inVectorEnd.latitude,
                    outVectorStart.longitude, outVectorStart.latitude, outVectorEnd.longitude,
                    outVectorEnd.latitude);

            int distance = (int) SphereGeo.DistanceBetween(
                    aCoordinatesIn[aCoordinatesIn.length - 1],
                    aCoordinatesOut[0]);

            // A candidate needs a gap under 30, as returned by DistanceBetween, that bends toward
            // the turning side: a negative angle for turnL, a positive one otherwise.
            boolean uTurnCandidate = ((distance < 30) && (turnL ? angle < 0 : angle > 0));
            if (uTurnCandidate) {
                Coordinate inCourseFrom = aCoordinatesIn[aCoordinatesIn.length - 2];
                Coordinate inCourseTo = aCoordinatesIn[aCoordinatesIn.length - 1];
                Coordinate outCourseFrom = aCoordinatesOut[0];
                Coordinate outCourseTo = aCoordinatesOut[1];

                // Plain difference with no wrap-around. Courses of 10 and 190 give 180, which lies
                // within 160..200, so this is a U-turn; courses of 5 and 355 give 350, which is
                // not.
                int courseChange = Math.abs(SphereGeo.CalculateCourse(inCourseFrom, inCourseTo)
                        - SphereGeo.CalculateCourse(outCourseFrom, outCourseTo));

                uTurnCandidate = courseChange <= EUTurnMax && courseChange >= EUTurnMin;
            }

            // iUTurn is only updated at a node; otherwise the earlier value remains.
            iUTurn = uTurnCandidate;
        }
    }

    /**
     * Positive values are right turns and negative values are left turns; the left limits use Max
     * as the more negative bound. Ranges are tested in order and the first match wins. If none
     * matches, iDirection keeps its old value, which is -1 after reset. Hard right and positive
     * turnaround give 6, hard left and negative turnaround give 4, and 7 replaces either when
     * iUTurn is set.
     */
    final void CalculateDirection(TAngleLimits aLimits) {
        // Translate the type into the default direction depending on angle type
        if ((iValue >= aLimits.iAngleStraightAheadMin)
                && (iValue <= 0)) {
            iDirection = 2;
        } else if ((iValue <= aLimits.iAngleStraightAheadMax)
                && (iValue >= 0)) {
            iDirection = 2;
        } else if ((iValue >= aLimits.iAngleSlightRightMin)
                && (iValue <= aLimits.iAngleSlightRightMax)) {
            iDirection = 5;
        } else if ((iValue >= aLimits.iAngleRightMin)
                && (iValue <= aLimits.iAngleRightMax)) {
            iDirection = 1;
        } else if ((iValue >= aLimits.iAngleHardRightMin)
                && (iValue <= aLimits.iAngleHardRightMax)) {
            iDirection = iUTurn ? 7 : 6;
        } else if ((iValue >= aLimits.iAngleHardLeftMax)
                && (iValue <= aLimits.iAngleHardLeftMin)) {
            iDirection = iUTurn ? 7 : 4;
        } else if ((iValue >= aLimits.iAngleLeftMax)
                && (iValue <= aLimits.iAngleLeftMin)) {
            iDirection = 0;
        } else if ((iValue >= aLimits.iAngleSlightLeftMax)
                && (iValue <= aLimits.iAngleSlightLeftMin)) {
            iDirection = 3;
        } else if ((iValue >= aLimits.iAngleTurnAroundMax)
                && (iValue <= 180)) {
            iDirection = iUTurn ? 7 : 6;
        } else if ((iValue >= -180)
                && (iValue <= aLimits.iAngleTurnAroundMin)) {
            iDirection = iUTurn ? 7 : 4;
        }

        // Half-open range: From is included and To is not.
        iLookLikeBifurcation = (iValue >= aLimits.iLookLikeBifurcationAngleFrom) && (iValue < aLimits.iLookLikeBifurcationAngleTo);

        // Small deviations in either direction, below the threshold in absolute value, mark the
        // angle as one to ignore.
        iIgnore = Math.abs(iValue) < aLimits.iAngleNotIgnoreMinMax;
        iGS1 = iValue > aLimits.iAngleGS1Min && iValue < aLimits.iAngleGS1Max;
        iGS2 = iValue > aLimits.iAngleGS2Min && iValue < aLimits.iAngleGS2Max;
        // True within half the T-street range of ±90, with integer division. For example,
        // iRangeTStreet 40 gives a right candidate for 71..109 and a left candidate for -109..-71.
        iTStreetRight = Math.abs(iValue - 90) < (aLimits.iRangeTStreet / 2);
        iTStreetLeft = Math.abs(iValue + 90) < (aLimits.iRangeTStreet / 2);
        iLookLikeBifurcationInBetween = (Math.abs(iValue) < aLimits.iLookLikeBifurcationAngleInBetween);
    }

    /**
     * True when this angle is nearer to straight ahead (0) than rhs; for example, -10 against 20
     * gives true.
     */
    final boolean CloserToSAD(CAngle rhs) {
        return Math.abs(iValue) < Math.abs(rhs.iValue);
    }

    /**
     * Signed comparison, which orders angles from leftmost (most negative) to rightmost.
     */
    final boolean opLT(CAngle rhs) {
        return (iValue < rhs.iValue);
    }

    /**
     * m_bIsRoundAbout and forceAdvice are left unchanged.
     */
    public void reset() {
        iValue = EInvalidAngle;
        iDirection = -1;
        iUTurn = false;
        iLookLikeBifurcation = false;
        iIgnore = false;
        iGS1 = false;
        iGS2 = false;
        iTStreetLeft = false;
        iTStreetRight = false;
        iLookLikeBifurcationInBetween = false;
    }
}
