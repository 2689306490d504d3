package com.zentatec.main.core.mapmatcher;

/**
 * This class contains all configuration parameters for the MapMatcher.
 */
public class Settings {
    /**
     * Set highspeed weights
     */
    private static final int HIGHSPEED_DISTANCEWEIGHT = 45;

    /**
     * Set highspeed weights
     */
    private static final int HIGHSPEED_COURSEWEIGHT = 35;

    /**
     * Set highspeed weights
     */
    private static final int HIGHSPEED_COURSEMAXDIFF = 90;

    /**
     * Set highspeed weights
     */
    private static final int HIGHSPEED_DISTANCEMAXDIFF = 80;

    /**
     * Set highspeed weights
     */
    private static final int HIGHSPEED_ROUTEWEIGHT = 20;

    /**
     * Set lowspeed weights
     */
    private static final int LOWSPEED_DISTANCEWEIGHT = 55;

    /**
     * Set lowspeed weights
     */
    private static final int LOWSPEED_COURSEWEIGHT = 25;

    /**
     * Set lowspeed weights
     */
    private static final int LOWSPEED_COURSEMAXDIFF = 90;

    /**
     * Set lowspeed weights
     */
    private static final int LOWSPEED_DISTANCEMAXDIFF = 80;

    /**
     * Set lowspeed weights
     */
    private static final int LOWSPEED_ROUTEWEIGHT = 20;

    /**
     * Set pedestrian weights
     */
    private static final int PEDESTRIAN_DISTANCEWEIGHT = 60;

    /**
     * Set pedestrian weights
     */
    private static final int PEDESTRIAN_COURSEWEIGHT = 25;

    /**
     * Set pedestrian weights
     */
    private static final int PEDESTRIAN_COURSEMAXDIFF = 90;

    /**
     * Set pedestrian weights
     */
    private static final int PEDESTRIAN_DISTANCEMAXDIFF = 80;

    /**
     * Set pedestrian weights
     */
    private static final int PEDESTRIAN_ROUTEWEIGHT = 15;

    /**
     * Set Area Size
     */
    private static final int AREASIZE = 80;

    /**
     * Set Maximum area size factor
     */
    private static final int MAXAREASIZEFACTOR = 1;

    /**
     * Set maximum distance of digitized area
     */
    private static final int MAXDISTANCETONONDIGITIZEDAREA = 70;

    /**
     * Set minimum Digitized Number
     */
    private static final int MINDIGITIZEDNUMBER = 3;

    /**
     * Set minimum gps speed
     */
    private static final int MINGPSSPEED = 3;

    /**
     * Speed threshold between low speed and high speed matching.
     */
    private static final int LOWHIGHSPEEDTRESHOLD = 9;

    /**
     * default value for track accuracy
     */
    private static final int QUALITYTHRESHOLD = 40;

    /**
     * static constant for default match parameter arrays
     */
    static final int TYPE_DEFAULT = 0;

    /**
     * static constant for high speed match parameter arrays
     */
    static final int TYPE_HIGHSPEED = 0;

    /**
     * static constant for low speed match parameter arrays
     */
    static final int TYPE_LOWSPEED = 1;

    /**
     * static constant for pedestrian match parameter arrays
     */
    static final int TYPE_PEDESTRIAN = 2;

    /**
     * These static fields are written by every Settings constructor and stay 0 until the first one
     * runs.
     */
    public static int maxValidGPSHDOP;

    public static int maxGoodGPSHDOP;

    public static int minSatellites;

    /**
     * The match parameters for each movement mode type
     */
    final MatchParameters[] matchParameters = new MatchParameters[3];

    /**
     * The size (radius) of the digitized area.
     */
    final int areaSize;

    /**
     * Maximum area size factor
     */
    final int maxAreaSizeFactor;

    /**
     * Maximum allowed distance away from the current digitized area.
     */
    final int maxDistanceToNonDigitizedArea;

    /**
     * Minimal number of digitized segments in order to call the track digitized.
     */
    final int minDigitizedNumber;

    /**
     * Minimum GPS speed.
     */
    final int minGPSSpeed;

    /**
     * Settings for used speed values
     */
    final int lowHighSpeedTreshold;

    /**
     * Track quality threshold
     */
    final int qualityThreshold;

    /**
     * Constructor
     */
    public Settings() {

        // matchparameters
        for (int i = 0; i < matchParameters.length; i++) {
            // Indexed by the TYPE_ constants 0..2. TYPE_DEFAULT shares index 0 with the high-speed
            // profile.
            matchParameters[i] = new MatchParameters();
        }

        // profile highspeed
        MatchParameters highSpeedParams = matchParameters[TYPE_HIGHSPEED];
        // Each profile's weights sum to 100: high speed 35 + 45 + 20, low speed 25 + 55 + 20,
        // pedestrian 25 + 60 + 15.
        highSpeedParams.courseWeight = HIGHSPEED_COURSEWEIGHT;
        highSpeedParams.distanceWeight = HIGHSPEED_DISTANCEWEIGHT;
        highSpeedParams.courseMaxDiff = HIGHSPEED_COURSEMAXDIFF;
        highSpeedParams.distanceMaxDiff = HIGHSPEED_DISTANCEMAXDIFF;
        highSpeedParams.routeWeight = HIGHSPEED_ROUTEWEIGHT;

        // profile lowspeed
        MatchParameters lowSpeedParams = matchParameters[TYPE_LOWSPEED];
        lowSpeedParams.courseWeight = LOWSPEED_COURSEWEIGHT;
        lowSpeedParams.distanceWeight = LOWSPEED_DISTANCEWEIGHT;
        lowSpeedParams.courseMaxDiff = LOWSPEED_COURSEMAXDIFF;
        lowSpeedParams.distanceMaxDiff = LOWSPEED_DISTANCEMAXDIFF;
        lowSpeedParams.routeWeight = LOWSPEED_ROUTEWEIGHT;

        // pedestrian
        MatchParameters pedestrianParams = matchParameters[TYPE_PEDESTRIAN];
        pedestrianParams.courseWeight = PEDESTRIAN_COURSEWEIGHT;
        pedestrianParams.distanceWeight = PEDESTRIAN_DISTANCEWEIGHT;
        pedestrianParams.courseMaxDiff = PEDESTRIAN_COURSEMAXDIFF;
        pedestrianParams.distanceMaxDiff = PEDESTRIAN_DISTANCEMAXDIFF;
        pedestrianParams.routeWeight = PEDESTRIAN_ROUTEWEIGHT;

        // others
        areaSize = AREASIZE;
        maxAreaSizeFactor = MAXAREASIZEFACTOR;

        // digitized area settings
        maxDistanceToNonDigitizedArea = MAXDISTANCETONONDIGITIZEDAREA;
        minDigitizedNumber = MINDIGITIZEDNUMBER;
        minGPSSpeed = MINGPSSPEED;

        maxValidGPSHDOP = 51;
        maxGoodGPSHDOP = 3;
        minSatellites = 3;

        lowHighSpeedTreshold = LOWHIGHSPEEDTRESHOLD;
        qualityThreshold = QUALITYTHRESHOLD;

    }

    /**
     * Get the match parameters
     *
     * @param type The type of vehicle
     * @return MatchParameters
     */
    MatchParameters getMatchParameters(int type) {
        // type must be 0..2, otherwise an ArrayIndexOutOfBoundsException is thrown.
        return matchParameters[type];
    }

    /**
     * Match parameters have to be read out in order to handle different profiles
     */
    class MatchParameters {
        /**
         * Route weight
         */
        int routeWeight;

        /**
         * Course weight
         */
        int courseWeight;

        /**
         * Distance weight
         */
        int distanceWeight;

        /**
         * Maximum course difference
         */
        int courseMaxDiff;

        /**
         * Maximum distance difference
         */
        int distanceMaxDiff;
    }
}
