package com.zentatec.main.util;

import com.nutiteq.components.WgsBoundingBox;
import com.nutiteq.components.WgsPoint;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Point;
import com.zentatec.main.core.mapmatcher.PositionSmoother;
import com.zentatec.main.core.simulation.SysLogFile;

/**
 * Static geometry helpers for longitude/latitude in degrees. Some methods use a sphere of mean
 * radius and others use a flat approximation with separate polar and equatorial radii, so their
 * results differ slightly for the same pair of points.
 */
public final class SphereGeo {
    
    public static final double DEG2RADFACTOR = Math.PI / 180;
    public static final double RAD2DEGFACTOR = 180 / Math.PI;
    private static final double KEquatorialRadius = 6378137;
    private static final double KPolarRadius = 6356752.3142;
    /**
     * This is the mean of the two radii above: (6378137 + 6356752.3142) / 2 ≈ 6367444.
     */
    private static final double KEarthRadius = 6367444;
    /**
     * This is the polar radius times π/180 (6356752.3142 × 0.0174533 ≈ 110946.26), matching the
     * latitude scale used by SphereOffsetY.
     */
    public static final double METER_PER_DEGREE_LAT = 110946.257617;
    /**
     * This is the equatorial radius times π/180 (6378137 × 0.0174533 ≈ 111319.49), the length of
     * one degree of longitude at the equator.
     */
    public static final double METER_PER_DEGREE_LON = 111319.490793;
    private static final Coordinate helperCoordinate = new Coordinate();
    private static Point deltaPixel = new Point();

    /**
     * Signed difference between the directions of A→B and C→D, folded into [-180, 180].
     */
    public static int AngleBetweenVectors(double ALon, double ALat, double BLon, double BLat, double CLon, double CLat,
            double DLon, double DLat) {
        // If A coincides with B or C with D, the result is 0 without any angles being computed.
        if ((ALon == BLon) && (ALat == BLat) || (CLon == DLon) && (CLat == DLat)) {
            return 0;
        }
        int AngleAB = EquatorialAngle(ALon, ALat, BLon, BLat);
        int AngleCD = EquatorialAngle(CLon, CLat, DLon, DLat);
        int AngleBetween = AngleAB - AngleCD;
        // Example: AB = 350 and CD = 10 give 340, which folds to -20.
        if (AngleBetween > 180) {
            AngleBetween -= 360;
        }
        if (AngleBetween < -180) {
            AngleBetween += 360;
        }
        return AngleBetween;
    }

    /**
     * Calculate course
     *
     * @param FromLon,FromLat , ToLon,ToLat Used for SphereLength
     * @return course integer representing a base course in [degrees] in range [0..360)
     */
    public static int CalculateCourse(double FromLon, double FromLat, double ToLon, double ToLat) {
        int Course;
        double ServerCourse = 0;
        double Close = SLClose(FromLon, FromLat, ToLon, ToLat);
        int ServerLatSign;
        int ServerLonSign;
        // Identical points have no direction, so the course is 0.
        if (Close == 0) {
            Course = 0;
        } else {
            // x is the north-south share of the straight-line distance, i.e. the sine of the angle
            // off the east-west axis.
            double x = (DEG2RADFACTOR * Math.abs(ToLat - FromLat) * KEarthRadius) / Close;
            // Rounding can push the ratio just past ±1, which would make asin return NaN.
            if (x < -1) {
                x = -1;
            } else if (x > 1) {
                x = 1;
            }
            ServerCourse = MathEx.round(MathEx.asin(x) * RAD2DEGFACTOR);
            // A zero difference counts as positive, so due east (dLat = 0) gives 90 - 0 = 90 and
            // due north (dLon = 0) gives 90 - 90 = 0.
            ServerLonSign = ToLon - FromLon < 0 ? -1 : 1;
            ServerLatSign = ToLat - FromLat < 0 ? -1 : 1;
            // Maps the first-quadrant angle to a compass course: NE keeps 90 - a, SE becomes 90 +
            // a, SW becomes 270 - a, NW becomes 270 + a. Due south gives 180 and due west gives
            // 270.
            if ((ServerLonSign > 0) && (ServerLatSign > 0)) {
                ServerCourse = 90 - ServerCourse;
            }
            if ((ServerLonSign > 0) && (ServerLatSign < 0)) {
                ServerCourse = ServerCourse + 90;
            }
            if ((ServerLonSign < 0) && (ServerLatSign < 0)) {
                ServerCourse = 270 - ServerCourse;
            }
            if ((ServerLonSign < 0) && (ServerLatSign > 0)) {
                ServerCourse = 270 + ServerCourse;
            }
            Course = (int) ServerCourse;
        }
        return Course;
    }

    /**
     * Calculate course
     *
     * @param P0 , P1 Used for SphereLength
     * @return course integer representing a base course in [degrees] in range [0..360)
     */
    public static int CalculateCourse(Coordinate P0, Coordinate P1) {
        return CalculateCourse(P0.longitude, P0.latitude, P1.longitude, P1.latitude);
    }

    /**
     * Calculate course difference
     *
     * @param C1 course N1
     * @param C2 course N2
     * @return course difference
     */
    public static int CalculateCourseDiff(int C1, int C2) {
        // Shortest angular gap between two courses. Example: 350 and 10 give 340, so C1 becomes
        // -10 and the result is 20. Inputs in 0..360 yield 0..180.
        if (C1 - C2 > 180) {
            C1 = C1 - 360;
        } else if (C2 - C1 > 180) {
            C1 = C1 + 360;
        }
        return Math.abs(C1 - C2);
    }

    public static double DegMinToDegrees(double DegMin) {
        // Input is packed as DDMM.mmm. Example: 4807.5 gives deg 48 and Min 7.5, so the result is
        // 48.125. Negative input truncates toward zero, so -4807.5 gives -48.125.
        int deg = (int) (DegMin / 100);
        double Min = DegMin - deg * 100.0;
        return deg + Min / 60;
    }

    public static double DegMinToRad(double DegMin) {
        double Deg = DegMinToDegrees(DegMin);
        return MathEx.degreeToRad(Deg);
    }

    /**
     * Calculate distance between two positions on the global coordinate frame
     *
     * @param FromLon,FromLat , ToLon,ToLat Used for SphereLength
     * @return distance between two positions Used for SphereLength
     */
    public static double DistanceBetween(double FromLon, double FromLat, double ToLon, double ToLat) {
        // Flat approximation scaled at FromLat, meant for short distances. The north-south leg
        // uses the polar radius and the east-west leg the equatorial radius.
        double CosLat = Math.cos(DEG2RADFACTOR * FromLat);
        double P = KPolarRadius * (DEG2RADFACTOR * (ToLat - FromLat));
        double D = KEquatorialRadius * CosLat * (DEG2RADFACTOR * (ToLon - FromLon));
        return Math.sqrt((P * P) + (D * D));
    }

    /**
     * Calculate distance between two positions on the global coordinate frame
     *
     * @param P0 , P1 Used for SphereLength
     * @return distance between two positions Used for SphereLength
     */
    public static double DistanceBetween(Coordinate P0, Coordinate P1) {
        // Writes a log entry on every call, in addition to the calculation.
        SysLogFile.getInstance().saveLogs(
                "Distance between " + P0.longitude + ";" + P0.latitude + " and  " + P1.longitude + " ; " + P1.latitude);
        return DistanceBetween(P0.longitude, P0.latitude, P1.longitude, P1.latitude);
    }

    /**
     * Returns the direction of A→B in whole degrees, counterclockwise from east, with the
     * longitude difference scaled by cos(BLat). The result lies in 1..360, so due east gives 360,
     * not 0.
     */
    static int EquatorialAngle(double ALon, double ALat, double BLon, double BLat) {
        int Angle1, Angle2;
        double LatDiff = BLat - ALat;
        double LonDiff = BLon - ALon;
        double CosLat = Math.cos(DEG2RADFACTOR * BLat);
        LonDiff = LonDiff * CosLat;
        double AB = Math.sqrt(LonDiff * LonDiff + LatDiff * LatDiff);
        double ss = LatDiff / AB;
        double aa = MathEx.asin(ss);
        Angle1 = (int) MathEx.round(aa * RAD2DEGFACTOR);
        // asin alone cannot tell 30 from 150. Angle2 is the other angle with the same sine, and
        // the acos check below picks between the two.
        Angle2 = 180 - Angle1;
        if (Angle1 <= 0) {
            Angle1 += 360;
        }
        double ll = LonDiff / AB;
        double ajj = MathEx.acos(ll);
        int Angle1p = (int) MathEx.round(ajj * RAD2DEGFACTOR);
        int Angle2p = 360 - Angle1p;
        // Both angles are rounded separately, so they are compared with a 3-degree tolerance. The
        // 357 bound catches agreement across the wrap, e.g. 360 against 0.
        if (Math.abs(Angle1 - Angle1p) <= 3 || Math.abs(Angle1 - Angle1p) >= 357) {
            return Angle1;
        }
        if (Math.abs(Angle1 - Angle2p) <= 3 || Math.abs(Angle1 - Angle2p) >= 357) {
            return Angle1;
        }
        return Angle2;
    }

    /**
     * returns the index of the point on the route that is closest to the current position
     *
     * @param Ps      - array of coordinates representing the route points
     * @param Current the current position
     * @return the index of the closest point on the route to the current position
     */
    public static int IndexOfClosestPointInArray(Coordinate Current, Coordinate[] Ps) {
        if (Ps.length < 2) {
            return 0;
        }
        int iFoundPoly = 0;
        double Dist = Current.QuadDist(Ps[0].longitude, Ps[0].latitude);
        double D;
        int I;
        for (I = 1; I < Ps.length; I++) {
            D = Current.QuadDistToLine(Ps[I - 1], Ps[I]);
            // Strict comparison, so on a tie the earliest segment wins.
            if (D < Dist) {
                iFoundPoly = I;
                Dist = D;
            }
        }
        return iFoundPoly;
    }

    /**
     * Calculates which part of the route is passed, up to the point closest to the current position.
     *
     * @param Current current position
     * @param Ps      points on the route
     * @return passed meters on segment
     */
    public static int PassedMetersOnSegment(Coordinate Current, Coordinate[] Ps) {
        if (Ps.length < 2) {
            return 0;
        }
        int iFoundPoly = IndexOfClosestPointInArray(Current, Ps);
        // Index 0 is treated as the first segment so that iFoundPoly - 1 stays a valid index.
        if (iFoundPoly == 0) {
            iFoundPoly = 1;
        }
        // The projection goes into the shared static helperCoordinate, so calls to this method and
        // to RemainingMetersOnSegment must not overlap.
        Current.ClosestPointOnLine(Ps[iFoundPoly - 1], Ps[iFoundPoly], helperCoordinate);
        // Meters from the start of the found segment to the projection, plus all full segments
        // before it.
        double Dist = SphereLength(helperCoordinate, Ps[iFoundPoly - 1]);
        int I;
        for (I = 1; I < iFoundPoly; I++) {
            Dist = Dist + SphereLength(Ps[I - 1], Ps[I]);
        }
        return (int) MathEx.round(Dist);
    }

    /**
     * returns meters until endLocation (target location) of a segment
     *
     * @param Current the current position
     * @param Ps      points on the route
     * @return meters until endLocation (target location) of a segment
     */
    public static int RemainingMetersOnSegment(Coordinate Current, Coordinate[] Ps) {
        if (Ps == null) {
            throw new IllegalArgumentException("Coordinates list must not be null");
        }
        if (Ps.length < 2) {
            return 0;
        }
        int iFoundPoly = IndexOfClosestPointInArray(Current, Ps);
        if (iFoundPoly == 0) {
            iFoundPoly = 1;
        }
        Current.ClosestPointOnLine(Ps[iFoundPoly - 1], Ps[iFoundPoly], helperCoordinate);
        // Meters from the projection to the end of the found segment, plus all segments after it.
        double Dist = SphereLength(helperCoordinate, Ps[iFoundPoly]);
        int I;
        for (I = iFoundPoly + 1; I < Ps.length; I++) {
            Dist = Dist + SphereLength(Ps[I - 1], Ps[I]);
        }
        return (int) MathEx.round(Dist);
    }

    static double SLClose(double FromLon, double FromLat, double ToLon, double ToLat) {
        // Flat approximation with the mean radius, scaled by cos(FromLat). CalculateCourse divides
        // by this length.
        double KR = Math.cos(DEG2RADFACTOR * FromLat) * KEarthRadius;
        double Y = (DEG2RADFACTOR * (ToLat - FromLat)) * KEarthRadius;
        double X = (DEG2RADFACTOR * (ToLon - FromLon)) * KR;
        return Math.sqrt(X * X + Y * Y);
    }

    static double SLClose(Coordinate P0, Coordinate P1) {
        return SLClose(P0.longitude, P0.latitude, P1.longitude, P1.latitude);
    }

    /**
     * calculates the sphere length between two points given by the longitude and latitude attributes.
     *
     * @param FromLon
     * @param FromLat
     * @param ToLon
     * @param ToLat
     * @return the distance in meters between the two points
     */
    static double SphereLength(double FromLon, double FromLat, double ToLon, double ToLat) {
        double p1a = FromLat * DEG2RADFACTOR;
        double p1b = FromLon * DEG2RADFACTOR;
        double p2a = ToLat * DEG2RADFACTOR;
        double p2b = ToLon * DEG2RADFACTOR;
        double HalfPI = Math.PI / 2.0;
        // Spherical law of cosines: sin(π/2 - lat) equals cos(lat), so D is the cosine of the
        // central angle between the two points.
        double D = ((Math.cos(p1b - p2b) * Math.sin(HalfPI - p1a) * Math.sin(HalfPI - p2a))
                + (Math.cos(HalfPI - p1a) * Math.cos(HalfPI - p2a)));
        // Rounding can take D just outside [-1, 1], where acos would return NaN.
        if (D < -1.0) {
            D = -1.0;
        }
        if (D > 1.0) {
            D = 1.0;
        }
        D = MathEx.acos(D) * KEarthRadius;
        return Math.max(0, D);
    }

    /**
     * calculates the sphere length between two points given by the longitude and latitude attributes.
     */
    public static double SphereLength(Coordinate P0, Coordinate P1) {
        return SphereLength(P0.longitude, P0.latitude, P1.longitude, P1.latitude);
    }

    /**
     * @param Ref
     * @param dx  dx and dy in meters
     * @param dy
     */
    public static void SphereOffset(Coordinate Ref, double dx, double dy, Coordinate dest) {
        // Inverse of the DistanceBetween approximation, using dx meters east and dy meters north.
        // Example: dy = 6356.75 m adds 0.001 rad ≈ 0.0573° of latitude. The result is narrowed to
        // float.
        double l = dx / (KEquatorialRadius * Math.cos(DEG2RADFACTOR * Ref.latitude));
        double P = DEG2RADFACTOR * Ref.longitude;
        double D = KPolarRadius;
        dest.longitude = (float) (RAD2DEGFACTOR * (P + l));
        dest.latitude = (float) (RAD2DEGFACTOR * (DEG2RADFACTOR * Ref.latitude + dy / D));
    }

    /**
     * Calculates new X coordinate.
     *
     * @param Ref
     * @param dx  meters
     * @param dy  meters
     * @return longitude
     */
    public static double SphereOffsetX(Coordinate Ref, double dx, double dy) {
        // Ignores dy and returns a double, unlike SphereOffset.
        double l = dx / (KEquatorialRadius * Math.cos(DEG2RADFACTOR * Ref.latitude));
        double P = DEG2RADFACTOR * Ref.longitude;
        return RAD2DEGFACTOR * (P + l);
    }

    /**
     * Calculates new Y coordinate.
     *
     * @param Ref
     * @param dx  meters
     * @param dy  meters
     * @return latitude
     */
    public static double SphereOffsetY(Coordinate Ref, double dx, double dy) {
        double D = KPolarRadius;
        return RAD2DEGFACTOR * (DEG2RADFACTOR * Ref.latitude + dy / D);
    }

    /**
     * Given the index of the closest vertex, this picks the adjacent segment nearer to Current.
     * Neighbours, which needs at least two slots, receives its start and end, and the return value
     * is the start index. A single point fills both slots with that point.
     */
    public static int TwoClosestPoints(Coordinate Current, Coordinate[] Ps, int IndexOfClosestPoint,
            Coordinate[] Neighbours) {
        Coordinate C0, C1;
        if (Ps.length == 1) {
            Neighbours[0] = Ps[0];
            Neighbours[1] = Ps[0];
            IndexOfClosestPoint = 0;
            return IndexOfClosestPoint;
        }
        Coordinate Closest = Ps[IndexOfClosestPoint];
        if (IndexOfClosestPoint == 0) {
            C0 = Closest;
            C1 = Ps[IndexOfClosestPoint + 1];
        } else {
            if (IndexOfClosestPoint == Ps.length - 1) {
                C0 = Ps[IndexOfClosestPoint - 1];
                C1 = Closest;
                IndexOfClosestPoint = IndexOfClosestPoint - 1;
            } else {
                // On equal distances the forward segment Ps[i]→Ps[i+1] is chosen.
                if (Current.QuadDist(Ps[IndexOfClosestPoint - 1].longitude, Ps[IndexOfClosestPoint - 1].latitude) < Current
                        .QuadDist(Ps[IndexOfClosestPoint + 1].longitude, Ps[IndexOfClosestPoint + 1].latitude)) {
                    C0 = Ps[IndexOfClosestPoint - 1];
                    C1 = Closest;
                    IndexOfClosestPoint = IndexOfClosestPoint - 1;
                } else {
                    C0 = Closest;
                    C1 = Ps[IndexOfClosestPoint + 1];
                }
            }
        }
        Neighbours[0] = C0;
        Neighbours[1] = C1;
        return IndexOfClosestPoint;
    }

    /**
     * @param dx            - distance in pixels on east-west axis
     * @param dy            - distance in pixels on north-south axis
     * @param Zoom          - meters per pixel
     * @param Rotation      - rotation in map
     * @param StartPt       - start lon lat
     * @param dest          - the coordinate to fill, or null to create a new one
     * @return new coordinate
     */
    public static Coordinate computeNewCoordinate(Coordinate StartPt, int dx, int dy, int Zoom, int Rotation,
            Coordinate dest) {
        double iCurDx = dx;
        double iCurDy = dy;
        // Only positive rotations are applied. getCourse gives a clockwise angle from +dy, and the
        // vector is rebuilt with sin for x and cos for y.
        if (Rotation > 0) {
            int rotatedCourse = (getCourse(iCurDx, iCurDy) + Rotation) % 360;
            double dist = Math.sqrt(iCurDx * iCurDx + iCurDy * iCurDy);
            iCurDx = MathEx.sin(rotatedCourse) * dist;
            iCurDy = MathEx.cos(rotatedCourse) * dist;
        }
        // Screen y grows downward while latitude grows northward.
        iCurDy *= -1;
        // Example: dx = 10 px at Zoom 5 m/px is 50 m east. At the equator that adds 50 / 111319.49
        // ≈ 0.00045° of longitude.
        float lon = StartPt.longitude + (float) (iCurDx * (Zoom / getMeterPerDegreeLon(StartPt.latitude)));
        float lat = StartPt.latitude + (float) (iCurDy * Zoom / METER_PER_DEGREE_LAT);
        if (dest == null) {
            dest = new Coordinate();
        }
        dest.Set(lon, lat);
        return dest;
    }

    public static void computeNewCoordinate(Coordinate StartCoordinate, int CourseInDegrees, double DistanceInMeters,
            Coordinate EndCoordiate) {
        // Course 0 moves north (sin 0 = 0 east) and course 90 moves east.
        double Rotation = MathEx.sin(CourseInDegrees);
        double Zoom = MathEx.cos(CourseInDegrees);
        double dx = Rotation * DistanceInMeters;
        double dy = Zoom * DistanceInMeters;
        SphereOffset(StartCoordinate, dx, dy, EndCoordiate);
    }

    /**
     * @param StartPt  - coordinate
     * @param EndPt    - coordinate
     * @param Zoom     - meters per pixel
     * @param Rotation
     * @param dest     - the destination pixel location
     * @return distance in pixels stored into an instance of the class Point. Pixel distance is affected by zoom and
     * rotation
     */
    public static Point computePixelDistance(Coordinate StartPt, Coordinate EndPt, int Zoom, int Rotation, Point dest) {
        if (dest == null) {
            dest = new Point();
        }
        float dLon = EndPt.longitude - StartPt.longitude;
        float dLat = EndPt.latitude - StartPt.latitude;
        // The reverse of computeNewCoordinate: degree differences become meters, then pixels at
        // Zoom meters per pixel. They are then rotated, and y is negated for the screen.
        double dx = dLon * getMeterPerDegreeLon(StartPt.latitude) / Zoom;
        double dy = dLat * METER_PER_DEGREE_LAT / Zoom;
        if (Rotation > 0) {
            double dist = Math.sqrt(dx * dx + dy * dy);
            int rotatedCourse = (getCourse(dx, dy) + Rotation) % 360;
            dx = MathEx.sin(rotatedCourse) * dist;
            dy = MathEx.cos(rotatedCourse) * dist;
        }
        dest.iX = (int) MathEx.round(dx);
        dest.iY = (int) MathEx.round(-dy);
        return dest;
    }

    /**
     * Returns the Mercator coordinates for a WGS84 coordinate
     *
     * @param longitudeWgs84
     * @param latitudeWgs84
     * @return the equivalent Mercator coordinates of the given Wgs84 coordinates.
     */
    public static Point convertToMercator(float longitudeWgs84, float latitudeWgs84) {
        // a = π/4 + lat/2 in radians. ln(tan a) is the Mercator y in radians, which is divided
        // into degrees so it can be scaled like longitude. Latitude 0 gives tan(π/4) = 1 and y =
        // 0. At ±90 the logarithm diverges.
        double a = (90.0F + latitudeWgs84) * Math.PI / 360.0;
        float b = (float) (Math.log((float) Math.tan(a)) / DEG2RADFACTOR);
        // 20037508.34 is half the width of the Mercator world in meters
        float x = (float) (longitudeWgs84 * 20037508.34 / 180.0);
        float y = (float) (b * 20037508.34 / 180.0);
        // y is negated so that north is up in screen orientation. Both values are truncated to
        // int.
        return new Point((int) x, -(int) y);
    }

    public static double getAngleBetweenCourses(double course1, double course2) {
        // Gives 180 for equal courses and 0 for opposite ones. Example: 0 and 90 give 90, and 350
        // and 10 give 160.
        if (course1 > course2) {
            return Math.abs(course2 - course1 + 180);
        } else {
            return Math.abs(course2 - course1 - 180);
        }
    }

    /**
     * Clockwise angle from +dy in whole degrees. Example: (1, -1) gives atan(-1) + π = 135 and
     * (-1, 1) gives 315. Rounding can yield 360.
     */
    public static int getCourse(double dx, double dy) {
        double result;
        // A zero vector falls into this branch and gives 90.
        if (dy == 0) {
            if (dx < 0) {
                result = 3.0 * Math.PI / 2.0;
            } else {
                result = Math.PI / 2.0;
            }
        } else {
            if (dx == 0) {
                if (dy >= 0) {
                    result = 0;
                } else {
                    result = Math.PI;
                }
            } else {
                result = MathEx.atan(dx / dy);
                if (dy < 0) {
                    result = result + Math.PI;
                } else {
                    if (dx < 0) {
                        result = result + 2 * Math.PI;
                    }
                }
            }
        }
        return (int) MathEx.round(result * 180 / Math.PI);
    }

    public static double getMeterPerDegreeLon(float latitude) {
        // Latitude is truncated toward zero to whole degrees before the cosine, so 52.9 is scaled
        // as 52.
        return METER_PER_DEGREE_LON * MathEx.cos((int) latitude);
    }

    /**
     * @param source         the point between the two courses
     * @param cs1
     * @param cs2
     * @param seperatingDist the distance between the two points in pixels
     * @param dest           - the two points where the two courses separate
     * @return the two points where the two courses separate
     */
    public static Point[] getPointsBetweenCourses(Point source, int cs1, int cs2, int seperatingDist, Point[] dest) {
        // angle >> 1 halves the angle, rounding down for odd values, e.g. 45 becomes 22.
        int angle = (int) getAngleBetweenCourses(cs1, cs2);
        int course1, course2;
        if (cs1 > cs2) {
            // course1 bisects the gap starting from the larger course, and course2 points the
            // opposite way.
            course1 = (int) PositionSmoother.getRightCourse(cs1 + (angle >> 1));
        } else {
            course1 = (int) PositionSmoother.getRightCourse(cs2 + (angle >> 1));
        }
        course2 = (int) PositionSmoother.getRightCourse(course1 - 180);
        // A caller array is reused only when it has exactly two slots. Existing Point entries in
        // it are updated in place.
        if (dest == null || dest.length != 2) {
            dest = new Point[2];
        }
        int distBetween = seperatingDist;
        // Only angles of 45 or more stretch the distance, by 1/sin(angle / 2). Narrower angles use
        // seperatingDist unchanged.
        if (angle >= 45) {
            distBetween = (int) MathEx.round(seperatingDist / MathEx.sin((angle >> 1)));
        }
        if (dest[0] == null) {
            dest[0] = new Point(source, course1, distBetween);
        } else {
            dest[0].setPolarPoint(source, course1, distBetween);
        }
        if (dest[1] == null) {
            dest[1] = new Point(source, course2, distBetween);
        } else {
            dest[1].setPolarPoint(source, course2, distBetween);
        }
        return dest;
    }

    /**
     * Returns radius of bounding box in meters.
     *
     * @param boundingBox
     * @return radius in meters.
     */
    public static double getRadiusOfBoundingBox(WgsBoundingBox boundingBox) {
        // Half the distance between the min and max corners, i.e. half the diagonal.
        return WgsPoint.distanceInMeters(boundingBox.getWgsMin(), boundingBox.getWgsMax()) / 2;
    }

    /**
     * Returns the absolute position of a map coordinate on the screen.
     *
     * @param LonLat         - the actual coordinate.
     * @param x_min          - the left side attribute of the Rect on the screen.
     * @param y_min          - the top side attribute of the Rect on the screen.
     * @param Zoom           - m/pixels
     * @param Rotation       - degrees
     * @param StartPt        - the coordinate of the point that indicates the center in the pixel representation
     * @param StartPixelLocX - the x pixel of StartPt on the screen
     * @param StartPixelLocY - the y pixel of StartPt on the screen
     * @param pointOnScreen  - the resulted pixel on the screen
     */
    public static void mapToScreenCoordinates(Coordinate LonLat, int x_min, int y_min, int Zoom, int Rotation,
            Coordinate StartPt, int StartPixelLocX, int StartPixelLocY, Point pointOnScreen) {
        SysLogFile.getInstance().saveLogs("mapToScreen: LonLat: " + LonLat.longitude + " " + LonLat.latitude);
        // deltaPixel is shared static scratch, so overlapping calls overwrite each other's offset.
        // Each call also writes a log entry.
        deltaPixel = computePixelDistance(StartPt, LonLat, Zoom, Rotation, deltaPixel);
        pointOnScreen.setXY((deltaPixel.iX + x_min) - StartPixelLocX, (deltaPixel.iY + y_min) - StartPixelLocY);
    }
}
