package com.zentatec.main.ui.advicedrawer;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.zentatec.main.core.Point;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.util.MathEx;

/**
 * This class process view model to form schematic view
 */
public class SchematicViewProcessor {

    /**
     * Left hand drive angle
     */
    protected final int leftHandDriveAngle = 180;

    /**
     * Right hand drive angle
     */
    protected final int rightHandDriveAngle = 180 - 360;

    /**
     * Left hand drive extra angle
     */
    protected final int leftHandDriveExtraAngle = 361;

    /**
     * Highway bifurcation angle
     */
    protected final int highwayBifurcationAngle = 30;

    /**
     * Bifurcation angle
     */
    protected final int bifurcationAngle = 30;

    /**
     * Highway exit angle
     */
    protected final int highwayExitAngle = 45;

    /**
     * Highway exit allowed angle
     */
    protected final int highwayExitAllowedAngle = 0;

    /**
     * E Default angle turn around min
     */
    protected final int eDefaultAngleTurnAroundMin = -170;

    /**
     * E Default angle turn around max
     */
    protected final int eDefaultAngleTurnAroundMax = 170;

    /**
     * Bounding box reduction percent
     */
    protected final int boundingBoxReductionPercent = 10;				 // percentage reduction of real bounding box size to get drawn bounding box size

    /**
     * Road width percent
     */
    protected final int roadWidthPercent = 23;							// size of road in percent of the inscribed circle radius
    /**
     * Road border width percent
     */
    protected final int roadBorderWidthPercent = roadWidthPercent / 5;


    /**
     * Roundabout percent
     */
    protected final int roundaboutPercent = 56;

    /**
     * Outline color
     */
    protected final int outlineColor = 0xffeeeeee;					 // road outline color

    /**
     * Route road color
     */
    protected final int routeRoadColor = 0xffff9900; 					 // color of route road

    /**
     * Allowed road color
     */
    protected final int allowedRoadColor = 0xffaab3b3;
    // color of allowed road
    /**
     * Forbidden road color
     */
    protected final int forbiddenRoadColor = 0xffff0000;
    // color of forbidden road

    /**
     * Max num points
     */
    protected final int maxNumPoints = 4;

    /**
     * View of schematic view image
     */
    protected SchematicViewModel view;

    /**
     * Allowed poly array
     */
    protected TPolygon[] allowedPolyArray;
    /**
     * Allowed poly array count
     */
    protected int allowedPolyArrayCount;
    /**
     * Forbidden poly array
     */
    protected TPolygon[] forbiddenPolyArray;
    /**
     * Forbidden poly array count
     */
    protected int forbiddenPolyArrayCount;
    // roads split by junction arms
    /**
     * In road
     */
    protected TPolygon inRoadPoly;                    // poly description of arriving traffic
    /**
     * In road roundabout
     */
    protected TPolygon inRoadRoundaboutPoly;             // poly description of arriving traffic at roundabout
    /**
     * In road background
     */
    protected TPolygon inRoadPolyBackground;         // poly description of arriving traffic background
    /**
     * Out road poly
     */
    protected TPolygon outRoadPoly;                   // poly description of departing traffic
    /**
     * Out road roundabout poly
     */
    protected TPolygon outRoadRoundaboutPoly;            // poly description of departing traffic at roundabout
    /**
     * Out road poly background
     */
    protected TPolygon outRoadPolyBackground;         // poly description of departing traffic background

    //	additional streets
    /**
     * In edge
     */
    protected TPolygon inEdge1;                       // left arriving street on highway in LHD
    /**
     * In edge 2
     */
    protected TPolygon inEdge2;                       // right arriving street on highway in LHD
    /**
     * Out edge
     */
    protected TPolygon outEdge1;                      // left departing street on highway in LHD
    /**
     * Out edge 2
     */
    protected TPolygon outEdge2;                      // right departing street on highway in LHD
    /**
     * In edge roundabout 1
     */
    protected TPolygon inEdgeRoundabout1;           // left arriving street on roundabout at highway in LHD
    /**
     * In edge roundabout 2
     */
    protected TPolygon inEdgeRoundabout2;           // right arriving street on highway in LHD
    /**
     * Out edge roundabout  1
     */
    protected TPolygon outEdgeRoundabout1;          // left departing street on roundabout at highway in LHD
    /**
     * Out edge roundabout 2
     */
    protected TPolygon outEdgeRoundabout2;          // right departing street on roundabout at highway in LHD

    //	position relevant members
    /**
     * Center point coordinate on X axis
     */
    protected int centerPointX;
    /**
     * Center point coordinate on Y axis
     */
    protected int centerPointY;
    /**
     * Width
     */
    protected int width;
    /**
     * Height
     */
    protected int height;
    /**
     * Bounding box origin x
     */
    protected int boundingBoxOriginX;
    /**
     * Bounding box origin y
     */
    protected int boundingBoxOriginY;
    /**
     * Road border width
     */
    protected int roadBorderWidth;
    /**
     * In scribed circle radius
     */
    protected int inscribedCircleRadius;
    /**
     * Road width
     */
    protected int roadWidth;		  // width of all roads
    /**
     * Inner arc radius
     */
    protected int innerArcRadius;    // radius of inner arc
    /**
     * Outer arc radius
     */
    protected int outerArcRadius;    // radius of outer arc
    /**
     * Distance to arrow middle
     */
    protected double distToArrowMiddle; // dist to the middle of the arrow
    /**
     * Arrow radius
     */
    protected double arrowRadius; // arrow radius
    /**
     * Road arc start angle
     */
    private int roadArcStartAngle;
    /**
     * Road arc radius section
     */
    private int roadArcRadius;
    /**
     * Road arc angle
     */
    private int roadArcAngle;
    /**
     * Arc start angle
     */
    protected int arcStartAngle;     // start of arc angle
    /**
     * Arc end angle
     */
    protected int arcEndAngle;       // end of arc angle
    /**
     * Arrow mid point x
     */
    protected int arrowMidPtX;
    /**
     * Arrow mid point y
     */
    protected int arrowMidPtY;
    /**
     * Distance to the middle of the background arrow
     */
    private double distToBackgroundArrow; // background arrow fixtures
    /**
     * Arrow background arrow radius
     */
    protected double arrowBackgroundArrowRadius; // background arrow fixtures
    /**
     * Advisor angle
     */
    protected int advisorAngle;

    /**
     * Temp point
     */
    protected Point tempPoint;

    /**
     * Bitmap of current view
     */
    public Bitmap bitmap;


    /**
     * Drawing context
     */
    private DrawingContext drawingContext;

    /**
     * Flag which describes hand driving
     */
    private boolean leftHandDriving = false;

    /**
     * Constructor set bounding box parameters for schematic view
     *
     * @param boundingBox    the bounding box
     * @param drawingContext the graphic drawing context
     */
    public SchematicViewProcessor(RectF boundingBox, DrawingContext drawingContext) {
        initObjects();
        this.drawingContext = drawingContext;
        setBoundingBoxParameters(boundingBox);
    }

    /**
     * Calculate allowed roads
     *
     * @param angle        angles of allowed roads
     * @param iInnerOffset distance from center to the inner end of the roads
     */
    final void calcAllowedRoads(int[] angle, int iInnerOffset) {

        int iAllowedCount = 0;
        int i;

        for (i = 0; i < 10; i++) {
            // 200 marks an empty slot in the angle array; every other value, including 0, is a
            // real road. The loop reads exactly 10 entries, so the array must hold at least 10,
            // and at most 10 roads fit in allowedPolyArray.
            if (angle[i] != 200) {
                // Roads are packed at the front of allowedPolyArray in input order, so an empty
                // slot between two angles leaves no gap. Only the first allowedPolyArrayCount
                // entries are drawn.
                calcRoad(allowedPolyArray[iAllowedCount], iInnerOffset, angle[i]);
                ++iAllowedCount;
            }
        }
        SysLogFile.getInstance().saveLogs("Allowed count is " + iAllowedCount);
        allowedPolyArrayCount = iAllowedCount;
    }

    /**
     * Calculate forbidden roads
     *
     * @param aiForbiddenAngle angles of forbidden roads
     * @param iInnerOffset     distance from center to the inner end of the roads
     */
    final void calcForbiddenRoads(int[] aiForbiddenAngle, int iInnerOffset) {
        int i, iCount = 0;
        for (i = 0; i < 10; i++) {
            // Same packing rule as for allowed roads: 200 is skipped and the rest fill
            // forbiddenPolyArray from index 0.
            if (aiForbiddenAngle[i] != 200) {
                calcRoad(forbiddenPolyArray[iCount], iInnerOffset, aiForbiddenAngle[i]);
                ++iCount;
            }
        }
        forbiddenPolyArrayCount = iCount;
    }

    /**
     * Calculate the road poly description of all roads apart from route road
     *
     * @param viewItem view item containing all necessary information
     */
    final void calcJunction(final SchematicViewModel viewItem) {
        SysLogFile.getInstance().saveLogs("Calc junction");
        // Plural junctions (type 1) never draw forbidden roads, so they are not calculated.
        if (viewItem.iCrossingType != 1) {
            calcForbiddenRoads(viewItem.iForbiddenAngles, 0);
        }

        // Junction roads start at the center (offset 0), and the route road is drawn over them
        // later.
        calcAllowedRoads(viewItem.iAllowedAngles, 0);
        calcRouteRoad(viewItem.iRouteAngle);
    }

    /**
     * Calculate the polygon description of one (poly) road.
     *
     * @param adjustedRoad  reference to road poly description
     * @param iInnerOffset2 inner offset for end points of road
     * @param iAngle        the angle
     */
    final void calcRoad(TPolygon adjustedRoad, int iInnerOffset2, int iAngle) {
        double sin, cos;
        Point center;
        int iRoadWidth;

        // This is half the road width. The polygon runs from iInnerOffset2 out to the inscribed
        // radius less that half, and the round cap of the same radius at the outer end brings the
        // road out to the circle.
        iRoadWidth = roadWidth >> 1;

        int iInnerOffset = inscribedCircleRadius - iRoadWidth;

        // calc road poly description
        sin = MathEx.sin(iAngle);
        cos = MathEx.cos(iAngle);
        //
        int y = (int) MathEx.round(cos * iRoadWidth);
        int x = (int) MathEx.round(sin * iRoadWidth);
        center = getEndPoint(centerPointX, centerPointY, iAngle, iInnerOffset2);
        // calcRoad always writes four corners, which matches the capacity allocated for every
        // junction road.
        adjustedRoad.iNumberOfEntries = maxNumPoints;
        // (y, x) is the half-width vector turned across the road direction. Points 0 and 1 are the
        // inner corners, 2 and 3 the outer ones.
        adjustedRoad.setXY(0, center.iX + y, center.iY + x);
        adjustedRoad.setXY(1, center.iX - y, center.iY - x);

        center = getEndPoint(centerPointX, centerPointY, iAngle, iInnerOffset);
        adjustedRoad.setXY(2, center.iX - y, center.iY - x);
        adjustedRoad.setXY(3, center.iX + y, center.iY + x);

        // set square / arc road end
        adjustedRoad.roadArcRadius = iRoadWidth;
        // The cap is described by the top-left corner of its bounding square, 2 half widths on a
        // side, centered on the outer end point.
        adjustedRoad.roadArcOriginX = center.iX - adjustedRoad.roadArcRadius;
        adjustedRoad.roadArcOriginY = center.iY - adjustedRoad.roadArcRadius;
        adjustedRoad.roadArcStartAngle = iAngle;
    }

    /**
     * Calculate the view of item of type roundabout
     * This method set allowed and forbidden polygon array that
     * contains points to draw
     *
     * @param aNgViewItem view item containing all necessary information
     */
    final void calcRoundabout(final SchematicViewModel aNgViewItem) {
        int iRouteAngle, i;
        boolean bRight;
        iRouteAngle = aNgViewItem.iRouteAngle;
        int[] iAllowedAngle, iForbiddenAngle;
        // A route angle up to 180 is handled as going round clockwise from the bottom; anything
        // larger is the left-hand case.
        bRight = (aNgViewItem.iRouteAngle <= 180);

        if (bRight)
            iRouteAngle = 180 - iRouteAngle;
        else
            iRouteAngle -= 180;

        iAllowedAngle = aNgViewItem.iAllowedAngles;
        for (i = 0; i < iAllowedAngle.length; i++) {
            if (iAllowedAngle[i] != 200) {
                // Roundabout side angles arrive as a percentage of the turn and become real angles
                // here, measured from the arriving direction at 180. With route 90 (clockwise) the
                // span is 90, so an allowed value of 50 becomes 45 and then 135. With route 270
                // the span is also 90, and the same 50 becomes 45 and then -135. The arrays of the
                // view item are rewritten in place, so running this twice on one item would scale
                // them twice.
                iAllowedAngle[i] = iAllowedAngle[i] * iRouteAngle / 100;
                if (bRight) {
                    iAllowedAngle[i] = 180 - iAllowedAngle[i];
                } else {
                    iAllowedAngle[i] = iAllowedAngle[i] - 180;
                }
            }
        }
        iForbiddenAngle = aNgViewItem.iForbiddenAngles;
        for (i = 0; i < iAllowedAngle.length; i++) {
            if (iForbiddenAngle[i] != 200) {
                iForbiddenAngle[i] = iForbiddenAngle[i] * iRouteAngle / 100;
                if (bRight) {
                    iForbiddenAngle[i] = 180 - iForbiddenAngle[i];
                } else {
                    iForbiddenAngle[i] = iForbiddenAngle[i] - 180;
                }
            }
        }
        calcForbiddenRoads(iForbiddenAngle, innerArcRadius);
        calcAllowedRoads(iAllowedAngle, innerArcRadius);

        iRouteAngle = aNgViewItem.iRouteAngle;
        int iSignum = 1;
        int iHalfTurnAngle = 180;
        // LHD - calculate counter clockwise
        if (iRouteAngle > 180) {
            // Left-hand route angles are moved into the negative range so the arc runs from -180
            // toward them; 270 becomes -91.
            iRouteAngle -= 361;
            leftHandDriving = true;
            iSignum = -1;
        } else {
            leftHandDriving = false;
        }
        int iArcStartAngle = iSignum * iHalfTurnAngle;

        // in case of turnaround start arc at 90 degree (instead of 180)
        if (aNgViewItem.iCrossingType == 9) {
            // For a turnaround the arc starts at 90 or -90, and the route angle is pushed a full
            // turn past that start so the arc covers the long way round. With start 90, a route of
            // 150 becomes -210; with start -90, -91 becomes 269.
            iHalfTurnAngle = 90;
            iArcStartAngle = iSignum * iHalfTurnAngle;
            if (iSignum == 1) {
                if (iRouteAngle > iArcStartAngle) {
                    iRouteAngle -= 360;
                }
            } else {
                if (iRouteAngle < iArcStartAngle) {
                    iRouteAngle += 360;
                }
            }
        }

        arcStartAngle = iArcStartAngle;
        arcEndAngle = iRouteAngle;
        // calc arriving roads
        if (aNgViewItem.iCrossingType != 9) {
            // The arriving road is placed at the arc start, 180 or -180, so it always comes in
            // from the bottom.
            calcRouteRoundabout(iArcStartAngle, false);
        } else {
            // A turnaround has no separate arriving road, so both arriving polygons are emptied.
            inRoadRoundaboutPoly.iNumberOfEntries = 0;
            inRoadPoly.iNumberOfEntries = 0;
        }
        // calc departing road
        calcRouteRoundabout(aNgViewItem.iRouteAngle, true);

    }

    /**
     * Calculate the poly description of the route road
     *
     * @param iAngle route angle of the road, that is supposed to be the route road
     */
    final void calcRouteRoad(int iAngle) {
        SysLogFile.getInstance().saveLogs("calculateRouteRoad Angle is " + iAngle);
        // limit range to valid boundaries
        if (iAngle < (-180)) {
            // The angle is clamped to -180..180 so the out road never turns past straight back.
            iAngle = -180;
        } else if (iAngle > 180) {
            iAngle = 180;
        }

        double sin, cos;
        Point center;
        int x = 0, dx = 0, dy = 0, dbx = 0, dby = 0, dRealHeight;
        sin = MathEx.sin(iAngle);
        cos = MathEx.cos(iAngle);

        // rough calculations of points
        x = roadWidth >> 1;

        // The middle distance is 1.25 road widths times tan 30. roadWidth 20 gives about 14.43,
        // and the arrow radius is twice that, about 28.87.
        distToArrowMiddle = roadWidth * 1.25 * (MathEx.sin(30) / MathEx.cos(30)); // dist to the middle of the arrow
        arrowRadius = distToArrowMiddle / MathEx.sin(30);

        // The joint arc starts at -92 and sweeps 4 degrees past the route angle, e.g. 94 for a
        // route of 90 or -34 for -30. This way it overlaps both the in road and the out road at
        // the corner they share.
        roadArcStartAngle = -92;
        roadArcAngle = iAngle >= 0 ? 4 : -4;
        roadArcAngle += iAngle;
        dx = (int) MathEx.round(x * cos);
        dy = (int) MathEx.round(x * sin);
        int offsetX = (int) MathEx.round(roadWidth * cos);
        int offsetY = (int) MathEx.round(roadWidth * sin);
        dbx = (int) MathEx.round(roadBorderWidth * cos);
        dby = (int) MathEx.round(roadBorderWidth * sin);

        // The arriving road runs from the center straight down to 85% of the inscribed radius.
        center = getEndPoint(centerPointX, centerPointY, 180,
                (int) (inscribedCircleRadius * 0.85));

        inRoadPoly.iNumberOfEntries = 0;
        inRoadPoly.AppendXY(centerPointX + x, centerPointY);
        inRoadPoly.AppendXY(centerPointX + x, center.iY - 1);
        inRoadPoly.AppendXY(centerPointX - x, center.iY - 1);
        inRoadPoly.AppendXY(centerPointX - x, centerPointY);

        inRoadPolyBackground.iNumberOfEntries = 0;
        // The background is the in road widened by one border on each side. Corners 0 and 3 lie on
        // the center line.
        inRoadPolyBackground.AppendXY(inRoadPoly.iPointsX[0] + roadBorderWidth, inRoadPoly.iPointsY[0]);
        inRoadPolyBackground.AppendXY(inRoadPoly.iPointsX[1] + roadBorderWidth, inRoadPoly.iPointsY[1]);
        inRoadPolyBackground.AppendXY(inRoadPoly.iPointsX[2] - roadBorderWidth, inRoadPoly.iPointsY[2]);
        inRoadPolyBackground.AppendXY(inRoadPoly.iPointsX[3] - roadBorderWidth, inRoadPoly.iPointsY[3]);

        // This is the length of the out road up to the arrow base, and the |dy| term shortens
        // slanted roads. With radius 90, roadWidth 20 and border 3 it is 33 at angle 90 and 43 at
        // angle 0.
        dRealHeight = (int) (inscribedCircleRadius
                - arrowRadius
                - distToArrowMiddle
                - roadBorderWidth - Math.abs(dy)); // length of out road up to the arrow

        outRoadPoly.iNumberOfEntries = 4;

        // from center to outside
        if (iAngle >= 0) {
            // A straight route reuses the in-road corners so the two form one strip. A turned
            // route starts from the background corner on the turn side, pulled in by one border,
            // and takes its width across the road direction.
            outRoadPoly.iPointsX[0] = iAngle == 0 ? inRoadPoly.iPointsX[0] : inRoadPolyBackground.iPointsX[0] - dbx;
            outRoadPoly.iPointsY[0] = iAngle == 0 ? inRoadPoly.iPointsY[0] : inRoadPolyBackground.iPointsY[0] - dby;
            outRoadPoly.iPointsX[3] = iAngle == 0 ? inRoadPoly.iPointsX[3] : outRoadPoly.iPointsX[0] - offsetX;
            outRoadPoly.iPointsY[3] = iAngle == 0 ? inRoadPoly.iPointsY[3] : outRoadPoly.iPointsY[0] - offsetY;
            outRoadPoly.setPoint(1, getEndPoint(outRoadPoly.iPointsX[0], outRoadPoly.iPointsY[0], iAngle, dRealHeight));
            outRoadPoly.setPoint(2, getEndPoint(outRoadPoly.iPointsX[3], outRoadPoly.iPointsY[3], iAngle, dRealHeight));
        } else {
            // calculate out road start points relative to in road start: point of view facing out road
            outRoadPoly.iPointsX[3] = inRoadPolyBackground.iPointsX[3] + dbx;
            outRoadPoly.iPointsY[3] = inRoadPolyBackground.iPointsY[3] + dby;
            // For a left turn the pivot is corner 3 on the left side, mirroring the right-turn
            // case.
            outRoadPoly.iPointsX[0] = offsetX + outRoadPoly.iPointsX[3];
            outRoadPoly.iPointsY[0] = outRoadPoly.iPointsY[3] + offsetY;
            // calculate out road end to incircle edge
            outRoadPoly.setPoint(1, getEndPoint(outRoadPoly.iPointsX[0], outRoadPoly.iPointsY[0], iAngle, dRealHeight));
            outRoadPoly.setPoint(2, getEndPoint(outRoadPoly.iPointsX[3], outRoadPoly.iPointsY[3], iAngle, dRealHeight));
        }

        // outside background for route angle
        outRoadPolyBackground.iNumberOfEntries = 4;
        // use in road background point for the start corner
        if (iAngle >= 0) {
            outRoadPolyBackground.setXY(0, inRoadPolyBackground.iPointsX[0], inRoadPolyBackground.iPointsY[0]);
            outRoadPolyBackground.iPointsX[1] = outRoadPoly.iPointsX[1] + dbx;
            outRoadPolyBackground.iPointsY[1] = outRoadPoly.iPointsY[1] + dby;
            outRoadPolyBackground.iPointsX[2] = outRoadPoly.iPointsX[2] - dbx;
            outRoadPolyBackground.iPointsY[2] = outRoadPoly.iPointsY[2] - dby;
            outRoadPolyBackground.iPointsX[3] = outRoadPoly.iPointsX[3] - dbx;
            outRoadPolyBackground.iPointsY[3] = outRoadPoly.iPointsY[3] - dby;
        } else {
            outRoadPolyBackground.setXY(3, inRoadPolyBackground.iPointsX[3], inRoadPolyBackground.iPointsY[3]);
            outRoadPolyBackground.iPointsX[1] = outRoadPoly.iPointsX[1] + dbx;
            outRoadPolyBackground.iPointsY[1] = outRoadPoly.iPointsY[1] + dby;
            outRoadPolyBackground.iPointsX[2] = outRoadPoly.iPointsX[2] - dbx;
            outRoadPolyBackground.iPointsY[2] = outRoadPoly.iPointsY[2] - dby;
            outRoadPolyBackground.iPointsX[0] = outRoadPoly.iPointsX[0] + dbx;
            outRoadPolyBackground.iPointsY[0] = outRoadPoly.iPointsY[0] + dby;
        }

        // The radius is the full road width plus a border on each side: 20 + 2*3 = 26.
        // drawRouteRoad fills the background joint out to 25 and the road joint from 3 to 22, so a
        // border band remains on both sides.
        roadArcRadius = roadWidth + (roadBorderWidth << 1);

        distToBackgroundArrow = (roadWidth * 1.25
                * (MathEx.sin(30)
                / MathEx.cos(30)) + roadBorderWidth * 0.85);

        // The outline triangle's distance is longer by 0.85 border, so its radius exceeds the
        // arrow's by 1.7 borders.
        arrowBackgroundArrowRadius = distToBackgroundArrow / MathEx.sin(30);

        SysLogFile.getInstance().saveLogs("distToBackgroundArrow:" + distToBackgroundArrow + " arrowBackgroundArrowRadius = " + arrowBackgroundArrowRadius);
        SysLogFile.getInstance().saveLogs("outRoadPoly.iPointsX[ 2 ] " + outRoadPoly.iPointsX[2] + "outRoadPoly.iPointsY  " + outRoadPoly.iPointsY[2]);

        // Adding half the width vector moves from corner 2 to the center of the out road's end.
        // The arrow middle then lies distToArrowMiddle further along the route.
        center = getEndPoint(outRoadPoly.iPointsX[2] + (int) MathEx.round(dx),
                outRoadPoly.iPointsY[2] + (int) MathEx.round(dy), iAngle, (int) MathEx.round(distToArrowMiddle));

        arrowMidPtX = center.iX;
        arrowMidPtY = center.iY;
        advisorAngle = iAngle;

        SysLogFile.getInstance().saveLogs("arrowBackgroundArrowRadius = " + advisorAngle + " arrowMiddle = " + center.iX + " " + center.iY);
    }

    /**
     * Calculate the polygon description of the route road
     *
     * @param angle    angle of route road
     * @param bLeaving calculation for leaving roundabout
     */
    final void calcRouteRoundabout(int angle, boolean bLeaving) {
        int dx = 0, dy = 0, diArrowOffset = 0;
        Point arrowCorner;
        Point innerArc;
        double sin, cos;
        sin = MathEx.sin(angle);
        cos = MathEx.cos(angle);

        dx = (int) MathEx.round((roadWidth >> 1) * cos);
        dy = (int) MathEx.round((roadWidth >> 1) * sin);

        innerArc = getEndPoint(centerPointX, centerPointY, angle, innerArcRadius);
        // copy coordinates, getEndPoint reuses the same point instance
        int innerArcX = innerArc.iX;
        int innerArcY = innerArc.iY;

        if (bLeaving) {
            // The roundabout arrow leaves out the 1.25 factor used at junctions, so it is smaller.
            // roadWidth 20 gives a middle distance of about 11.55 and an arrow radius of about
            // 23.09, since sin 30 is 0.5.
            distToArrowMiddle = (roadWidth * (MathEx.sin(30)
                    / MathEx.cos(30))); // arrow from middle of road width outside round about

            arrowRadius = distToArrowMiddle / MathEx.sin(30);

            // This is the length from the inner ring edge to the arrow base, leaving room for the
            // arrow and one border before the inscribed circle. Radius 90 with the arrow above,
            // border 3 and inner radius 20 gives 90 - 23.09 - 11.55 - 3 - 20, truncated to 32.
            diArrowOffset = (int) (inscribedCircleRadius
                    - arrowRadius
                    - distToArrowMiddle
                    - roadBorderWidth - (innerArcRadius));

            outRoadRoundaboutPoly.iNumberOfEntries = 5;

            if (leftHandDriving) {
                outRoadRoundaboutPoly.setPoint(0, getEndPoint(
                        centerPointX,
                        centerPointY,
                        angle,
                        outerArcRadius));
                outRoadRoundaboutPoly.iPointsX[0] -= dx;
                outRoadRoundaboutPoly.iPointsY[0] -= dy;

                outRoadRoundaboutPoly.setXY(1, innerArcX, innerArcY);
                outRoadRoundaboutPoly.setXY(2, innerArcX + dx, innerArcY + dy);
                arrowCorner = getEndPoint(innerArcX, innerArcY, angle, diArrowOffset);
                outRoadRoundaboutPoly.setPoint(3, arrowCorner);
                outRoadRoundaboutPoly.iPointsX[3] += dx;
                outRoadRoundaboutPoly.iPointsY[3] += dy;
                outRoadRoundaboutPoly.setPoint(4, arrowCorner);
                outRoadRoundaboutPoly.iPointsX[4] -= dx;
                outRoadRoundaboutPoly.iPointsY[4] -= dy;
            } else {
                outRoadRoundaboutPoly.setXY(0, innerArcX - dx, innerArcY - dy);
                outRoadRoundaboutPoly.setXY(1, innerArcX, innerArcY);
                outRoadRoundaboutPoly.setPoint(2, getEndPoint(innerArcX, innerArcY, angle, outerArcRadius - (innerArcRadius)));
                outRoadRoundaboutPoly.iPointsX[2] += dx;
                outRoadRoundaboutPoly.iPointsY[2] += (dy);
                arrowCorner = getEndPoint(innerArcX, innerArcY, angle, diArrowOffset);
                outRoadRoundaboutPoly.setPoint(3, arrowCorner);
                outRoadRoundaboutPoly.iPointsX[3] += (dx);
                outRoadRoundaboutPoly.iPointsY[3] += (dy);
                outRoadRoundaboutPoly.setPoint(4, arrowCorner);
                outRoadRoundaboutPoly.iPointsX[4] -= dx;
                outRoadRoundaboutPoly.iPointsY[4] -= dy;
            }

            // The arrow middle is taken from distToArrowMiddle before
            // calcRouteRoundaboutBackground adds the border share to it. Calling the background
            // step earlier would move the arrow.
            arrowCorner = getEndPoint(arrowCorner.iX, arrowCorner.iY, angle, (int) MathEx.round(distToArrowMiddle));

            arrowMidPtX = arrowCorner.iX;
            arrowMidPtY = arrowCorner.iY;
            advisorAngle = angle;
            // set outside points of roundabout outRoadRoundaboutPoly
            calcRouteRoundaboutBackground(angle, true);
        } else // !bLeaving
        {
            inRoadRoundaboutPoly.iNumberOfEntries = 5;
            // The arriving road is calculated with the arc start, 180 for clockwise and -180 for
            // the left-hand case, so this test picks the driving side. The two layouts put the
            // ring-width corner on opposite sides, mirroring the leaving case.
            if (angle >= 180) {
                inRoadRoundaboutPoly.setPoint(0, getEndPoint(
                        centerPointX,
                        centerPointY,
                        angle,
                        outerArcRadius));
                inRoadRoundaboutPoly.iPointsX[0] -= dx;
                inRoadRoundaboutPoly.iPointsY[0] -= dy;
                inRoadRoundaboutPoly.setXY(1, innerArcX, innerArcY);
                inRoadRoundaboutPoly.setXY(2, innerArcX + dx, innerArcY + dy);
                arrowCorner = getEndPoint(innerArcX, innerArcY, angle, inscribedCircleRadius - innerArcRadius);
                inRoadRoundaboutPoly.setPoint(3, arrowCorner);
                inRoadRoundaboutPoly.iPointsX[3] += (dx);
                inRoadRoundaboutPoly.iPointsY[3] += (dy);
                inRoadRoundaboutPoly.setPoint(4, arrowCorner);
                inRoadRoundaboutPoly.iPointsX[4] -= dx;
                inRoadRoundaboutPoly.iPointsY[4] -= dy;
            } else {
                inRoadRoundaboutPoly.setXY(0, innerArcX - dx, innerArcY - dy);
                inRoadRoundaboutPoly.setXY(1, innerArcX, innerArcY);
                inRoadRoundaboutPoly.setPoint(2, getEndPoint(innerArcX, innerArcY, angle, outerArcRadius - (innerArcRadius)));
                inRoadRoundaboutPoly.iPointsX[2] += (dx);
                inRoadRoundaboutPoly.iPointsY[2] += (dy);
                arrowCorner = getEndPoint(innerArcX, innerArcY, angle, inscribedCircleRadius - innerArcRadius);
                inRoadRoundaboutPoly.setPoint(3, arrowCorner);
                inRoadRoundaboutPoly.iPointsX[3] += (dx);
                inRoadRoundaboutPoly.iPointsY[3] += (dy);
                inRoadRoundaboutPoly.setPoint(4, arrowCorner);
                inRoadRoundaboutPoly.iPointsX[4] -= dx;
                inRoadRoundaboutPoly.iPointsY[4] -= dy;
            }
            // set outside points of roundabout inRoadRoundaboutPoly
            calcRouteRoundaboutBackground(angle, false);
        }
    } /* calcRouteRoundabout() */

    /**
     * Calculate the poly description of roundabout background
     *
     * @param angle    route angle to background
     * @param bLeaving calculation for leaving roundabout background
     */
    final void calcRouteRoundaboutBackground(int angle, boolean bLeaving) {
        int dby = 0, dbx = 0;
        double sin, cos;
        sin = MathEx.sin(angle);
        cos = MathEx.cos(angle);
        dbx = (int) MathEx.round(roadBorderWidth * cos);
        dby = (int) MathEx.round(roadBorderWidth * sin);
        if (bLeaving) {
            outEdgeRoundabout1.iNumberOfEntries = 0;
            outEdgeRoundabout2.iNumberOfEntries = 0;
            // The outline triangle uses a distance 0.75 border longer, so its radius is 1.5
            // borders larger than the arrow's (4.5 pixels for border 3).
            distToArrowMiddle += roadBorderWidth * 0.75; // from middle of border width outside round about
            arrowBackgroundArrowRadius = (distToArrowMiddle / MathEx.sin(30));

            // left hand edge from arrow start to innerArcRadius
            outEdgeRoundabout1.AppendXY(
                    outRoadRoundaboutPoly.iPointsX[3] + dbx,
                    outRoadRoundaboutPoly.iPointsY[3] + dby);
            outEdgeRoundabout1.AppendXY(
                    outRoadRoundaboutPoly.iPointsX[2] + dbx,
                    outRoadRoundaboutPoly.iPointsY[2] + dby);
            outEdgeRoundabout1.AppendXY(outRoadRoundaboutPoly.iPointsX[2], outRoadRoundaboutPoly.iPointsY[2]);
            outEdgeRoundabout1.AppendXY(outRoadRoundaboutPoly.iPointsX[3], outRoadRoundaboutPoly.iPointsY[3]);
            outEdgeRoundabout2.AppendXY(outRoadRoundaboutPoly.iPointsX[4], outRoadRoundaboutPoly.iPointsY[4]);
            outEdgeRoundabout2.AppendXY(outRoadRoundaboutPoly.iPointsX[0], outRoadRoundaboutPoly.iPointsY[0]);
            outEdgeRoundabout2.AppendXY(outRoadRoundaboutPoly.iPointsX[0] - dbx, outRoadRoundaboutPoly.iPointsY[0] - dby);
            outEdgeRoundabout2.AppendXY(outRoadRoundaboutPoly.iPointsX[4] - dbx, outRoadRoundaboutPoly.iPointsY[4] - dby);
        } else { // !bLeaving
            inEdgeRoundabout1.iNumberOfEntries = 0;
            inEdgeRoundabout2.iNumberOfEntries = 0;
            // left hand edge from edge1 end to end of inner radius
            inEdgeRoundabout1.AppendXY(inRoadRoundaboutPoly.iPointsX[2], inRoadRoundaboutPoly.iPointsY[2]);
            inEdgeRoundabout1.AppendXY(inRoadRoundaboutPoly.iPointsX[3], inRoadRoundaboutPoly.iPointsY[3]);
            inEdgeRoundabout1.AppendXY(
                    inRoadRoundaboutPoly.iPointsX[3] + dbx,
                    inRoadRoundaboutPoly.iPointsY[3] - (dby));
            inEdgeRoundabout1.AppendXY(
                    inRoadRoundaboutPoly.iPointsX[2] + dbx,
                    inRoadRoundaboutPoly.iPointsY[2] - dby);

            inEdgeRoundabout2.AppendXY(inRoadRoundaboutPoly.iPointsX[0] - dbx, inRoadRoundaboutPoly.iPointsY[0] + dby);
            inEdgeRoundabout2.AppendXY(inRoadRoundaboutPoly.iPointsX[4] - dbx, inRoadRoundaboutPoly.iPointsY[4] + dby);
            inEdgeRoundabout2.AppendXY(inRoadRoundaboutPoly.iPointsX[4], inRoadRoundaboutPoly.iPointsY[4]);
            inEdgeRoundabout2.AppendXY(inRoadRoundaboutPoly.iPointsX[0], inRoadRoundaboutPoly.iPointsY[0]);
        }
    } /* calcRouteRoundaboutBackground() */

    /**
     * Calculate UTurn coordinates
     *
     * @param iRouteAngle specifies angle of in road
     */
    final void calcUTurn(int iRouteAngle) {
        // determine driving system
        leftHandDriving = (iRouteAngle == 180);

        // set arc radius
        int iInnerRadius = innerArcRadius;
        // The U-turn ring is one road wide, from innerArcRadius to innerArcRadius + roadWidth,
        // e.g. 20 to 40.
        int iOuterRadius = innerArcRadius + roadWidth;

        innerArcRadius = iInnerRadius;
        outerArcRadius = iOuterRadius;

        int iDistanceToCenterInner;
        int iDistanceToCenterOuter;

        // Only a route angle of exactly 180 selects the left-hand layout. The arriving lane then
        // lies left of center and the departing lane right of it, and the other way round
        // otherwise.
        if (leftHandDriving) {
            iDistanceToCenterInner = centerPointX - iInnerRadius;
            iDistanceToCenterOuter = centerPointX - iOuterRadius;
        } else {
            iDistanceToCenterInner = centerPointX + iInnerRadius;
            iDistanceToCenterOuter = centerPointX + iOuterRadius;
        }

        // set in road
        inRoadPoly.setXY(0, iDistanceToCenterInner, centerPointY);
        inRoadPoly.setXY(1, iDistanceToCenterOuter, centerPointY);
        // The arriving lane runs four road widths down from the center line and the departing lane
        // only one and a half, which leaves room below it for the arrow. With roadWidth 20 these
        // are 80 and 30 pixels.
        inRoadPoly.setXY(2, iDistanceToCenterOuter, centerPointY + (roadWidth << 2));
        inRoadPoly.setXY(3, iDistanceToCenterInner, centerPointY + (roadWidth << 2));
        inRoadPoly.iNumberOfEntries = 4;

        // set out road
        if (leftHandDriving) {
            iDistanceToCenterInner = centerPointX + iInnerRadius;
            iDistanceToCenterOuter = centerPointX + iOuterRadius;
        } else {
            iDistanceToCenterInner = centerPointX - iInnerRadius;
            iDistanceToCenterOuter = centerPointX - iOuterRadius;
        }

        outRoadPoly.setXY(0, iDistanceToCenterInner, centerPointY);
        outRoadPoly.setXY(1, iDistanceToCenterOuter, centerPointY);
        outRoadPoly.setXY(2, iDistanceToCenterOuter, centerPointY + ((roadWidth * 3) >> 1));
        outRoadPoly.setXY(3, iDistanceToCenterInner, centerPointY + ((roadWidth * 3) >> 1));
        outRoadPoly.iNumberOfEntries = 4;

        // set turn around angles
        advisorAngle = 180;

        // set arrow parameters
        distToArrowMiddle = (roadWidth * 1.25 * (MathEx.sin(30) / MathEx.cos(30)));

        arrowRadius = distToArrowMiddle / MathEx.sin(30);

        // The arrow sits on the center line of the departing lane, half a road width from its
        // inner edge. It lies distToArrowMiddle below the lane's lower end, and advisorAngle 180
        // points it down.
        arrowMidPtX = outRoadPoly.iPointsX[3] + (leftHandDriving ? (roadWidth >> 1) : -(roadWidth >> 1));
        arrowMidPtY = outRoadPoly.iPointsY[3] + (int) MathEx.round(distToArrowMiddle);

        //  set in edges
        //  edge1: inner edge from start to end coordinate
        inEdge1.iPointsX[0] = inRoadPoly.iPointsX[0];
        inEdge1.iPointsY[0] = inRoadPoly.iPointsY[0];
        inEdge1.iPointsX[1] = inRoadPoly.iPointsX[3];
        inEdge1.iPointsY[1] = inRoadPoly.iPointsY[3];
        // Each edge is a border-wide strip along one side of a lane. It is placed outside the lane
        // so the lane fill drawn later does not cover it.
        inEdge1.iPointsX[2] = inRoadPoly.iPointsX[3] + (leftHandDriving ? roadBorderWidth : -(roadBorderWidth));
        inEdge1.iPointsY[2] = inRoadPoly.iPointsY[3];
        inEdge1.iPointsX[3] = inRoadPoly.iPointsX[0] + (leftHandDriving ? roadBorderWidth : -(roadBorderWidth));
        inEdge1.iPointsY[3] = inRoadPoly.iPointsY[0];
        inEdge1.iNumberOfEntries = 4;

        //  edge2: outer edge from start to end coordinate
        inEdge2.iPointsX[0] = inRoadPoly.iPointsX[1];
        inEdge2.iPointsY[0] = inRoadPoly.iPointsY[1];
        inEdge2.iPointsX[1] = inRoadPoly.iPointsX[2];
        inEdge2.iPointsY[1] = inRoadPoly.iPointsY[2];
        inEdge2.iPointsX[2] = inRoadPoly.iPointsX[2] + (leftHandDriving ? -(roadBorderWidth) : roadBorderWidth);
        inEdge2.iPointsY[2] = inRoadPoly.iPointsY[2];
        inEdge2.iPointsX[3] = inRoadPoly.iPointsX[1] + (leftHandDriving ? -(roadBorderWidth) : roadBorderWidth);
        inEdge2.iPointsY[3] = inRoadPoly.iPointsY[1];
        inEdge2.iNumberOfEntries = 4;

        //  set out edges
        //  edge1: inner edge from start to end coordinate
        outEdge1.iPointsX[0] = outRoadPoly.iPointsX[0];
        outEdge1.iPointsY[0] = outRoadPoly.iPointsY[0];
        outEdge1.iPointsX[1] = outRoadPoly.iPointsX[3];
        outEdge1.iPointsY[1] = outRoadPoly.iPointsY[3];
        outEdge1.iPointsX[2] = outRoadPoly.iPointsX[3] + (leftHandDriving ? -(roadBorderWidth) : roadBorderWidth);
        outEdge1.iPointsY[2] = outRoadPoly.iPointsY[3];
        outEdge1.iPointsX[3] = outRoadPoly.iPointsX[0] + (leftHandDriving ? -(roadBorderWidth) : roadBorderWidth);
        outEdge1.iPointsY[3] = outRoadPoly.iPointsY[0];
        outEdge1.iNumberOfEntries = 4;

        //  edge2: outer edge from start to end coordinate
        outEdge2.iPointsX[0] = outRoadPoly.iPointsX[1];
        outEdge2.iPointsY[0] = outRoadPoly.iPointsY[1];
        outEdge2.iPointsX[1] = outRoadPoly.iPointsX[2];
        outEdge2.iPointsY[1] = outRoadPoly.iPointsY[2];
        outEdge2.iPointsX[2] = outRoadPoly.iPointsX[2] + (leftHandDriving ? roadBorderWidth : -(roadBorderWidth));
        outEdge2.iPointsY[2] = outRoadPoly.iPointsY[2];
        outEdge2.iPointsX[3] = outRoadPoly.iPointsX[1] + (leftHandDriving ? roadBorderWidth : -(roadBorderWidth));
        outEdge2.iPointsY[3] = outRoadPoly.iPointsY[1];
        outEdge2.iNumberOfEntries = 4;

        //  set arrow background parameters
        double dBackgroundToBorderBorder = 0.5 + 0.25;
        // arrowRadius and the arrow middle were already taken from the first distToArrowMiddle
        // above. This overwrite only feeds the outline triangle, whose radius ends up 1.5 border
        // widths larger.
        distToArrowMiddle = ((roadWidth * 1.25 * Math.tan(MathEx.degreeToRad(30))) + dBackgroundToBorderBorder * roadBorderWidth);
        // distance from arrow to back of arrow behind of the border line

        arrowBackgroundArrowRadius = distToArrowMiddle / MathEx.sin(30);

        arcStartAngle = 0;
        arcEndAngle = 180;

    }

    /**
     * Draws the schematic view
     */
    public void draw() {
        SysLogFile.getInstance().saveLogs("DRAW SCHEMATIC VIEW ITEM PROCESSOR");

        if (view == null) {
            SysLogFile.getInstance().saveLogs("VIEW NULL");
            return;
        }

        //  1) Invalid view
        if (view.iCrossingType == -1) {
            SysLogFile.getInstance().saveLogs("DRAW INVALID");
        }
        //  2) Plural junction
        else if (view.iCrossingType == 1) {
            SysLogFile.getInstance().saveLogs("DRAW PLURAL JUNCTION");
            drawPluralJunction(view);
        }
        //  3) roundabout
        else if (view.iCrossingType == 8
                || view.iCrossingType == 9) {
            // Types 8 and 9 share the roundabout drawing; 9 is the turnaround variant without an
            // arriving road.
            SysLogFile.getInstance().saveLogs("DRAW ROUNDABOUT");
            drawRoundabout(view);
        }
        //  4) U-turn
        else if (view.iCrossingType == 11) {
            SysLogFile.getInstance().saveLogs("DRAW U TURN");
            drawUTurn();
        }
        //  5) Bifurcation and other junctions
        else {
            SysLogFile.getInstance().saveLogs("DRAW BIFURCATION");
            drawBifurcation(view);
        }
    }

    /**
     * Draw bifurcation
     *
     * @param viewItem view item containing all necessary information
     */
    final void drawBifurcation(final SchematicViewModel viewItem) {
        // draw allowed streets
        if (viewItem.iCrossingType != 10) {
            // Reached only for types other than 10, which shows the route road alone.
            int index = 0;
            for (index = 0; index < allowedPolyArrayCount; ++index) {
                SysLogFile.getInstance().saveLogs("draw allowed streets");
                drawRoad(allowedPolyArray[index], allowedRoadColor);
            }

            // draw forbidden streets
            for (index = 0; index < forbiddenPolyArrayCount; ++index) {
                SysLogFile.getInstance().saveLogs("draw forbidden streets");
                drawRoad(forbiddenPolyArray[index], forbiddenRoadColor);
            }
        }
        drawRouteRoad();
    } /* drawBifurcation() */

    /**
     * Draw plural junction
     *
     * @param viewItem view item containing all necessary information
     */
    final void drawPluralJunction(final SchematicViewModel viewItem) {
        // draw allowed streets
        int i = 0;
        for (i = 0; i < allowedPolyArrayCount; ++i) {
            drawRoad(allowedPolyArray[i], allowedRoadColor);
        }
        drawRouteRoad();
    } /* drawPluralJunction() */

    /**
     * Draw roads and square/arc ends
     *
     * @param rRoad  the established poly road description
     * @param dColor the drawing color
     */
    final void drawRoad(final TPolygon rRoad, int dColor) {
        // The road body is filled as a polygon, then its end as a full 360 degree arc in the cap
        // square set by calcRoad.
        SysLogFile.getInstance().saveLogs("Draw road " + rRoad.iNumberOfEntries);
        //  draw road
        drawingContext.setColor(dColor);
        drawingContext.fillPolygon(
                rRoad,
                rRoad.iNumberOfEntries);
        //  draw round / square corner

        drawingContext.fillArc(
                (int) MathEx.round((rRoad.roadArcOriginX)),
                (int) MathEx.round((rRoad.roadArcOriginY)),
                (int) MathEx.round((rRoad.roadArcRadius * 2.0)),
                (int) MathEx.round((rRoad.roadArcRadius * 2.0)),
                rRoad.roadArcStartAngle,
                360);
    } /* drawRoad() */

    /**
     * Draw roundabout
     *
     * @param viewItem view item containing all necessary information
     */
    final void drawRoundabout(final SchematicViewModel viewItem) {

        int index = 0;
        //draw forbidden roads
        for (index = 0; index < forbiddenPolyArrayCount; ++index) {
            drawRoad(forbiddenPolyArray[index], forbiddenRoadColor);
        }

        // draw allowed streets
        for (index = 0; index < allowedPolyArrayCount; ++index) {
            SysLogFile.getInstance().saveLogs("draw allowed streets " + allowedPolyArrayCount);
            drawRoad(allowedPolyArray[index], allowedRoadColor);
        }

        // fill roundabout with allowed road color
        drawingContext.setColor(allowedRoadColor);
        // The whole ring is first filled in the plain road color, and the route sweep is painted
        // over it afterwards. Side roads are drawn before it so the ring covers their inner ends
        // at innerArcRadius.
        drawingContext.fillWideArc(
                centerPointX,
                centerPointY,
                innerArcRadius,
                outerArcRadius,
                0,
                360);

        int iArc;
        // full circle when the route leaves near the arriving direction
        if (arcEndAngle < eDefaultAngleTurnAroundMin || arcEndAngle > eDefaultAngleTurnAroundMax) {
            // Turnaround ends such as -210 also land here and get the full ring.
            iArc = 360;
        } else {
            // Sweep from arc start to arc end. Start 180 and end 90 give 90; start -180 and end
            // -91 give -89, so the sign follows the driving side.
            iArc = arcStartAngle - arcEndAngle;
        }


        // draw roundabout border
        drawingContext.setColor(outlineColor);
        // innerArcBroderRadius is SMALLER than its real size to get a perfect
        // outline breakout

        drawingContext.fillWideArc(
                centerPointX,
                centerPointY,
                innerArcRadius,
                innerArcRadius - (roadBorderWidth),
                arcStartAngle,
                iArc);
        // outerArcBorderRadius is BIGGER than its real size to get a perfect outline breakout

        drawingContext.fillWideArc(
                centerPointX,
                centerPointY,
                outerArcRadius,
                outerArcRadius + (roadBorderWidth),
                arcStartAngle,
                iArc);

        // fill street

        drawingContext.setColor(routeRoadColor);
        // Crossing type 9 has emptied its arriving polygons, so the arriving road is not drawn.
        if (viewItem.iCrossingType != 9) {
            // don't draw road before
            drawRouteRoundabout(false);
        }
        drawingContext.fillWideArc(
                centerPointX,
                centerPointY,
                innerArcRadius,
                outerArcRadius,
                arcStartAngle,
                iArc);

        // draw departing road, background
        drawRouteRoundabout(true);

    } /* drawRoundabout() */


    /**
     * Draw the route road with its background and arrow
     */
    final void drawRouteRoad() {
        SysLogFile.getInstance().saveLogs("draw route road");
        // draw arriving road background
        {
            // - set outside edges
            drawingContext.setColor(outlineColor);


            // A straight route (advisorAngle 0) needs no joint arc. Left turns mirror the arc
            // about the left corner with negated angles; y is read from corner 0, which shares the
            // center line with corner 3.
            if (advisorAngle > 0) {
                drawingContext.fillWideArc(
                        inRoadPolyBackground.iPointsX[0],
                        inRoadPolyBackground.iPointsY[0],
                        0,
                        roadArcRadius - 1,

                        roadArcStartAngle,
                        roadArcAngle);
            } else if (advisorAngle < 0) {
                drawingContext.fillWideArc(
                        inRoadPolyBackground.iPointsX[3],
                        inRoadPolyBackground.iPointsY[0],
                        0,
                        roadArcRadius - 1,

                        -roadArcStartAngle,
                        -roadArcAngle);
            }
            // Everything in the outline color is drawn first and the road color goes over it, so
            // only the border bands stay visible.
            drawingContext.fillPolygon(inRoadPolyBackground, inRoadPolyBackground.iNumberOfEntries);

            // draw departing road background
            drawingContext.fillPolygon(outRoadPolyBackground, outRoadPolyBackground.iNumberOfEntries);
        }

        // draw street
        {
            // draw arriving road
            drawingContext.setColor(routeRoadColor);
            if (advisorAngle > 0) {
                drawingContext.fillWideArc(
                        inRoadPolyBackground.iPointsX[0],
                        inRoadPolyBackground.iPointsY[0],
                        (roadBorderWidth),
                        roadWidth + roadBorderWidth - 1,
                        roadArcStartAngle,
                        roadArcAngle);
            } else if (advisorAngle < 0) {
                drawingContext.fillWideArc(
                        inRoadPolyBackground.iPointsX[3],
                        inRoadPolyBackground.iPointsY[0],
                        (roadBorderWidth),
                        roadWidth + roadBorderWidth - 1,
                        -roadArcStartAngle,
                        -roadArcAngle);
            }
            drawingContext.fillPolygon(inRoadPoly, inRoadPoly.iNumberOfEntries);

            // draw arrow background
            drawingContext.setColor(outlineColor);
            // The outline triangle goes under the arrow. The departing road is drawn after the
            // arrow so the road end covers the arrow base.
            drawingContext.fillRoundTriangle(arrowMidPtX, arrowMidPtY, advisorAngle, arrowBackgroundArrowRadius);

            // draw arrow
            drawingContext.setColor(routeRoadColor);
            drawingContext.fillRoundTriangle(arrowMidPtX, arrowMidPtY, advisorAngle, arrowRadius);

            // draw departing road
            drawingContext.fillPolygon(outRoadPoly, outRoadPoly.iNumberOfEntries);
        }

    } /* drawRouteRoad() */

    /**
     * Draws the road polygon of arriving or departing traffic at round about
     *
     * @param bLeaving drawing departing traffic
     */
    final void drawRouteRoundabout(boolean bLeaving) {
        if (bLeaving) {
            // draw road outlines
            {
                drawingContext.setColor(outlineColor);
                // draw arrow outlines
                drawingContext.fillPolygon(outEdgeRoundabout1, outEdgeRoundabout1.iNumberOfEntries);
                drawingContext.fillPolygon(outEdgeRoundabout2, outEdgeRoundabout2.iNumberOfEntries);
                drawingContext.fillRoundTriangle(arrowMidPtX, arrowMidPtY, advisorAngle, arrowBackgroundArrowRadius);
            }

            // draw route road and arrow
            {
                drawingContext.setColor(routeRoadColor);
                drawingContext.fillPolygon(outRoadRoundaboutPoly, outRoadRoundaboutPoly.iNumberOfEntries);
                // draw arrow
                drawingContext.fillRoundTriangle(arrowMidPtX, arrowMidPtY, advisorAngle, arrowRadius);
            }
        }// bLeaving
        else {// !bLeaving

            // draw road outline
            {
                drawingContext.setColor(outlineColor);
                drawingContext.fillPolygon(inEdgeRoundabout1, inEdgeRoundabout1.iNumberOfEntries);
                drawingContext.fillPolygon(inEdgeRoundabout2, inEdgeRoundabout2.iNumberOfEntries);

            }

            // draw route road
            {
                drawingContext.setColor(routeRoadColor);
                drawingContext.fillPolygon(inRoadRoundaboutPoly, inRoadRoundaboutPoly.iNumberOfEntries);
            }

        }
    } /* drawRouteRoundabout() */

    /**
     * Draw UTurn
     */
    final void drawUTurn() {
        drawingContext.setColor(outlineColor);
        //  draw arriving streets (outlines)
        drawingContext.fillPolygon(inEdge1, inEdge1.iNumberOfEntries);
        drawingContext.fillPolygon(inEdge2, inEdge2.iNumberOfEntries);

        //  draw departing streets (outlines)
        drawingContext.fillPolygon(outEdge1, outEdge1.iNumberOfEntries);
        drawingContext.fillPolygon(outEdge2, outEdge2.iNumberOfEntries);

        //  draw outer border
        drawingContext.fillWideArc(
                centerPointX,
                centerPointY,
                outerArcRadius,
                (outerArcRadius + roadBorderWidth),
                90,
                180);

        //  draw inner border
        drawingContext.fillWideArc(
                centerPointX,
                centerPointY,
                innerArcRadius,
                (innerArcRadius - (roadBorderWidth)),
                90,
                180);

        //  draw triangle
        drawingContext.fillRoundTriangle(arrowMidPtX, arrowMidPtY, advisorAngle, arrowBackgroundArrowRadius);
        // Outlines and the outline triangle are drawn first, then the lanes, ring and arrow in
        // route color over them.
        drawingContext.setColor(routeRoadColor);

        //  draw street
        drawingContext.fillPolygon(inRoadPoly, inRoadPoly.iNumberOfEntries);
        drawingContext.fillPolygon(outRoadPoly, outRoadPoly.iNumberOfEntries);

        drawingContext.fillWideArc(
                centerPointX,
                centerPointY,
                innerArcRadius,
                outerArcRadius,
                90,
                180);

        drawingContext.fillRoundTriangle(arrowMidPtX, arrowMidPtY, advisorAngle, arrowRadius);
    } /* drawUTurn() */

    /**
     * Returns endpoint of line from given startpoint with given angle
     *
     * @param x      origin x
     * @param y      origin y
     * @param angle  in degree
     * @param radius in pixel
     * @return end point
     */
    final Point getEndPoint(int x, int y, int angle, int radius) {
        // The returned point is the shared tempPoint, so every call overwrites the result of the
        // previous one. A caller that needs two results at once must copy the coordinates out
        // before calling again, as calcRouteRoundabout does with innerArc.
        Point endPoint;
        endPoint = this.tempPoint;

        double cos, sin;
        if (angle < 0) {
            angle += 360;
        }
        // Because of the 90 degree shift and the y axis growing downward, angle 0 points up the
        // screen and positive angles turn clockwise. With x=100, y=100, radius 50: angle 90 gives
        // (150,100), angle 180 gives (100,150), and -90 is first moved to 270 and gives (50,100).
        // Only one 360 is added, so angles below -360 stay negative.
        angle -= 90;

        cos = MathEx.cos(angle);
        sin = MathEx.sin(angle);

        boolean bCosPositive = (cos > 0);

        boolean bSinPositive = (sin > 0);

        // Adding plus or minus 0.5 before the cast rounds half away from zero, so equal offsets on
        // both sides of the origin stay symmetric.
        endPoint.iX = (int) (cos * radius + (bCosPositive ? 0.5 : -0.5));
        endPoint.iY = (int) (sin * radius + (bSinPositive ? 0.5 : -0.5));

        endPoint.iX += x;
        endPoint.iY += y;
        return endPoint;
    }

    /**
     * Initialize fields of this class
     */
    final void initObjects() {
        int i = 0;
        // All polygons and the shared point are created once here and reused by every calc method.
        // Later calls only rewrite their points and counts.
        view = new SchematicViewModel();
        allowedPolyArray = new TPolygon[10];
        forbiddenPolyArray = new TPolygon[10];

        for (i = 0; i < allowedPolyArray.length; i++) {
            allowedPolyArray[i] = new TPolygon(4);
        }

        for (i = 0; i < forbiddenPolyArray.length; i++) {
            forbiddenPolyArray[i] = new TPolygon(4);
        }

        // roads split by junction arms
        inRoadPoly = new TPolygon(4);                    // poly description of arriving traffic
        inRoadRoundaboutPoly = new TPolygon(5);   // poly description of arriving traffic at roundabout
        inRoadPolyBackground = new TPolygon(4);        // poly description of arriving traffic background
        outRoadPoly = new TPolygon(4);                    // poly description of departing traffic
        outRoadRoundaboutPoly = new TPolygon(5);  // poly description of departing traffic at roundabout
        outRoadPolyBackground = new TPolygon(4);

        inEdge1 = new TPolygon(4);
        inEdge2 = new TPolygon(4);
        outEdge1 = new TPolygon(4);
        outEdge2 = new TPolygon(4);

        inEdgeRoundabout1 = new TPolygon(4);
        inEdgeRoundabout2 = new TPolygon(4);
        outEdgeRoundabout1 = new TPolygon(4);
        outEdgeRoundabout2 = new TPolygon(4);

        tempPoint = new Point();

    }

    /**
     * Calculate parameters of given bounding box
     */
    final void setBoundingBoxParameters(final RectF rect) {
        width = (int) (rect.right - rect.left);
        height = (int) (rect.bottom - rect.top);

        // centerPointX is half the width and is not offset by rect.left, so all coordinates here
        // are relative to the box's own top-left corner.
        centerPointX = (width >> 1);
        centerPointY = (height >> 1);

        // circle radius is only about 90% of half the box width
        // to prevent elements to go out of box
        inscribedCircleRadius = (int) MathEx.round(centerPointX * 0.9);

        boundingBoxOriginX = centerPointX - inscribedCircleRadius;
        boundingBoxOriginY = centerPointY - inscribedCircleRadius;
        // For a 200 x 200 box this gives center (100,100) and radius 90. roadWidth is 90*23/100 =
        // 20, ring radii are 20 and 40, and roadBorderWidth is 90*4/100 = 3. The radius depends on
        // width only; height only moves the center.
        roadWidth = (inscribedCircleRadius * roadWidthPercent) / 100;

        outerArcRadius = (roadWidth << 1);
        innerArcRadius = roadWidth;
        roadBorderWidth = (inscribedCircleRadius * roadBorderWidthPercent) / 100;

        // Below a radius of 25 the integer percentage gives 0. The border is kept at least one
        // pixel so outlines, and the arc bands that add or subtract it, still have width.
        if (roadBorderWidth == 0)
            roadBorderWidth = 1;
    }

    /**
     * Set the view model and calculate the view for it
     *
     * @param model the view model to show
     */
    public final void setView(final SchematicViewModel model) {
        int accessRoadAngle;
        int routeRoadAngle;
        SysLogFile.getInstance().saveLogs("SchematicViewModel crossingType " + model.iCrossingType);
        view.Set(model);
        SysLogFile.getInstance().saveLogs("View crossing type is " + view.iCrossingType);
        accessRoadAngle = 200;
        routeRoadAngle = 200;

        // 200 means keep the model value. Types 2 and 3 (highway) and 4 and 5 put the route on one
        // 30 degree branch and the access road on the other. Exits 6 and 7 send the route 45
        // degrees off and keep the access road straight at 0, and type 10 forces a straight route.
        switch (view.iCrossingType) {
            case 0: {
                routeRoadAngle = view.iRouteAngle;
                break;
            }

            case 2: {
                accessRoadAngle = highwayBifurcationAngle;
                routeRoadAngle = -highwayBifurcationAngle;
                break;
            }

            case 3: {
                accessRoadAngle = -highwayBifurcationAngle;
                routeRoadAngle = highwayBifurcationAngle;
                break;
            }


            case 4: {
                accessRoadAngle = bifurcationAngle;
                routeRoadAngle = -bifurcationAngle;
                break;
            }
            case 5: {
                accessRoadAngle = -bifurcationAngle;
                routeRoadAngle = bifurcationAngle;
                break;
            }

            case 6: {
                routeRoadAngle = -highwayExitAngle;
                accessRoadAngle = highwayExitAllowedAngle;

                break;
            }

            case 7: {
                routeRoadAngle = highwayExitAngle;
                accessRoadAngle = highwayExitAllowedAngle;

                break;
            }
            case 10:
                routeRoadAngle = 0;
                break;
            default: {
            }
        }

        if (routeRoadAngle != 200) {
            view.iRouteAngle = routeRoadAngle;
        }

        if (accessRoadAngle != 200) {
            // Only the first allowed slot is replaced; the other slots keep the model's angles.
            view.iAllowedAngles[0] = accessRoadAngle;
        }


        switch (view.iCrossingType) {
            case -1:
                // An invalid view empties the route polygons and both road lists, and draw only
                // logs for this type.
                inRoadPoly.iNumberOfEntries = 0;
                inRoadRoundaboutPoly.iNumberOfEntries = 0;
                outRoadPoly.iNumberOfEntries = 0;
                outRoadRoundaboutPoly.iNumberOfEntries = 0;

                allowedPolyArrayCount = 0;
                forbiddenPolyArrayCount = 0;

                break;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10: {
                calcJunction(view);
                break;
            }
            case 8:
            case 9: {
                calcRoundabout(view);
                break;
            }
            case 11: {
                calcUTurn(view.iRouteAngle);
                break;
            }


            default: {
            }
        }
    }
}
