/*
 * Holds the shared navigation state as one lazily created singleton: destinations, route profile,
 * map-matched and raw positions with their histories, map view flags, button statuses, and sound
 * and speed-limit settings. The private constructor first calls reset() and then registers the
 * instance with Positioner. From then on, position fixes and close events arrive through
 * notifyPositionChanged and notifyPositionerClosed. These update the raw position history, the raw
 * position and the positioner status that other code reads back. Most fields are plain
 * unsynchronized get/set pairs. Only the follow, overview, panning, zoom-in and zoom-out statuses
 * are read and written under statusLock.
 */
package com.zentatec.main.core;

import com.zentatec.main.core.advisor.Advisor;
import com.zentatec.main.core.mapmatcher.EstimatedPosition;
import com.zentatec.main.core.positioning.PositionHistory;
import com.zentatec.main.core.positioning.PositionListener;
import com.zentatec.main.core.positioning.Positioner;
import com.zentatec.main.core.positioning.RawPositionHistory;
import com.zentatec.main.core.simulation.SysLogFile;

/**
 * Navigation model class containing data about navigation process
 **/
public final class NavigationModel implements PositionListener {

    /**
     * Button status bitmask: enabled
     **/
    public static final int BITMASK_ENABLED = 1;
    /**
     * Button status bitmask: activated
     **/
    public static final int BITMASK_ACTIVATED = 2;
    /**
     * Button status bitmask: up
     **/
    public static final int BITMASK_UP = 4;
    /**
     * Button status bitmask: down
     **/
    public static final int BITMASK_DOWN = 8;
    /**
     * Button status bitmask: left
     **/
    public static final int BITMASK_LEFT = 16;
    /**
     * Button status bitmask: right
     **/
    public static final int BITMASK_RIGHT = 32;
    /**
     * POI mode: full
     **/
    public static final int POIMODE_FULL = 0;
    /**
     * POI mode: car
     **/
    public static final int POIMODE_CAR = 1;
    /**
     * POI mode: pedestrian
     **/
    public static final int POIMODE_PEDESTRIAN = 2;
    /**
     * True once the initial map view switch has been done
     **/
    public static boolean initialMapViewSwitchDone = false;

    /**
     * Destinations
     **/
    private Location[] destinations;
    /**
     * Route profile
     **/
    private RouteProfile routeProfile;
    /**
     * Position
     **/
    private EstimatedPosition position;
    /**
     * Raw position
     **/
    private Position rawPosition;
    /**
     * Raw position history
     **/
    private RawPositionHistory rawPositionHistory;
    /**
     * Map center
     **/
    private Coordinate mapCenter;
    /**
     * Position history
     **/
    private PositionHistory history;
    /**
     * Positioner status
     **/
    private int positionerStatus = Positioner.DISCONNECTED;
    /**
     * Day or night view mode
     **/
    private boolean dayView = true;
    /**
     * Show route on map
     **/
    private boolean showRoute = true;
    /**
     * Show points of interest on map
     **/
    private boolean showPoiOnMap = true;
    /**
     * Map rotation angle
     **/
    private int mapRotationAngle;
    /**
     * Resolution
     **/
    private int resolution;
    /**
     * Current resolution
     **/
    private int currentResolution = Integer.MAX_VALUE;
    /**
     * Whether the last map request was a zoom request.
     */
    private boolean lastMapRequestZooming = false;
    /**
     * Minimal resolution
     **/
    public static final int MIN_RESOLUTION = 1;
    /**
     * Maximal resolution
     **/
    public static final int MAX_RESOLUTION = 16384;
    /**
     * Default resolution
     **/
    public static final int DEFAULT_RESOLUTION = 2;
    /**
     * Follow position value
     **/
    private boolean followPosition = true;
    /**
     * True if map downloads are enabled
     **/
    private boolean mapDownloadsEnabled;
    /**
     * Map automatic zoom enabled
     **/
    private boolean mapAutoZoomEnabled = true;
    /**
     * <code>true</code> if the currently visible map was downloaded succesfully.
     */
    private boolean mapInitialized;
    /**
     * <code>true</code> if the current overview was donwloaded successfully.
     */
    private boolean mapOverviewInitialized;
    /**
     * <code>true</code> if the map needs to be redrawn.
     */
    private boolean mapUpdateRequired;
    /**
     * <code>true</code> if the overview needs to be redrawn.
     */
    private boolean mapOverviewUpdateRequired;
    /**
     * <code>true</code> if a map request is suspended.
     */
    private boolean mapRequestPending;

    /**
     * Color depth
     **/
    private int colorDepth;
    /**
     * Overview color depth
     **/
    private int colorDepthOverview;
    /**
     * Defaut color depth in normal mode
     **/
    public static final int DEFAULT_COLORDEPTH = 8;
    /**
     * Defaut color depth in overview
     **/
    public static final int DEFAULT_COLORDEPTH_OVERVIEW = 8;
    /**
     * Routing mode: normal route and fast routing
     **/
    public static final int MODE_NORMAL = 0;
    /**
     * Routing mode: pedestrian
     **/
    public static final int MODE_PEDESTRIAN = 1;
    /**
     * Navigation flag
     **/
    private boolean navigation = true;
    /**
     * Speed display mode
     **/
    private int speedInfoMode;
    /**
     * Map scale
     **/
    private int scale;
    /**
     * Map width
     **/
    private int mapWidth;
    /**
     * Map height
     **/
    private int mapHeight;
    /**
     * Sound is muted
     **/
    private boolean soundIsMuted;
    /**
     * Speed limits for internal announcements
     **/
    private int speedLimitDeltaInternal = 15;
    /**
     * Speed limits for external announcements
     **/
    private int speedLimitDeltaExternal = 20;
    /**
     * Absolute speed limit deltas
     **/
    public static final int[] SPEEDLIMITDELTAS = new int[]{-1, 0, 5, 10, 15, 20};
    /**
     * Navigation mode
     **/
    private int navigationMode = MODE_NORMAL;
    /**
     * Increase volume for voice advices
     **/
    private boolean soundLouder = false;
    /**
     * Decrease volume for voice advices
     **/
    private boolean soundQuieter = false;
    /**
     * SMS availability
     **/
    private boolean smsAvailable;
    /**
     * Status lock guarding access to the following values: <BR/>
     * <ul>
     * <li>followStatus</li>
     * <li>overviewStatus</li>
     * <li>zoomInStatus</li>
     * <li>zoomOutStatus</li>
     * <li>panningStatus</li>
     * </ul>
     */
    private final Object statusLock = new Object();
    /**
     * Set to true when schematic canvas is displayed in the main view.
     */
    private boolean schematicIsCurrentFallbackScreen;
    /**
     * Follow mode status
     */
    private int followStatus;
    /**
     * Overview mode status
     */
    private int overviewStatus;
    /**
     * Panning mode status
     */
    private int panningStatus;
    /**
     * Zoom in button status
     */
    private int zoomInStatus = BITMASK_ENABLED;
    /**
     * Zoom out button status
     */
    private int zoomOutStatus = BITMASK_ENABLED;
    /**
     * Describes if location is a POI or a position marker
     **/
    private boolean usePoiPositionMarker = false;
    /**
     * Default false. When true, notifyPositionChanged stores every valid fix as the raw position,
     * even while the positioner status is already GPS_OK. When false, only a valid fix that
     * arrives while the status is not GPS_OK and showRoute is on is stored.
     */
    private boolean updateMapOnPositionChange = false;
    /**
     * Panning mode flag
     **/
    private boolean panningMode = false;
    /**
     * Singleton instance
     **/
    private static NavigationModel instance;
    /**
     * Constant lock object
     **/
    private final static Object lock = new Object();

    /**
     * Resets the navigation data and registers as position listener
     */
    private NavigationModel() {
        // reset() runs before registration, so the position history and raw position history
        // objects exist before the first notifyPositionChanged call reaches
        // getRawPositionHistory(). reset also reads UserPreferences and Advisor, so those are
        // consulted during the first getInstance() call.
        reset();
        // From this point Positioner delivers fixes and close events to this instance; the status
        // stays DISCONNECTED until the first callback.
        Positioner.addPositionListener(this);
    }

    /**
     * Get the single instance of this class
     *
     * @return NavigationModel The singleton instance
     */
    public static NavigationModel getInstance() {
        // Both the null check and the creation happen inside the static lock, so concurrent first
        // callers all receive the same object, and reset plus registration run once.
        synchronized (lock) {
            if (instance == null) {
                instance = new NavigationModel();
                SysLogFile.getInstance().saveLogs("the same instance");
            }

            return instance;
        }
    }

    public int getColorDepth() {
        return colorDepth;
    }

    /**
     * Get color depth of overview map
     *
     * @return colorDepthOverview
     */
    public int getColorDepthOverview() {
        return colorDepthOverview;
    }

    /**
     * Starts at Integer.MAX_VALUE and keeps that value until setCurrentResolution is called; reset
     * does not change it.
     */
    public int getCurrentResolution() {
        return currentResolution;
    }

    /**
     * Returns the stored array itself, not a copy. It is null after every reset until
     * setDestinations is called with an array.
     */
    public Location[] getDestinations() {
        return destinations;
    }

    /**
     * The status fields hold combinations of the BITMASK_ constants, which are distinct powers of
     * two. For example, BITMASK_ENABLED | BITMASK_UP is 1 | 4 = 5, and (5 & BITMASK_UP) != 0 tests
     * the up flag. Reads and writes of these five statuses all synchronize on statusLock.
     */
    public int getFollowStatus() {
        synchronized (statusLock) {
            return followStatus;
        }
    }

    public PositionHistory getHistory() {
        return history;
    }

    public Coordinate getMapCenter() {
        return mapCenter;
    }

    public int getMapHeight() {
        return mapHeight;
    }

    public int getMapRotationAngle() {
        return mapRotationAngle;
    }

    public int getMapWidth() {
        return mapWidth;
    }

    public int getNavigationMode() {
        return navigationMode;
    }

    public int getOverviewStatus() {
        synchronized (statusLock) {
            return overviewStatus;
        }
    }

    public int getPanningStatus() {
        synchronized (statusLock) {
            return panningStatus;
        }
    }

    /**
     * Get the position
     *
     * @return EstimatedPosition
     */
    public EstimatedPosition getPosition() {
        return position;
    }

    /**
     * DISCONNECTED until the first callback. It then moves between GPS_OK and CONNECTED as valid
     * and invalid fixes arrive, and back to DISCONNECTED when the positioner closes.
     * notifyPositionChanged reads it before updating it.
     */
    public int getPositionerStatus() {
        return positionerStatus;
    }

    /**
     * Get the raw position
     *
     * @return Position
     */
    public Position getRawPosition() {
        return rawPosition;
    }

    /**
     * Non-null after construction, because reset creates the history when absent. It becomes null
     * only if setRawPositionHistory(null) is called.
     */
    public RawPositionHistory getRawPositionHistory() {
        return rawPositionHistory;
    }

    public int getResolution() {
        return resolution;
    }

    public RouteProfile getRouteProfile() {
        return routeProfile;
    }

    public int getScale() {
        return scale;
    }

    public int getSpeedInfoMode() {
        return speedInfoMode;
    }

    public int getSpeedLimitDeltaExternal() {
        return speedLimitDeltaExternal;
    }

    public int getSpeedLimitDeltaInternal() {
        return speedLimitDeltaInternal;
    }

    /**
     * Exposes the same lock the status accessors use. A caller can synchronize on it to read or
     * change several statuses as one step without another thread interleaving a single status
     * setter.
     */
    public Object getStatusLock() {
        return statusLock;
    }

    /**
     * getUsePoiPositionMarker
     *
     * @return usePosiPositionMarker
     */
    public boolean getUsePoiPositionMarker() {
        return usePoiPositionMarker;
    }

    public int getZoomInStatus() {
        synchronized (statusLock) {
            return zoomInStatus;
        }
    }

    public int getZoomOutStatus() {
        synchronized (statusLock) {
            return zoomOutStatus;
        }
    }

    public boolean isDayView() {
        return dayView;
    }

    public boolean isFollowPosition() {
        return followPosition;
    }

    public boolean isLastMapRequestZooming() {
        return lastMapRequestZooming;
    }

    public boolean isMapAutoZoomEnabled() {
        return mapAutoZoomEnabled;
    }

    public boolean isMapDownloadsEnabled() {
        return mapDownloadsEnabled;
    }

    public boolean isMapInitialized() {
        return mapInitialized;
    }

    public boolean isMapOverviewInitialized() {
        return mapOverviewInitialized;
    }

    public boolean isMapOverviewUpdateRequired() {
        return mapOverviewUpdateRequired;
    }

    public boolean isMapRequestPending() {
        return mapRequestPending;
    }

    public boolean isMapUpdateRequired() {
        return mapUpdateRequired;
    }

    public boolean isNavigation() {
        return navigation;
    }

    public boolean isSMSAvailable() {
        return smsAvailable;
    }

    public boolean isSchematicIsCurrentFallbackScreen() {
        return schematicIsCurrentFallbackScreen;
    }

    public boolean isShowPoiOnMap() {
        return showPoiOnMap;
    }

    public boolean isShowRoute() {
        return showRoute;
    }

    public boolean isSoundIsMuted() {
        return soundIsMuted;
    }

    public boolean isSoundLouder() {
        return soundLouder;
    }

    public boolean isSoundQuieter() {
        return soundQuieter;
    }

    /**
     * isUpdateMapOnPositionChange
     *
     * @return updateMapOnPositionChange
     */
    public boolean isUpdateMapOnPositionChange() {
        return updateMapOnPositionChange;
    }

    @Override
    public void notifyPositionChanged(Position newPosition) {
        // newPosition is dereferenced here for logging before any check, so the argument must not
        // be null.
        SysLogFile.getInstance().saveLogs(">> NAVIGATION MODEL << - NOTIFY POSITION CHANGED" + newPosition.longitude + " " + newPosition.latitude);
        // Position.isValid(true) needs valid coordinates and a gpsinfo that is non-null, has no
        // warning and reports more than two satellites. For example, a fix with exactly two
        // satellites takes the else branch.
        if (newPosition.isValid(true))
        {
            // Every valid fix goes into the raw history, whether or not the raw position is
            // updated below.
            getRawPositionHistory().addFrom(newPosition);

            if ((getPositionerStatus() != Positioner.GPS_OK && showRoute) || updateMapOnPositionChange) {
                SysLogFile.getInstance().saveLogs(">> NAVIGATION MODEL << SET RAW POSITION NAVIGATION MODEL");
                setRawPosition(newPosition);
            }

            // Set after the raw-position check on purpose; moving it above would make the status
            // test at 542 always see GPS_OK.
            setPositionerStatus(Positioner.GPS_OK);

        } else {
            // An invalid fix changes only the status. The histories and the raw position are left
            // as they were, and the next valid fix again passes the status test when showRoute is
            // on.
            setPositionerStatus(Positioner.CONNECTED);
            SysLogFile.getInstance().saveLogs(" >>  >> NAVIGATION MODEL <<  GPS STATUS CONNECTED");
        }
    }

    @Override
    public void notifyPositionerClosed(int trigger, String description) {
        // trigger and description are ignored. The DISCONNECTED status lets the next valid fix
        // store a raw position when showRoute is on.
        setPositionerStatus(Positioner.DISCONNECTED);
    }

    /**
     * Reset navigation data
     */
    public void reset() {
        SysLogFile.getInstance().saveLogs("reset navigation model");

        // Static flag, so clearing it here affects every user of the class, not just this
        // instance.
        initialMapViewSwitchDone = false;
        panningMode = false;
        setDestinations(null);

        // Only in route GPS mode are the raw position cleared and the estimated position replaced
        // with a fresh EstimatedPosition. In other modes both survive the reset.
        if (Positioner.GPSMODE_ROUTE == UserPreferences.getInstance().getIntPreference("gpsMode")) {
            SysLogFile.getInstance().saveLogs("GPSMODE_ROUTE aaa");
            setRawPosition(null);
            setPosition(new EstimatedPosition());
        }
        SysLogFile.getInstance().saveLogs("getHstory " + getHistory());
        // On the first reset, called from the constructor, the history is created with 5 as its
        // argument. Later resets clear the existing object instead, so anyone holding a reference
        // from getHistory() keeps the same, now emptied, history.
        if (getHistory() == null) {
            SysLogFile.getInstance().saveLogs("set history");

            setHistory(new PositionHistory(5));
        } else {
            getHistory().clear();
        }

        // Same create-or-clear pattern as above, with 20 as the raw history's argument.
        if (getRawPositionHistory() == null) {
            setRawPositionHistory(new RawPositionHistory(20));
        } else {
            getRawPositionHistory().clear();
        }
        // The advisor state is cleared only when Advisor.getInstance() returns an object; reset
        // does nothing to it otherwise.
        if (Advisor.getInstance() != null) {
            Advisor.getInstance().setCurrentAdvice(null);
            Advisor.getInstance().setLastAdvice(false);
            Advisor.getInstance().setFirstAdvisorUpdate(false);
        }
        // Passing false to either setter does not touch the other flag, so both calls are needed
        // to leave both volume adjustments off.
        setSoundLouder(false);
        setSoundQuieter(false);
    }

    public void setColorDepth(int colorDepth) {
        this.colorDepth = colorDepth;
    }

    /**
     * Set color depth of overview map
     *
     * @param colorDepthOverview
     */
    public void setColorDepthOverview(int colorDepthOverview) {
        this.colorDepthOverview = colorDepthOverview;
    }

    public void setCurrentResolution(int currentResolution) {
        this.currentResolution = currentResolution;
    }

    public void setDayView(boolean dayView) {
        this.dayView = dayView;
    }

    /**
     * Stored as given; null is accepted and is what reset passes.
     */
    public void setDestinations(Location[] destinations) {
        this.destinations = destinations;
    }

    public void setFollowPosition(boolean followPosition) {
        this.followPosition = followPosition;
    }

    public void setFollowStatus(int status) {
        synchronized (statusLock) {
            followStatus = status;
        }
    }

    public void setHistory(PositionHistory history) {
        this.history = history;
    }

    public void setLastMapRequestZooming(boolean lastMapRequestZooming) {
        this.lastMapRequestZooming = lastMapRequestZooming;
    }

    public void setMapAutoZoomEnabled(boolean mapAutoZoomEnabled) {
        this.mapAutoZoomEnabled = mapAutoZoomEnabled;
    }

    public void setMapCenter(Coordinate mapCenter) {
        this.mapCenter = mapCenter;
    }

    public void setMapDownloadsEnabled(boolean mapDownloadsEnabled) {
        this.mapDownloadsEnabled = mapDownloadsEnabled;
    }

    public void setMapHeight(int mapHeight) {
        this.mapHeight = mapHeight;
    }

    public void setMapInitialized(boolean mapInitialized) {
        this.mapInitialized = mapInitialized;
    }

    public void setMapOverviewInitialized(boolean mapOverviewInitialized) {
        this.mapOverviewInitialized = mapOverviewInitialized;
    }

    public void setMapOverviewUpdateRequired(boolean mapOverviewUpdateRequired) {
        this.mapOverviewUpdateRequired = mapOverviewUpdateRequired;
    }

    public void setMapRequestPending(boolean mapRequestPending) {
        this.mapRequestPending = mapRequestPending;
    }

    public void setMapRotationAngle(int mapRotationAngle) {
        this.mapRotationAngle = mapRotationAngle;
    }

    public void setMapUpdateRequired(boolean mapUpdateRequired) {
        this.mapUpdateRequired = mapUpdateRequired;
    }

    public void setMapWidth(int mapWidth) {
        this.mapWidth = mapWidth;
    }

    public void setNavigation(boolean navigation) {
        this.navigation = navigation;
    }

    public void setNavigationMode(int navigationMode) {
        this.navigationMode = navigationMode;
    }

    public void setOverviewStatus(int status) {
        synchronized (statusLock) {
            overviewStatus = status;
        }
    }

    public void setPanningStatus(int status) {
        synchronized (statusLock) {
            panningStatus = status;
        }
    }

    /**
     * Set the position
     *
     * @param position
     */
    public void setPosition(EstimatedPosition position) {
        SysLogFile.getInstance().saveLogs("WE HAVE SET THE POSITION " + position);
        this.position = position;
    }

    /**
     * Plain unsynchronized write; the Positioner callbacks and any external caller both write this
     * field.
     */
    public void setPositionerStatus(int positionerStatus) {
        this.positionerStatus = positionerStatus;
    }

    /**
     * Set the raw position
     *
     * @param rawPosition
     */
    public void setRawPosition(Position rawPosition) {
        this.rawPosition = rawPosition;
    }

    public void setRawPositionHistory(RawPositionHistory rawPositionHistory) {
        this.rawPositionHistory = rawPositionHistory;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public void setRouteProfile(RouteProfile routeProfile) {
        this.routeProfile = routeProfile;
    }

    public void setSMSAvailable(boolean available) {
        this.smsAvailable = available;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setSchematicIsCurrentFallbackScreen(boolean schematicIsCurrentFallbackScreen) {
        this.schematicIsCurrentFallbackScreen = schematicIsCurrentFallbackScreen;
    }

    public void setShowPoiOnMap(boolean showPoiOnMap) {
        this.showPoiOnMap = showPoiOnMap;
    }

    public void setShowRoute(boolean showRoute) {
        this.showRoute = showRoute;
    }

    public void setSoundIsMuted(boolean soundIsMuted) {
        this.soundIsMuted = soundIsMuted;
    }

    /**
     * Keeps louder and quieter mutually exclusive: turning louder on forces quieter off. The
     * mutual calls stop after one step, because setSoundQuieter(false) never calls back into
     * setSoundLouder.
     */
    public void setSoundLouder(boolean soundLouder) {
        this.soundLouder = soundLouder;
        if (soundLouder) {
            setSoundQuieter(false);
        }
    }

    /**
     * Mirror of setSoundLouder: turning quieter on forces louder off.
     */
    public void setSoundQuieter(boolean soundQuieter) {
        this.soundQuieter = soundQuieter;
        if (soundQuieter) {
            setSoundLouder(false);
        }
    }

    public void setSpeedInfoMode(int speedInfoMode) {
        this.speedInfoMode = speedInfoMode;
    }

    public void setSpeedLimitDeltaExternal(int speedLimitDeltaExternal) {
        this.speedLimitDeltaExternal = speedLimitDeltaExternal;
    }

    public void setSpeedLimitDeltaInternal(int speedLimitDeltaInternal) {
        this.speedLimitDeltaInternal = speedLimitDeltaInternal;
    }

    /**
     * Set speed limits to preferences
     */
    public void setSpeedLimits() {
        // Works on the static singleton, not on this, and does nothing until getInstance has
        // created it. The three values are read from UserPreferences each time this is called.
        if (instance != null) {
            UserPreferences prefs = UserPreferences.getInstance();
            // The preferences are indices into SPEEDLIMITDELTAS, not speeds. For example, index 3
            // gives a delta of 10 and index 0 gives -1. An index outside 0..5 throws
            // ArrayIndexOutOfBoundsException, after any setter already executed has taken effect.
            instance.setSpeedLimitDeltaInternal(SPEEDLIMITDELTAS[prefs.getIntPreference("speedLimitInternal")]);
            instance.setSpeedLimitDeltaExternal(SPEEDLIMITDELTAS[prefs.getIntPreference("speedLimitExternal")]);
            instance.setSpeedInfoMode(prefs.getIntPreference("speedInfoMode"));
        }
    }

    public void setUpdateMapOnPositionChange(boolean updateMapOnPositionChange) {
        this.updateMapOnPositionChange = updateMapOnPositionChange;
    }

    /**
     * setUsePoiPositionMarker
     *
     * @param usePoiPositionMarker
     */
    public void setUsePoiPositionMarker(boolean usePoiPositionMarker) {
        this.usePoiPositionMarker = usePoiPositionMarker;
    }

    /**
     * Starts as BITMASK_ENABLED (1), as does the zoom-out status, while the follow, overview and
     * panning statuses start at 0.
     */
    public void setZoomInStatus(int status) {
        synchronized (statusLock) {
            zoomInStatus = status;
        }
    }

    public void setZoomOutStatus(int status) {
        synchronized (statusLock) {
            zoomOutStatus = status;
        }
    }

}
