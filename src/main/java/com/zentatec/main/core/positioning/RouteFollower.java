package com.zentatec.main.core.positioning;

import android.location.Location;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.routearray.GeoAtom;
import com.zentatec.main.core.routearray.Route;
import com.zentatec.main.core.routearray.RouteArray;
import com.zentatec.main.core.routearray.RouteItem;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.util.MathEx;
import com.zentatec.main.util.SphereGeo;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A pseudo GPS going towards a destination following GPS points
 *
 */
public class RouteFollower extends Positioner implements Runnable {

    /** Frequency of the Location updates */
    public static final float                 UPDATE_FREQUENCY               = 1f;

    /** Factor applied to the default speed */
    public static float                       SPEED_FACTOR                   = 1;
    /** Conversion factor from km/h to m/s */
    protected static final double             KMH_TO_MPS                     = 1000.0 / 3600.0;
    /** Calendar used to compute the fixTime */
    private static Calendar                   calendar                       = Calendar.getInstance();

    /** Default network speed */
    protected static final float              DEFAULT_SPEED                  = 20.0f;
    /** The default speed change per update [km/h] */
    protected static final float              DEFAULT_ACCELERATION           = 5f;

    /** Thread variables */
    private volatile boolean                  activeRouteFollower            = false;
    /**
     * updateInterval is used to compute the speed and to check if we changed the
     * speed from the ui
     */
    private volatile float                    updateInterval                 = UPDATE_FREQUENCY;

    /** Current position */
    protected Coordinate                      currentPosition;
    /** Current speed ( planar ) */
    protected float                           currentSpeed                   = 0;
    /** Route to use with this object */
    protected Route                           currentRoute;
    /** RouteItem to use with this object */
    protected RouteItem                       currentRouteItem;
    /** Speed for the current geoatom */
    protected float                           currentGeoAtomSpeed            = 0;
    /** Current heading move direction */
    protected int                             currentCourse;
    /** Start position */
    protected Position                        startPosition;

    /** The thread */
    protected static Thread                   thread;
    /** The destination */
    protected Coordinate                      destination;

    /** Index of the current ShapePoint */
    protected int                             shapePointIndex;
    /** The index of the first point in the last segment of the route */
    int                                       indexFirstPointInLastSegment   = 0;
    /** Index of the current RouteItem */
    protected int                             routeItemIndex;
    /** Last point of shape points of the last route item traversed */
    protected Coordinate                      lastShapePoint;
    /** The last route item */
    protected boolean                         lastRouteItem                  = false;
    /** If the end point of navigation was reached */
    public boolean                            atDestination                  = false;
    /** Last array length used, to be able to detect when a route array is sent again */
    protected int                             routeItemArrayLength;
    /** If it is time to wait for the next Route packet */
    protected boolean                         waitForNextRoutePacket         = false;

    /** If the pedestrian speed is used (fake route) */
    private static boolean                    pedestrianMode;

    /** Geo atom types with a specific speed. */
    protected static final int[]              DEFAULT_SPEEDFACTOR_KEYS       = new int[] { 1005, 1007, 1010, 1020, 1030, 1040, 1050, 1015, 1025, 1045, 1070, 1080 };
    /** Possible corespondent speed changes */
    protected static final float[]            DEFAULT_SPEEDFACTOR_VALUES     = new float[] { 5.0f, 5.0f, 130, 100, 80, 80, 50, 50, 50, 50, 30, 30 };
    
    
    /**
     * Builds a new RouteFollower with default position.
     */
    public RouteFollower() {
        initialize((float[]) null);
    }

    /**
     * Builds a new RouteFollower with the given position.
     * 
     * @param longitude
     *            Longitude coordinate
     * @param latitude
     *            Latitude coordinate
     */
    public RouteFollower(float longitude, float latitude) {
        initialize(longitude, latitude);
    }

    /**
     * Computes a new coordinate given an azimuth (measured from Y) and a distance to a start
     * coordinate. The result is stored in the given reference to object.
     * 
     * @param coords
     * @param heading
     * @param distance
     * @param dest
     */
    protected static final void computeNewCoordinate(Coordinate coords, int heading, double distance, Coordinate dest) {
        // compute east and north offset
        double north = distance * MathEx.cos(heading);
        // North uses cos and east uses sin, so a heading of 0 gives a purely north offset.
        double east = distance * MathEx.sin(heading);
        SphereGeo.SphereOffset(coords, east, north, dest);
    }

    /**
     * Returns a Position built using the given coordinate, course and speed.
     * 
     * @param coordinate
     * @param course
     * @param speed
     * @return Position created Position
     */
    protected final static Position createPosition(Coordinate coordinate, int course, int speed) {
        // Only course, speed and coordinates are set. The speed is truncated, so 13.9 becomes 13.
        Position retVal = new Position();
        retVal.course = course;
        retVal.speed = speed;
        retVal.longitude = coordinate.longitude;
        retVal.latitude = coordinate.latitude;
        return retVal;
    }

    /**
     * Returns the speed for the current point.
     * 
     * @param geoAtom
     * @return float the speed
     */
    public final static float getSpeed(GeoAtom geoAtom) {
        // Pedestrian (fake route) mode always uses 6 km/h, whatever the geo atom type.
        if (!pedestrianMode) {
            int retVal = geoAtom.getType();
            // The key and value arrays are parallel: a match at index i returns value i.
            for (int i = 0; i < DEFAULT_SPEEDFACTOR_KEYS.length; i++) {
                if (DEFAULT_SPEEDFACTOR_KEYS[i] == retVal) {
                    return DEFAULT_SPEEDFACTOR_VALUES[i];
                }
            }
            // Types not in the table get 20 km/h times SPEED_FACTOR; the table values are not
            // scaled.
            return DEFAULT_SPEED * SPEED_FACTOR;
        } else {
            return 6;
        }
    }

    /**
     * Initializes all the necessary fields and starts the thread.
     * 
     * @param coords
     *            The necessary coordinates [Longitude, Latitude]
     */
    private void initialize(float... coords) {
        atDestination = false;
        currentCourse = 0;
        currentGeoAtomSpeed = 0;
        currentPosition = null;
        currentRoute = null;
        currentRouteItem = null;
        currentSpeed = 0;
        destination = null;
        indexFirstPointInLastSegment = 0;
        lastRouteItem = false;
        lastShapePoint = null;
        routeItemArrayLength = 0;
        routeItemIndex = 0;
        shapePointIndex = 0;
        waitForNextRoutePacket = false;
        // default start position
        if (coords == null) {
            startPosition = new Position(13.41484f, 52.49866f, 320, 20);
        } else {
            startPosition = new Position(coords[0], coords[1], 320, 20);
        }
        SysLogFile.getInstance().saveLogs("Start position: " + startPosition);

        active = true;
        activeRouteFollower = true;
        // The thread field is static. While an earlier instance's thread is alive, no new thread
        // starts, so this instance's run loop does not execute.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }

    }

    public void decreaseSpeed() {
        // Both the sleep length and the step length depend on updateInterval. A factor of 1.2
        // takes 1.0 to 1.2 here, or to about 0.833 in increaseSpeed.
        updateInterval *= 1.2f;
    }

    public float getSpeedFactor() {
        return updateInterval;
    }

    public void increaseSpeed() {
        updateInterval /= 1.2f;
    }

    /**
     * Does nothing.
     * 
     * @see com.zentatec.main.core.positioning.Positioner#locationChanged(android.location.Location)
     */
    @Override
    protected void locationChanged(Location location) {
    }

    /** Does nothing. */
    @Override
    public void pause() {

    }

    /** Does nothing. */
    @Override
    public void resume() {

    }

    /**
     * Moves along the shapePoints between position and destination
     */
    @Override
    public void run() {
        float distanceToTravel;
        float remainingDistance;
        Position position = null;
        while (activeRouteFollower) {
            long t1 = System.currentTimeMillis();
            // Work on local copies of the indices. They are written back only at the end of a tick
            // that reaches it, so if the tick throws, the fields keep their earlier values.
            int shapePointIndex = this.shapePointIndex;
            int routeItemIndex = this.routeItemIndex;
            if (currentRoute == null || currentRoute.getRouteItems() == null) {
                sendUpdate(startPosition);
            } else {
                // The route item count changed, so a packet was added or replaced. Find the
                // current item again by equals; if it appears more than once, the last match wins.
                if (currentRouteItem != null && (currentRoute.getRouteItems().length > routeItemArrayLength || currentRoute.getRouteItems().length < routeItemArrayLength)) {
                    for (int i = 0; i < currentRoute.getRouteItems().length; i++) {
                        if (currentRouteItem.equals(currentRoute.getRouteItem(i))) {
                            routeItemIndex = i;
                        }
                    }
                    // The array grew while the follower was parked at the end of the known items,
                    // so continue into the item that follows.
                    if (routeItemArrayLength < currentRoute.getRouteItems().length && waitForNextRoutePacket) {
                        waitForNextRoutePacket = false;
                        ++routeItemIndex;
                        currentRouteItem = currentRoute.getRouteItem(routeItemIndex);
                    }
                    routeItemArrayLength = currentRoute.getRouteItems().length;
                }
                // there is a route
                try {
                    Coordinate[] tmpShapePoints = currentRoute.getRouteItem(routeItemIndex).getCoordinates();
                    Coordinate[] shapePoints = tmpShapePoints;
                    SysLogFile.getInstance().saveLogs("Route follower shape points " + tmpShapePoints);
                    // A route item with a single shape point is padded to two identical points.
                    // This gives one zero-length segment, so a course can be computed and the
                    // segment loop runs.
                    if (tmpShapePoints.length == 1) {
                        shapePoints = new Coordinate[2];
                        if (lastShapePoint == null) {
                            shapePoints[0] = startPosition;
                        } else {
                            shapePoints[0] = lastShapePoint;
                        }
                        shapePoints[1] = shapePoints[0];
                    }
                    if (shapePoints.length >= 2) {
                        // First tick on a route: place the follower on the first shape point at
                        // speed 0 and compute only the course. Movement starts on the next tick.
                        if (currentPosition == null) {
                            // first position is set
                            currentRouteItem = currentRoute.getRouteItem(0);
                            currentPosition = shapePoints[0];
                            currentGeoAtomSpeed = getSpeed(currentRoute.getRouteItem(0).getGeoAtom());

                            currentCourse = SphereGeo.CalculateCourse(currentPosition, shapePoints[1]);
                            position = createPosition(currentPosition, currentCourse, (int) currentSpeed);

                            SysLogFile.getInstance().saveLogs("Starting position set");
                            SysLogFile.getInstance().saveLogs("course             = " + currentCourse);
                            SysLogFile.getInstance().saveLogs("Geo Atom speed              = " + currentGeoAtomSpeed);
                            SysLogFile.getInstance().saveLogs("shapePoints.length = " + shapePoints.length);
                            SysLogFile.getInstance().saveLogs("number of segments = " + (shapePoints.length - 1));
                        } else {
                            // moves to next position
                            if (currentSpeed < currentGeoAtomSpeed) {
                                // Speed moves toward the geo atom speed by at most 5 km/h per tick
                                // and never overshoots it. For example, with a target of 13 the
                                // speed goes 0, 5, 10, then 13 instead of 15.
                                if (currentSpeed + DEFAULT_ACCELERATION > currentGeoAtomSpeed) {
                                    currentSpeed = currentGeoAtomSpeed;
                                } else {
                                    currentSpeed += DEFAULT_ACCELERATION;
                                }
                                SysLogFile.getInstance().saveLogs("currentSpeed = " + currentSpeed);
                                // if we have to decrease the speed according to the slower geoatom
                            } else if (currentSpeed > currentGeoAtomSpeed) {
                                // Braking follows the same rule: it drops by 5 km/h per tick and
                                // is clamped at the target.
                                if ((currentSpeed - DEFAULT_ACCELERATION) < currentGeoAtomSpeed) {
                                    currentSpeed = currentGeoAtomSpeed;
                                } else {
                                    currentSpeed -= DEFAULT_ACCELERATION;
                                }
                                SysLogFile.getInstance().saveLogs("currentSpeed = " + currentSpeed);
                            }
                            // Metres moved this tick: km/h converted to m/s, divided by
                            // updateInterval. At 50 km/h and interval 1.0 this is about 13.9 m. At
                            // interval 0.5 it is about 27.8 m, every half second.
                            distanceToTravel = (float) (currentSpeed * KMH_TO_MPS / (updateInterval));
                            // On the segment that holds the destination, measure to the
                            // destination instead of to the segment's end point.
                            if (lastRouteItem && shapePointIndex == indexFirstPointInLastSegment) {
                                remainingDistance = (float) SphereGeo.DistanceBetween(currentPosition, destination);
                            } else {
                                if (waitForNextRoutePacket) {
                                    // While parked, the remaining distance is 0, and the segment
                                    // loop below does not run.
                                    remainingDistance = 0;
                                } else {
                                    remainingDistance = (float) SphereGeo.DistanceBetween(currentPosition,
                                            shapePoints[shapePointIndex + 1]);
                                }
                            }
                            SysLogFile.getInstance().saveLogs("remaining distance = " + remainingDistance);
                            SysLogFile.getInstance().saveLogs("Distance to travel = " + distanceToTravel);

                            // enters loop to traverse all segments for the currently
                            // required
                            // distance traveled
                            while (distanceToTravel > remainingDistance && atDestination == false && waitForNextRoutePacket == false) {
                                // This is the end of the current route item: either its last
                                // segment, or the segment that holds the destination.
                                if (shapePointIndex == shapePoints.length - 2 || (lastRouteItem && shapePointIndex == indexFirstPointInLastSegment)) {
                                    if (routeItemIndex + 1 < currentRoute.getRouteItems().length) {
                                        lastShapePoint = shapePoints[shapePoints.length - 1];
                                        ++routeItemIndex;
                                        currentRouteItem = currentRoute.getRouteItem(routeItemIndex);
                                        shapePoints = currentRouteItem.getCoordinates();

                                        if (shapePoints.length == 1) {
                                            shapePoints = new Coordinate[] { lastShapePoint,
                                                    currentRouteItem.getFirstCoordinate() };
                                        }
                                        currentGeoAtomSpeed = getSpeed(currentRoute.getRouteItem(routeItemIndex)
                                                .getGeoAtom());
                                        currentPosition = shapePoints[0];

                                        // Distance left over from the finished item carries into
                                        // the next one, so a tick that crosses an item boundary
                                        // loses no distance.
                                        distanceToTravel -= remainingDistance;
                                        System.out.println("Distance to travel in next route item = " + distanceToTravel);
                                        SysLogFile.getInstance().saveLogs("");
                                        System.out
                                                .println("--------------- Entering route item " + routeItemIndex
                                                        + " -----------------");
                                        System.out.println("course             = " + currentCourse);
                                        System.out.println("Geo Atom speed     = " + currentGeoAtomSpeed);
                                        System.out.println("shapePoints.length = " + shapePoints.length);
                                        System.out.println("number of segments = " + (shapePoints.length - 1));

                                        // In the final item, a destination closer than the item's
                                        // end point lies inside the item. Its segment starts at
                                        // the first of the two shape points closest to the
                                        // destination; if that point appears more than once, the
                                        // last match is used.
                                        if (routeItemIndex == currentRoute.getRouteItems().length - 1) {
                                            float lastSegmentDistance = (float) SphereGeo.DistanceBetween(currentPosition,
                                                    shapePoints[shapePoints.length - 1]);
                                            if (((float) SphereGeo.DistanceBetween(currentPosition, destination)) <= lastSegmentDistance) {
                                                lastRouteItem = true;
                                                int closestIndex = SphereGeo.IndexOfClosestPointInArray(destination,
                                                        shapePoints);
                                                System.out.println("closest index = " + closestIndex);
                                                Coordinate[] twoClosestPoints = new Coordinate[2];
                                                SphereGeo.TwoClosestPoints(destination, shapePoints, closestIndex,
                                                        twoClosestPoints);
                                                for (int i = 0; i < shapePoints.length; i++) {
                                                    if (shapePoints[i].equals(twoClosestPoints[0])) {
                                                        indexFirstPointInLastSegment = i;
                                                    }
                                                }
                                            }
                                            shapePointIndex = 0;
                                        } else {
                                            shapePointIndex = 0;
                                        }
                                    }

                                    else if (lastRouteItem && shapePointIndex == indexFirstPointInLastSegment) {
                                        // last point of last route item
                                        currentPosition = destination;
                                        atDestination = true;
                                        currentSpeed = 0;
                                    } else {
                                        // No further route item is known yet: stand at the next
                                        // shape point, report speed 0 and wait until a longer
                                        // route array arrives.
                                        shapePointIndex++;
                                        currentPosition = shapePoints[shapePointIndex];
                                        distanceToTravel -= remainingDistance;
                                        shapePointIndex = 0;
                                        waitForNextRoutePacket = true;
                                    }
                                    // moves to next segment
                                } else {
                                    // A plain segment boundary: jump to the next shape point and
                                    // carry on with the distance that is left.
                                    shapePointIndex++;
                                    currentPosition = shapePoints[shapePointIndex];
                                    distanceToTravel -= remainingDistance;
                                    System.out.println("Distance to travel in next segment = " + distanceToTravel);
                                    SysLogFile.getInstance().saveLogs("");
                                    SysLogFile.getInstance().saveLogs("Entering next segment");
                                }
                                // computes length of new segment
                                if (!atDestination && waitForNextRoutePacket == false) {
                                    if (lastRouteItem && shapePointIndex == indexFirstPointInLastSegment) {
                                        // if the remainingDistance is for the last segment
                                        // the destination point is used instead of the
                                        // first point of next segment
                                        remainingDistance = (float) SphereGeo.DistanceBetween(currentPosition, destination);
                                    } else {
                                        remainingDistance = (float) SphereGeo.DistanceBetween(currentPosition,
                                                shapePoints[shapePointIndex + 1]);
                                    }
                                    System.out.println("distance of new segment = " + remainingDistance);
                                    System.out.println("distance to travel from last segment = " + distanceToTravel);
                                }
                            }

                            // case of end of path mandatory
                            if (atDestination) {
                                position = createPosition(currentPosition, currentCourse, (int) currentSpeed);

                                setActive(false);

                                // case of waiting for new route array after all current points are processed
                            } else if (waitForNextRoutePacket) {
                                // While parked, speed is reported as 0, but currentSpeed is kept
                                // for when movement resumes.
                                position = createPosition(currentPosition, currentCourse, 0);

                            //normal case
                            } else {
                                // computes new position
                                currentCourse = SphereGeo.CalculateCourse(currentPosition,
                                        shapePoints[shapePointIndex + 1]);
                                // After the loop, the leftover step is no longer than the distance
                                // to the next shape point, so this move does not pass it. The
                                // new coordinate is written to a separate object.
                                Coordinate newPosition = new Coordinate();
                                computeNewCoordinate(currentPosition, currentCourse, distanceToTravel, newPosition);
                                currentPosition = newPosition;
                                position = createPosition(currentPosition, currentCourse, (int) currentSpeed);

                            }
                        }
                        sendUpdate(position);

                        this.shapePointIndex = shapePointIndex;
                        this.routeItemIndex = routeItemIndex;
                    }

                } catch (OutOfMemoryError e) {
                    // ignored
                } catch (Throwable e) {
                    System.out.println("Error retrieving new position from RouteArray. " + e);
                    e.printStackTrace();
                }
            }
            try {
                // computes the time required to send the position information
                float targetInterval = updateInterval;
                // Sleep for whatever is left of the interval after this tick's work. For example,
                // with updateInterval 1.0 and 120 ms of work, it sleeps 880 ms. A negative result
                // skips sleeping.
                long sleepInterval = (long) (targetInterval * 1000 - (System.currentTimeMillis() - t1));

                // stops sleeping early if the update interval changes meanwhile
                while (sleepInterval > 0) {
                    // Sleep in slices of at most 500 ms so the interval check above runs at least
                    // twice a second.
                    Thread.sleep(sleepInterval > 500 ? 500 : sleepInterval);
                    // If the UI changed updateInterval during the sleep, stop waiting so the new
                    // rate takes effect within 500 ms instead of after the old full interval.
                    if (1e-8f < Math.abs(targetInterval - updateInterval)) {
                        break;
                    }
                    // For example, 880 ms sleeps 500 and then 380; the count reaches -120 and the
                    // loop ends.
                    sleepInterval -= 500;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares the position for the current coordinates and notify the
     * PositionListener
     * 
     * @param position
     *            The position
     */
    protected final void sendUpdate(Position position) {

        if (position.gpsinfo == null) {
            position.gpsinfo = new GPSInfo();
        }
        position.gpsinfo.checkedSentence = true;
        position.gpsinfo.course = this.currentCourse;
        position.gpsinfo.dilution = 1;
        position.gpsinfo.longitude = position.longitude;
        position.gpsinfo.latitude = position.latitude;
        position.gpsinfo.satellites = 9;
        position.gpsinfo.speedInKmh = (int) this.currentSpeed;
        position.gpsinfo.timestamp = System.currentTimeMillis();

        // Shifting by the current offset makes the default-zone calendar give UTC fields. This
        // offset includes daylight saving.
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now - TimeZone.getDefault().getOffset(now));

        // Packed as HHMMSS; for example, 14:05:09 becomes 140509.
        position.gpsinfo.fixTime = calendar.get(Calendar.HOUR_OF_DAY) * 10000 + calendar.get(Calendar.MINUTE) * 100
                + calendar.get(Calendar.SECOND);

        notifyListeners(position);
    }

    /**
     * Sets the activity state.
     * 
     * @param active
     */
    public synchronized void setActive(boolean active) {
        // Clearing the flag ends the run loop only after the current tick and its sleep. It also
        // clears the shared Positioner.active.
        this.activeRouteFollower = active;
        Positioner.active = active;
    }

    /**
     * Route fake associated to the given coordinate
     * 
     */
    public void setFakeRoute(Coordinate newPos) {
        pedestrianMode = true;
        com.zentatec.main.core.Location navDest[] = NavigationModel.getInstance().getDestinations();
        // Index 1 is taken as the final destination, so the model must hold at least two
        // destinations.
        com.zentatec.main.core.Location lastDest = navDest[1];
        currentRoute = Route.getFakeRouteInstance(newPos, lastDest.coordinates);
        // The change check at the start of each tick compares against this count.
        routeItemArrayLength = 1;
        shapePointIndex = 0;
        routeItemIndex = 0;
        destination = lastDest.coordinates;
    }

    /**
     * Sets a new position for the route follower, basically a new route.
     * 
     * @param routeArray
     *            Route array containing information about the entire route.
     */
    public void setRouteArray(RouteArray routeArray) {
        pedestrianMode = false;
        // Only the first route is followed. If it is null, each tick sends startPosition instead.
        currentRoute = (routeArray.getRoute(0));

        SysLogFile.getInstance().saveLogs("SET ROUTE ARRAY ");
        if (null != currentRoute) {
            SysLogFile.getInstance().saveLogs("CURRENT ROUTE ROUTE ITEMS " + currentRoute.getRouteItems());
            routeItemArrayLength = currentRoute.getRouteItems().length;
        }
        shapePointIndex = 0;
        routeItemIndex = 0;
        // currentPosition is not reset, so a new route continues from where the follower is. The
        // destination must not be null, because it is read right away.
        destination = routeArray.getDestinationPoint();
        SysLogFile.getInstance().saveLogs("destination lat = " + destination.latitude);
        SysLogFile.getInstance().saveLogs("destination lon = " + destination.longitude);
    }

    /** Does nothing. */
    @Override
    public void start() {

    }

    /** Stops the Positioner and resets its status in the NavigationModel.  */
    @Override
    public void stop() {
        setActive(false);
        // Because thread is null, the next initialize starts a fresh thread even if the old loop
        // has not exited yet.
        thread = null;
        NavigationModel.getInstance().setPositionerStatus(Positioner.CONNECTING);
    }
}
