package com.zentatec.main.core.mapmatcher;

import com.zentatec.main.core.EngineComponent;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.positioning.GPSInfo;
import com.zentatec.main.core.positioning.pedestrian.WeightedHistoryList;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.util.SphereGeo;

/**
 * This class contains the algorithm to determine the current route position from the GPS data. The steps are:
 * <ul>
 * <li>calculate weighted values for distance and course
 * <li>calculate a average course and average distance by taking the position history into account
 * <li>calculate a smoothed course taking the average and the course between the last gps-position and the current-one into account
 * <li>calculate a smoothed distance taking the average and the distance between last estimation and the current gps-position into account
 * </ul>
 */
public class PositionSmoother implements EngineComponent {

    /**
     * Singleton
     */
    private static PositionSmoother instance;

    /**
     * Previous position
     */
    private Position previousPosition;

    /**
     * Previous estimated position, after smoothing
     */
    private EstimatedPosition previousEstPosition;

    /**
     * Used weighted history list
     */
    private final WeightedHistoryList weightedList = new WeightedHistoryList();

    /**
     * Hold the current position
     */
    private final Position currentPosition = new Position();

    /**
     * Distances shorter than this many metres are scaled down further in getReducedDistance.
     */
    private static final int REDUCE_DISTANCE = 25;

    /**
     * Largest course correction per step, reached only when the course reverses by 180 degrees.
     */
    private static final int MAX_COURSE = 60;

    /**
     * Treats the distance between two updates as metres per second, e.g. 1.38 m gives about 5
     * km/h.
     */
    private static final float DIST2SPEED_FACTOR = 3.6f;//to get km/h ( (m/s/1000) *(3600) => 3.6

    /**
     * Shared scratch object for the intermediate estimates; process() resets it after each
     * successful run.
     */
    private static final EstimatedPosition tempEstimate = new EstimatedPosition();

    /**
     * Speed factor codes returned by getSpeedFactor and switched on in getSmoothedDistance.
     */
    private static final int DECREASE_SPEED = -1;

    private static final int IDEAL_SPEED = 0;

    private static final int INCREASE_SPEED = 1;


    /**
     * Private constructor due the singleton pattern
     */
    private PositionSmoother() {
    }

    /**
     * Weighting (0..100) of the dilution of precision; 0 for no value or a dilution above 6.
     *
     * @param dilution
     * @return
     */
    private static int calculateDOPWeighting(float dilution) {
        int weighting = 0;
        // A dilution of 0 counts as no value. Example: dilution 3 gives 100 - 9 * 100 / 36 = 75,
        // and dilution 6 gives 0.
        if ((dilution != 0) && !(dilution > 6.0f)) {
            weighting = (int) (100 - dilution * dilution * 100 / 36);
        }
        return weighting;
    }

    /**
     * Weighting (0..100) of the distance travelled between two positions.
     *
     * @param previousPosition
     * @param currentPosition
     * @return
     */
    private static int calculateDistWeighting(Position previousPosition, Position currentPosition) {
        int distanceWeighting = 0;
        double d = SphereGeo.DistanceBetween(previousPosition, currentPosition);// the distance in meters travelled between the most recent reported point and the previous point
        // Below 3 km/h (about 0.83 m) and from 12 km/h (about 3.33 m) on, the weighting is 0.
        if (d < (3.0f / DIST2SPEED_FACTOR)) {
            distanceWeighting = 0;
        } else if (d < (12.0f / DIST2SPEED_FACTOR)) {
            // Peaks at 5 km/h. 2.0408 is about 100 / 49, so 12 km/h gives 100 - 49 * 2.0408 = 0
            // and 3 km/h gives about 91.
            double tempD = d * DIST2SPEED_FACTOR - 5;
            distanceWeighting = (int) (100 - (float) (tempD * tempD) * 2.0408);
        }
        return distanceWeighting;
    }

    /**
     * Weighting (0..100) of the number of satellites. Fewer than 3 give no weighting, more than 8 give the full one.
     *
     * @param satellites
     * @return
     */
    private static int calculateSatWeighting(int satellites) {
        int weighting = 0;
        if (satellites < 3) {
            weighting = 0;
        } else if (satellites <= 8) {
            // Integer arithmetic: 3 satellites give 4 * 100 / 64 = 6, and 8 give 49 * 100 / 64 =
            // 76. From 9 on the weighting jumps to 100.
            int tempI = satellites - 1;
            weighting = tempI * tempI * 100 / 64;
        } else if (satellites > 8) {
            weighting = 100;
        }
        return weighting;
    }

    /**
     * Converts the course values to a right course every course in this library should use
     *
     * @param course
     * @return
     */
    public static float getRightCourse(float course) {
        // Java's % keeps the sign, e.g. -370 becomes -10, which is then lifted to 350. Exactly 360
        // is kept, so the result lies in 0..360.
        if (course > 360.0f || course < -360.0f) {
            course = course % 360;
        }
        if (course < 0) {
            course += 360.0f;
        }
        return course;
    }

    /**
     * Get correct course
     *
     * @param previousCourse
     * @param course
     * @param maxCourse
     * @return
     */
    private static float getCorrectedCourse(float previousCourse, float course, int maxCourse) {
        float courseDiff = getCourseChange(previousCourse, course);
        // maxCourse must be positive. The cap keeps max at 2 or more, so the integer division by
        // maxCourse never yields 0.
        if (maxCourse > 180) {
            maxCourse = 180;
        }
        final int max = 360 / maxCourse;
        // Keeps the denominator (360 - |diff|) from becoming zero.
        if ((int) Math.abs(courseDiff) != 360) {
            // Example with max 6: a 90 degree change moves the course by 90 * 360 / (270 * 6) = 20
            // degrees, and a 180 degree change moves it by 60.
            float courseFactor = (courseDiff * 360) / ((360 - Math.abs(courseDiff)) * max);
            course = previousCourse + courseFactor;
        }
        return getRightCourse(course);
    }

    /**
     * Signed course change in the range -180..180 degrees.
     *
     * @param twoJ
     * @param currentCourse
     * @return
     */
    private static float getCourseChange(float twoJ, float currentCourse) {
        float diff = 0;
        // Wraps across north, e.g. 350 to 10 gives -340 + 360 = 20. Equal courses give 0.
        if (twoJ > currentCourse) {
            diff = currentCourse - twoJ;

            if (diff < -180) {
                diff += 360;
            }
        } else if (currentCourse > twoJ) {
            diff = currentCourse - twoJ;
            if (diff > 180) {
                diff -= 360;
            }
        }
        return diff;
    }

    /**
     * Returns only instance of this singleton class
     *
     * @return
     */
    public static PositionSmoother getInstance() {
        if (instance == null) {
            instance = new PositionSmoother();
        }
        return instance;
    }

    /**
     * Reduces the distance by the quality, and further for distances shorter than maxVal.
     *
     * @param distance
     * @param quality
     * @param maxVal
     * @return
     */
    private double getReducedDistance(double distance, double quality, int maxVal) {
        double factor = quality;
        // Short distances shrink quadratically. Example: 10 m at quality 0.5 gives 10 * 0.5 * 10 /
        // 25 = 2 m, while 40 m gives 20 m.
        if (maxVal > distance) {
            factor *= distance / maxVal;
        }
        return distance * factor;
    }

    /**
     * Course between the previous estimation and the new one, corrected against the previous course.
     *
     * @param previousEstPos
     * @param estimate
     * @return
     */
    private float getSmoothedCourse(EstimatedPosition previousEstPos, EstimatedPosition estimate) {
        float courseBetweenEstimations = SphereGeo.CalculateCourse((previousEstPos), (estimate));
        return getCorrectedCourse(previousEstPos.course, courseBetweenEstimations, MAX_COURSE);
    }

    /**
     * Distance to move from the previous estimation, adjusted by the speed factor.
     *
     * @param previousPosition
     * @param currentPosition
     * @param previousEstPosition
     * @param estimate
     * @param courseBetween
     * @param smoothedCourse
     * @return
     */
    private float getSmoothedDistance(Position previousPosition, Position currentPosition, EstimatedPosition previousEstPosition, EstimatedPosition estimate, float courseBetween, float smoothedCourse) {
        double speedFactor = 0;
        double elementDistance = SphereGeo.DistanceBetween(previousEstPosition, estimate);
        float[] latestElement = weightedList.getLatestElement();
        double latestDistance = latestElement[0];
        double elementCourse = latestElement[1];
        float smoothDist = (float) elementDistance;
        // Above 55 m the estimate does not move and smoothDist is 0.
        if (elementDistance > 55) {
            // if there is a big difference between estimation and gps location we make
            // our position equal to the position with better quality (GPS or estimation)
            if (currentPosition.quality > previousPosition.quality) {
                // This nulls the previous positions, which process() checks after this call
                // returns; it then falls back to the raw position.
                clearPreviousPositions();
                new EstimatedPosition(currentPosition);
            } else {
                estimate.setFrom(previousEstPosition);
            }
            smoothDist = 0;
        } else if ((elementDistance < 0.8f) || (latestDistance < 0.8f)) {
            estimate.setFrom(previousEstPosition);
            smoothDist = 0;
        } else {
            speedFactor = getSpeedFactor(courseBetween, smoothedCourse, (int) elementCourse);
            // getSpeedFactor returns only -1, 0 or 1, so exactly one case applies.
            switch ((int) speedFactor) {
                case DECREASE_SPEED://reduce speed
                    if (elementDistance > 4.62f)//if the elementDistance is greater stop, else scale it down
                    {
                        smoothDist = 0;
                    } else {
                        // Scales linearly up to 1.38 m at 4.62 m, e.g. 2.31 m becomes 0.69 m.
                        smoothDist = (float) (elementDistance * 1.38f / 4.62f);
                    }
                    break;
                case IDEAL_SPEED://use the ideal distance
                    smoothDist = 1.38f;
                    break;
                case INCREASE_SPEED:
                    if (elementDistance > 4.62f)//if the elementDistance is greater use the maximum, else increase it
                    {
                        smoothDist = 3.0f;
                    } else {
                        // Moves halfway from the ideal 1.38 m toward the distance, e.g. 3.0 m
                        // gives 2.19 m. At 4.62 m this reaches the cap of 3.0.
                        smoothDist = (float) ((elementDistance - 1.38f) * 0.5) + 1.38f;
                    }
                    break;
            }
        }
        return smoothDist;
    }

    /**
     * Decides whether the speed should be decreased, kept or increased.
     *
     * @param courseBetween
     * @param smoothedCourse
     * @param elementCourse
     * @return
     */
    private static int getSpeedFactor(double courseBetween, double smoothedCourse, int elementCourse) {
        double cd = 0;
        int speedFactor = 0;
        int courseDiff;
        // The modulo folds opposite directions together, so 10 and 190 both give 0.
        courseDiff = Math.abs(elementCourse - ((int) smoothedCourse)) % 180;
        cd = SphereGeo.getAngleBetweenCourses(smoothedCourse, courseBetween);
        if (cd > 110 && courseDiff < 70) {//the element course isn't between elementCourse+90 and elementCourse-90
            speedFactor = INCREASE_SPEED;
        } else if (cd < 90) {
            speedFactor = DECREASE_SPEED;
        }
        return speedFactor;
    }

    /**
     * Computes and stores the quality (0..1) of the current position.
     *
     * @param previousPosition
     * @param currentPosition
     * @return
     */
    private float getWeightedPos(Position previousPosition, Position currentPosition) {
        GPSInfo info = currentPosition.gpsinfo;
        // info is dereferenced, so gpsinfo must be set.
        int satWeight = calculateSatWeighting(info.satellites);// a number of satellites.
        int dopWeight = calculateDOPWeighting((float) info.dilution);//  quality of reception- here is DilutionOfPrecision
        int distWeight = calculateDistWeighting(previousPosition, currentPosition);// weighting of the distance between to points
        // With no satellite or DOP weight only the distance counts, so the quality is at most 0.2.
        if (satWeight == 0 || dopWeight == 0 || !currentPosition.isValid()) {// if the GSP is limited or the current position is invalid
            satWeight = 0;
            dopWeight = 0;
        }
        // Satellites and DOP weigh 2 and distance weighs 1. Example: 76, 75 and 100 give (150 +
        // 152 + 100) / 5 / 100 = 0.804.
        currentPosition.quality = (float) ((dopWeight * 2f + satWeight * 2f + distWeight * 1f) / 5f / 100.0);
        return currentPosition.quality;
    }

    /**
     * Checks whether the movement is too fast for a pedestrian.
     *
     * @param latestDistance
     * @param averageDistance
     * @param currentPos
     * @return
     */
    private boolean isNotPedestrian(double latestDistance, double averageDistance, Position currentPos) {
        double currentSpeed = (averageDistance * DIST2SPEED_FACTOR);//average speed in km/h
        double elementSpeed = (latestDistance * DIST2SPEED_FACTOR);
        // The non-short-circuit & evaluates every operand. elementSpeed * 0 is 0, so this needs a
        // reported speed below elementSpeed. quality > 0.2 needs satellite and DOP weight.
        return currentSpeed > 20 && currentSpeed < 200 &
                currentPos.speed > 20 && currentPos.speed < 200 &
                currentPos.speed - elementSpeed < elementSpeed * 0 &
                currentPos.quality > 0.2;
    }

    /**
     * Computes the smoothed estimation for the given position.
     *
     * @param currentPos
     * @return
     */
    private EstimatedPosition process(Position currentPos) {
        // Seeding from the current position makes the first element zero length.
        if (previousPosition == null) {//first run or after a reset
            previousPosition = new Position();
            previousPosition.setFrom(currentPos);
        }
        if (previousEstPosition == null) {//first run or after a reset
            previousEstPosition = new EstimatedPosition();
            previousEstPosition.setFrom(previousPosition);
        }
        SysLogFile.getInstance().saveLogs("\nPosition Smoother sentence");
        SysLogFile.getInstance().saveLogs("Current Pos:\t\t" + currentPos.toStringLong());
        SysLogFile.getInstance().saveLogs("Previous Pos:\t\t" + previousPosition.toStringLong());
        SysLogFile.getInstance().saveLogs("Previous Estimate:\t" + previousEstPosition.toStringLong());
        // Must run before elementQuality reads currentPos.quality.
        getWeightedPos(previousPosition, currentPos); //compute the position quality
        float elementDistance = (float) SphereGeo.DistanceBetween(previousPosition, currentPos); // get the distance in meters from current GPS position to previous position
        float elementCourse = SphereGeo.CalculateCourse(previousPosition, currentPos); // get  the course from current GPS position to the previous position
        // An element is only as good as its weaker end.
        float elementQuality = Math.min(previousPosition.quality, currentPos.quality);
        EstimatedPosition estPos;
        SysLogFile.getInstance().saveLogs("\t\t\t\t\tDist: " + elementDistance + "\tCourse: " + elementCourse + "\tWeight " + elementQuality);
        if (elementQuality > 0) {
            weightedList.add(elementDistance, elementCourse, elementQuality); // add weighted values to the list
        } else if (elementQuality == 0 && elementDistance == 0 && elementCourse == 0) {
            estPos = new EstimatedPosition();
            estPos.setFrom(previousEstPosition);
            return estPos;
        }
        double averageDist = weightedList.getAverageDistance(); // get the average distance metres from first gps point to current gps point
        double averageCourse = weightedList.getAverageCourse(); // get the average course from first gps point to current gps point
        double currentWeightedDist = weightedList.getLatestElement()[0]; // get the distance from current GPS position to previous position
        // Too fast for a pedestrian: the raw position passes through and both previous positions
        // are nulled, so the next call reseeds them.
        if (isNotPedestrian(currentWeightedDist, averageDist, currentPos)) {
            SysLogFile.getInstance().saveLogs("\t\t" + "NOT PEDESTRIAN *** QUIT");
            estPos = new EstimatedPosition();
            estPos.setFrom(currentPos);
            previousPosition = null;
            previousEstPosition = null;
            return estPos;
        } else {
            // The first estimate projects the average course and distance from the previous
            // estimate. The course is truncated to whole degrees.
            SphereGeo.computeNewCoordinate(previousEstPosition, (int) (averageCourse), averageDist, tempEstimate);//get the first shape point
            SysLogFile.getInstance().saveLogs("First estimate:\t\t" + tempEstimate.toStringLong() + "\taverageCourse: " + (float) averageCourse + "\taverageDist: " + (float) averageDist);
            double distBetween = SphereGeo.DistanceBetween(tempEstimate, currentPos);//get the distance from current gps position to estimated gps position
            double courseBetween = SphereGeo.CalculateCourse(tempEstimate, currentPos);
            // A higher quality pulls the second estimate closer to the GPS position.
            distBetween = getReducedDistance(distBetween, currentPos.quality, REDUCE_DISTANCE);//redo the second shape point
            SphereGeo.computeNewCoordinate(tempEstimate, (int) courseBetween, distBetween, tempEstimate);
            SysLogFile.getInstance().saveLogs("Second estimate:\t" + tempEstimate.toStringLong() + "\tcourseBetween: " + (float) courseBetween + "\tdistBetween: " + (float) distBetween);

            // the estimation will be smoothed if the current position quality is under 0.9
            estPos = new EstimatedPosition();
            // With the weighting formula, this threshold needs high satellite and DOP weights.
            if (currentPos.quality < 0.9) {
                SysLogFile.getInstance().saveLogs("Quality:\t\t\t" + currentPos.quality + " < 0.9");
                // From here averageCourse and averageDist hold the smoothed values, which become
                // the course and speed of the result.
                averageCourse = getSmoothedCourse(previousEstPosition, tempEstimate);
                averageDist = getSmoothedDistance(previousPosition, currentPos, previousEstPosition, tempEstimate, (float) courseBetween, (float) averageCourse);
                if (previousEstPosition == null || previousPosition == null) {// the previous positions were cleared while smoothing
                    estPos.setFrom(currentPos);
                    return estPos;
                }
                SphereGeo.computeNewCoordinate(previousEstPosition, (int) averageCourse, averageDist, tempEstimate);//compute the estimated position again from previous estimated position
            }
            estPos.Set(tempEstimate);
            // +0.5 rounds. The speed treats the per-update distance as m/s, e.g. 1.38 m gives 5
            // km/h.
            estPos.course = (int) (averageCourse + 0.5);
            estPos.speed = (int) (averageDist * 3.6 + 0.5);
            estPos.distanceFromGPS = tempEstimate.DistanceTo(currentPos);
            estPos.gpsinfo = currentPos.gpsinfo;
            estPos.inDigitizedArea = true;
            // Stored as an integer percent, e.g. 0.804 becomes 80.
            estPos.quality = (int) (currentPos.quality * 100);
            SysLogFile.getInstance().saveLogs("Final estimate:\t\t" + estPos.toStringLong() + "\tsmoothedCourse: " + (float) averageCourse + "\tsmoothedDistance: " + (float) averageDist);
            // State is updated only on this path. tempEstimate is reset because it is static and
            // shared.
            previousPosition.setFrom(currentPos);
            previousEstPosition.setFrom(estPos);
            tempEstimate.reset();
        }
        return estPos;
    }

    /**
     * Clears the position histories and the previous positions.
     */
    public void clearPreviousPositions() {
        NavigationModel model = NavigationModel.getInstance();
        model.getHistory().clear();
        model.getRawPositionHistory().clear();
        // Also clears the model position. update() sets it again from the result of process().
        model.setPosition(null);
        previousPosition = null;
        previousEstPosition = null;
        weightedList.clear();
    }

    /**
     * Smooths the latest raw position and stores it as the current position.
     *
     * @return true if the new position differs from the last one in the history
     */
    @Override
    public boolean update() {
        SysLogFile.getInstance().saveLogs("POSITION SMOOTHER UPDATE ");
        NavigationModel model = NavigationModel.getInstance();
        EstimatedPosition lastGoodPosition = model.getPosition();
        // The previous position enters the history before it is replaced. A null or invalid one is
        // skipped.
        if (lastGoodPosition != null && lastGoodPosition.isValid()) {
            model.getHistory().addFrom(lastGoodPosition);
        }

        // get the current location
        currentPosition.setFrom(model.getRawPositionHistory().getLast());
        // Processing and storing run under the model's lock, together for any code that also locks
        // the model.
        synchronized (model) {
            model.setPosition(process(currentPosition));
        }
        // process() never returns null. If nothing was added above, this compares against an older
        // history entry.
        return !model.getPosition().equals(model.getHistory().getLast());
    }
}
