package com.zentatec.main.core.advisor;

import android.os.Handler;

import com.zentatec.main.core.EngineComponent;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.mapmatcher.EstimatedPosition;
import com.zentatec.main.core.positioning.Positioner;
import com.zentatec.main.core.routearray.GeoAtomType;
import com.zentatec.main.core.routearray.Route;
import com.zentatec.main.core.routearray.RouteArray;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.core.routearray.RouteItem;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.recordstore.RecordStoreException;
import com.zentatec.main.ui.advicedrawer.AdviceView;
import com.zentatec.main.ui.mapdrawer.MapSurfaceView;
import com.zentatec.main.ui.workflow.ShowMapWorkflow;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The Advisor generates navigation advices.  
 */
public final class Advisor implements EngineComponent {

    /**
     * Path to the configuration files
     */
    private static final String KAdvisorConfigPath = "/";

    /**
     * Advice when driving straight ahead and undefined street type
     */
    public static final Advice KAdviceStraightAheadUndefined = new Advice();

    /**
     * The Constant RECORDSTORENAME.
     */
    private static final String RECORDSTORENAME = "Advisor";

    /**
     * The constant Configuration
     */
    public static CConfiguration KConfiguration;

    /**
     * Latest advice
     */
    static final Advice KLatestAdvice;

    /**
     * The Constant KNoAdvice.
     *
     * <p>
     * Singleton instance of no advice object, indicates that no advice is
     * available
     */
    public static final Advice KNoAdvice = null;

    /**
     * The C rule list
     */
    static CRuleList KRules;

    /**
     * The Singleton instance
     */
    private static Advisor instance;

    /**
     * The instance object used for synchronization
     */
    private static final Object lock;

    static {
        // Static blocks run in text order. KLatestAdvice and lock exist before initAdvisorConfig
        // runs at class load, and the straight-ahead advice field is already built when its block
        // fills it in.
        KLatestAdvice = new Advice();
    }

    static {
        lock = new Object();
    }

    /**
     * Define an advice for straight ahead - short advice
     */
    static {
        KAdviceStraightAheadUndefined.action = Advice.MANOEUVRE_STRAIGHTAHEAD;
        KAdviceStraightAheadUndefined.distanceToAdvice = Integer.MAX_VALUE;
        KAdviceStraightAheadUndefined.progressInPercent = 0;

        KAdviceStraightAheadUndefined.schematicView = new ArrayList<CSchematicViewImpl>(
                1);
        CSchematicViewImpl lSchematicViewImpl = new CSchematicViewImpl();
        // general crossing type
        lSchematicViewImpl.iCrossingType = 10;
        KAdviceStraightAheadUndefined.schematicView.add(lSchematicViewImpl);
    }

    static {
        // Loads the general properties and decision tables when the class is first used. An
        // exception thrown here fails class initialization, so Advisor cannot be used at all.
        initAdvisorConfig(KAdvisorConfigPath);
    }

    /**
     * The C advisor.
     */
    public CAdvisor iAdvisor;

    /**
     * The I advisor context.
     */
    TAdvisorContext iAdvisorContext;

    /**
     * The current advice
     */
    private Advice currentAdvice;

    /**
     * First advisor update
     */
    private boolean firstAdvisorUpdate;

    /**
     * <code>true</code> if the last possible advice is currently given in the
     * current rule set, e.g. last turn. Use this to stop issuing advices after
     * the last turn.
     */
    private boolean lastAdvice;

    /**
     * true if the next advice should be shown
     */
    private boolean nextAdvice;

    /**
     * The handler
     */
    private Handler mHandler = new Handler();

    /**
     * Creates the advisor with an on-route context and kilometer units.
     */
    public Advisor() {
        TAdvisorContext lAdvisorContext = new TAdvisorContext();
        // on-route advice creation context
        lAdvisorContext.iAdviceCreationContext = 0;
        // kilometer unit family, km/m
        lAdvisorContext.iDistanceUnit = new TDistanceUnit(0, 6);

        iAdvisorContext = lAdvisorContext;

    }

    /**
     * Checks if a position is valid.
     *
     * @param aPos - position object to be checked
     *
     * @return true, if matched position is valid
     */
    static boolean MatchedPositionIsValid(final EstimatedPosition aPos) {
        // Only the geo atom ID is checked; aPos must not be null.
        return GeoAtomType.isValidGAId(aPos.geoAtomID);
    }

    /**
     * Converts a local engine advice into the external-lean format.
     *
     * @param aCAdviceImpl      C advice
     * @param aCreateSchemantic flag indicating if a schematic view should be created or not
     *
     * @return the advice after it was processed
     */
    static Advice ProcessAdvice(final CAdviceImpl aCAdviceImpl,
                                final boolean aCreateSchemantic) {

        if (aCAdviceImpl == null) {
            throw new IllegalArgumentException("Advice must not be null");
        }
        SysLogFile.getInstance().saveLogs("Next street name " + aCAdviceImpl.iCrossingInfoNextStreetName);

        // Every call overwrites the one static KLatestAdvice and returns it, so all earlier
        // results, including the current advice, change with each call.
        KLatestAdvice.toStreet = aCAdviceImpl.iCrossingInfoNextStreetName;
        KLatestAdvice.fromStreet = aCAdviceImpl.iCrossingInfoCurrentStreetName;

        KLatestAdvice.action = aCAdviceImpl.iCrossingInfoManoeuvreDesc;
        KLatestAdvice.distanceToAdvice = aCAdviceImpl.iCrossingInfoDistanceToAdvice;

        KLatestAdvice.distanceToDestination = aCAdviceImpl.iCrossingInfoDistanceToDest;
        KLatestAdvice.timeToDestination = aCAdviceImpl.iCrossingInfoTimeToDest;

        KLatestAdvice.naturalLanguageDescription = aCAdviceImpl.iNaturalAction;
        SysLogFile.getInstance().saveLogs("proccess advice " + aCAdviceImpl.iWaveFiles);
        KLatestAdvice.waveFileDescription = aCAdviceImpl.iWaveFiles;

        KLatestAdvice.distanceToLastAdvice = aCAdviceImpl.iDistanceToLastAdvice;
        KLatestAdvice.isA2Advice = aCAdviceImpl.iIsA2Advice;

        KLatestAdvice.signpostType = aCAdviceImpl.iSignpostType;
        KLatestAdvice.signpostCountry = aCAdviceImpl.iSignpostCountry;
        KLatestAdvice.signpostDescription = aCAdviceImpl.iSignpostDescription;
        KLatestAdvice.signpostExitNumber = aCAdviceImpl.iSignpostExitNumber;

        // Without a schematic request, the previous call's schematic view is left in place.
        if (aCreateSchemantic) {
            SysLogFile.getInstance().saveLogs("Include Schematic ");
            KLatestAdvice.schematicView = new ArrayList(2);
            KLatestAdvice.schematicView.addAll(aCAdviceImpl.iArraySchematicView);
        }

        /*
         * compute the progress over the last 500 meters before the advice
         */
        int progress = Math.min(500,
                aCAdviceImpl.iCrossingInfoDistanceToAdvice)
                * 100
                / 500;
        // Progress counts over the last 500 m. Example: 200 m left gives 200 * 100 / 500 = 40,
        // shown as 60%; 500 m or more gives 0%; a negative distance is clamped to 100%.
        progress = 100 - Math.max(0, progress);
        KLatestAdvice.progressInPercent = progress;

        return KLatestAdvice;
    }

    /**
     * Gets a CAdvisor object or creates one if the local object was null
     *
     * @return the advisor
     */
    private CAdvisor getAdvisor() {
        // Built lazily from the current context. setContext clears it, so the next call builds one
        // for the new context.
        if (iAdvisor == null) { // if we don't have it already
            SysLogFile.getInstance().saveLogs("Creating advisor for current context");
            iAdvisor = new CAdvisor(iAdvisorContext);
        }
		/* and return it */
        return iAdvisor;
    }

    /**
     * Gets the singleton instance
     *
     * @return the Advisor object
     */
    public static Advisor getInstance() {
        // lock is created in a static block, so it exists before the first call.
        synchronized (lock) {
            if (instance == null) {
                instance = new Advisor();
            }
            return instance;
        }
    }

    /**
     * Initializes the Adviser's configuration
     *
     * @param aPathToConfigurationFiles the path to configuration files
     */
    static void initAdvisorConfig(String aPathToConfigurationFiles) {
        KConfiguration = new CConfiguration(aPathToConfigurationFiles);
        KConfiguration.LoadGeneralPropertiesL();

        KRules = new CRuleList(); // create RuleList
        KConfiguration.LoadDecisionTablesL(KRules);
    }

    /**
     * Load the advisor file
     *
     * @param aFileIdentifier the aFileIdentifier
     * @return always null
     * @throws RecordStoreException the record store exception
     */
    public static InputStream loadAdvisorfile(final String aFileIdentifier)
            throws RecordStoreException {
        return null;
    }

    /**
     * Saves advisor file; does nothing
     *
     * @param aFileIdentifier the aFileIdentifier
     * @param aDataArray      the aDataArray
     * @throws RecordStoreException the record store exception
     */
    public static void storeAdvisorfile(final String aFileIdentifier,
                                        final byte[] aDataArray) throws RecordStoreException {
    }

    /**
     * "get the next advice" : calculate new advices
     *
     * @param aEstimatedPosition the estimated position
     * @return true if the operation completed successfully
     */
    final boolean GenerateAdvice(final EstimatedPosition aEstimatedPosition) {
        SysLogFile.getInstance().saveLogs("Generate advice");
        RouteArray lRouteArray = RouteArrayManager.getRouteArrayInstance();
        // Off route: the shared straight-ahead advice is filled with the whole current route's
        // length and time and marked fake. These writes go to a static object, so anyone holding
        // it sees them.
        if (!aEstimatedPosition.onRoute) {
            KAdviceStraightAheadUndefined.fromStreet = null;
            if (lRouteArray.getCurrentRoute() != null) {
                KAdviceStraightAheadUndefined.distanceToDestination = lRouteArray
                        .getCurrentRoute().getLength();
                KAdviceStraightAheadUndefined.timeToDestination = lRouteArray
                        .getCurrentRoute().getTime();
            }
            KAdviceStraightAheadUndefined.fakeAdvice = true;
            setCurrentAdvice(KAdviceStraightAheadUndefined);
            SysLogFile.getInstance().saveLogs("matched position not on route generate advice");
            return true;
        } else {
            CAdviceImpl lAdvice = null;
            try {
                // Generated under the route array's lock. When called from update the lock is
                // already held, and Java monitors are reentrant.
                synchronized (lRouteArray) {
                    lAdvice = getAdvisor().GenerateAdviceL(aEstimatedPosition);
                    SysLogFile.getInstance().saveLogs("ADVICE IS " + lAdvice);
                }
            } catch (NullPointerException e) {
                SysLogFile.getInstance().saveLogs("EXCEPTION IN GENERATE ADVICE " + e.getMessage());
                lAdvice = null;
            }

            if (lAdvice == null) {
                // With no generated advice, the straight-ahead advice takes the remaining distance
                // and time from the current route item, and that item's first route name as the
                // from street.
                if (lRouteArray != null) {
                    Route route = lRouteArray.getCurrentRoute();
                    int curRouteItemIndex = route.getCurrentRouteItemIndex();
                    RouteItem currentRouteItem = route.getRouteItem(curRouteItemIndex);
                    SysLogFile.getInstance().saveLogs("DISTANCE TO DESTI SET");
                    KAdviceStraightAheadUndefined.distanceToDestination = currentRouteItem
                            .getDistance2Destination();
                    KAdviceStraightAheadUndefined.timeToDestination = currentRouteItem
                            .getTime2Destination();
                    if (currentRouteItem.getGeoAtom().getRouteNames() != null
                            && currentRouteItem.getGeoAtom().getRouteNames().length > 0) {
                        KAdviceStraightAheadUndefined.fromStreet = currentRouteItem
                                .getGeoAtom().getRouteNames()[0];
                    } else {
                        KAdviceStraightAheadUndefined.fromStreet = null;
                        SysLogFile.getInstance().saveLogs("FROM STREET NULL");
                    }
                    KAdviceStraightAheadUndefined.fakeAdvice = true;
                    setCurrentAdvice(KAdviceStraightAheadUndefined);
                    return true;
                }

                // KNoAdvice is null, so the current advice is cleared.
                setCurrentAdvice(KNoAdvice);

                return false;

            }
            // The current advice is set before asking for the next one. Once the engine flags the
            // last advice, doUpdate stops generating until lastAdvice is reset.
            setCurrentAdvice(ProcessAdvice(lAdvice, true));
            setNextAdvice(getAdvisor().generateNextAdvice());
            if (lAdvice.iLast) {
                SysLogFile.getInstance().saveLogs("Marking last advice given");
                setLastAdvice(true);
            }
            return true;
        }
    }

    /**
     * Updates the route and generates the current advice.
     *
     * @return true, if previous action was successful
     */
    final boolean doUpdate() {
        try {
            RouteArray lRouteArray = RouteArrayManager.getRouteArrayInstance();

            // Throws when gpsMode was never stored; the catch below then logs it and the method
            // returns false.
            int gpsMode = UserPreferences.getInstance().getIntPreference("gpsMode");

            // gps mode 1: follow the main route
            if (Positioner.GPSMODE_ROUTE == gpsMode) {
                if (lRouteArray.updateMainRoute()) {
                    SysLogFile.getInstance().saveLogs("MAIN ROUTE WAS UPDATED" + lRouteArray + " ");
                    getAdvisor().SetRoute(lRouteArray.getCurrentRoute());
                    SysLogFile.getInstance().saveLogs("ROUTE FOLLOWER");
                }
            } else {
                SysLogFile.getInstance().saveLogs("NO ROUTE FOLLOWER");
                // Other modes re-evaluate the route from the current position and ask for both map
                // views to redraw when it changes.
                if (lRouteArray.updateRoute(NavigationModel.getInstance()
                        .getPosition())) {
                    getAdvisor().SetRoute(lRouteArray.getCurrentRoute());
                    NavigationModel.getInstance().setMapUpdateRequired(true);
                    NavigationModel.getInstance().setMapOverviewUpdateRequired(true);
                }
            }

            Route route = lRouteArray.getCurrentRoute();
            SysLogFile.getInstance().saveLogs("ADVISOR CURRENT ROUTE ?" + route);
            // Without a current route, route 0 supplies the totals for a fake straight-ahead
            // advice. With no route at all, the advice is cleared.
            if (route == null) {
                Route defaultRoute = lRouteArray.getRoute(0);
                if (defaultRoute != null) {
                    SysLogFile.getInstance().saveLogs("Main route not null straight ahead advice");
                    KAdviceStraightAheadUndefined.fromStreet = null;
                    KAdviceStraightAheadUndefined.distanceToDestination = defaultRoute
                            .getLength();
                    KAdviceStraightAheadUndefined.timeToDestination = defaultRoute
                            .getTime();
                    KAdviceStraightAheadUndefined.fakeAdvice = true;
                    setCurrentAdvice(KAdviceStraightAheadUndefined);
                    return true;
                } else {
                    SysLogFile.getInstance().saveLogs("NO ROute");
                    setCurrentAdvice(KNoAdvice);
                    return false;
                }
            }

            // the position is matched against the current route
            NavigationModel.getInstance().getPosition().matchedRouteID = route
                    .getRouteID();

            // The route ID is set on the shared position before validation, so it stays even when
            // the position is rejected.
            if (!MatchedPositionIsValid(NavigationModel.getInstance()
                    .getPosition())) {
                SysLogFile.getInstance().saveLogs("invalid position");

                return false;
            }

            // This branch falls through to return false after clearing the advice.
            if (RouteArrayManager.isRerouting() || isLastAdvice()) {
                // no advice while rerouting or after the last advice
                setCurrentAdvice(KNoAdvice);
            } else {
                // on-route advice creation context
                iAdvisorContext.iAdviceCreationContext = 0;
                return GenerateAdvice(NavigationModel.getInstance().getPosition());
            }
        } catch (Throwable t) {
            // Any Throwable from the update is logged and reported as false.
            SysLogFile.getInstance().saveLogs("EXCEPTION IN ADVISOR " + t.getMessage());
        }
        return false;
    }

    /**
     * Gets the current advice
     *
     * @return advice the current advice
     */
    public Advice getCurrentAdvice() {
        return currentAdvice;
    }

    /**
     * Gets a driver Advice object
     *
     * @return advice - the current Advice
     */
    public Advice getDriverAdvice() {
        RouteArray lRouteArray = RouteArrayManager.getRouteArrayInstance();
        // same lock as update, so generation does not interleave with it
        synchronized (lRouteArray != null ? lRouteArray : this) {
            // driven-distance advice creation context
            iAdvisorContext.iAdviceCreationContext = 1;

            SysLogFile.getInstance().saveLogs("POSITION " + NavigationModel.getInstance().getPosition());
            // The context stays at driven-distance after this call; doUpdate sets it back to on-route
            // before generating.
            CAdviceImpl lAdvice = getAdvisor().GenerateAdviceL(NavigationModel.getInstance().getPosition());

            if (lAdvice == null) {
                SysLogFile.getInstance().saveLogs("No advice created for driver request");
                return KNoAdvice;
            }

            // No schematic view is requested, so the previous one is kept on the shared advice.
            setCurrentAdvice(ProcessAdvice(lAdvice, false));
            return getCurrentAdvice();
        }
    }

    /**
     * Gets firstAdvisorUpdate attribute
     *
     * @return true if firstAdvisorUpdate is true
     */
    public boolean isFirstAdvisorUpdate() {
        return firstAdvisorUpdate;
    }

    /**
     * Is last advise
     *
     * @return <code>true</code> if last advice, false otherwise
     */
    public boolean isLastAdvice() {
        return lastAdvice;
    }

    /**
     * Gets nextAdvice attribute
     *
     * @return true if the next advice should be shown
     */
    public boolean isNextAdvice() {
        return nextAdvice;
    }

    /**
     * Loads the configuration of the Adviser
     *
     * @return true, if SOA was loaded, or false otherwise.
     * @throws RecordStoreException the record store exception
     */
    public boolean loadSOA() throws RecordStoreException {
        if (KConfiguration != null) {
            KConfiguration.LoadSOAL();
            return true;
        }
        return false;
    }

    /**
     * Replaces the context and drops the cached CAdvisor, so the next advice is generated with the
     * new context.
     */
    public final void setContext(final TAdvisorContext aAdvisorContext) {

        iAdvisor = null;
        iAdvisorContext = aAdvisorContext;

    }

    /**
     * Sets currentAdvice attribute
     *
     * @param aCurrentAdvice the new aCurrentAdvice
     */
    public void setCurrentAdvice(final Advice aCurrentAdvice) {
        this.currentAdvice = aCurrentAdvice;
    }

    /**
     * Sets firstAdvisorUpdate attribute
     *
     * @param aFirstAdvisorUpdate the new aFirstAdvisorUpdate
     */
    public void setFirstAdvisorUpdate(final boolean aFirstAdvisorUpdate) {
        this.firstAdvisorUpdate = aFirstAdvisorUpdate;
    }

    /**
     * Sets lastAdvice attribute
     *
     * @param aLastAdvice the new aLastAdvice
     */
    public void setLastAdvice(final boolean aLastAdvice) {
        this.lastAdvice = aLastAdvice;
    }

    /**
     * Sets nextAdvice attribute to aNextAdvice
     *
     * @param aNextAdvice the new aNextAdvice
     */
    public void setNextAdvice(final boolean aNextAdvice) {
        this.nextAdvice = aNextAdvice;
    }

    @Override
    public final boolean update() {
        // Stays false when no route array exists, so no UI update is posted.
        boolean lDoUpdate = false;

        RouteArray lRouteArray = RouteArrayManager.getRouteArrayInstance();
        // lock the route array while the advice is updated
        if (lRouteArray != null) {
            // doUpdate runs under the route array's lock, so other code locking it cannot swap the
            // route while advice is generated.
            synchronized (lRouteArray) {
                lDoUpdate = doUpdate();
            }
        }
        SysLogFile.getInstance().saveLogs(">>ADVISOR << Advisor update");
        if (lDoUpdate) {
            // The Handler was created with the thread that constructed this Advisor, so the view
            // update runs on that thread's looper. Construction needs a thread with a Looper.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The advice view is not touched while the map is missing or being panned.
                    if (ShowMapWorkflow.mapView != null && MapSurfaceView.mRenderer != null &&
                            !MapSurfaceView.mRenderer.isPanningMode()) {
                        SysLogFile.getInstance().saveLogs(">>ADVISOR << UPDATE THE UI");

                        // update the advice view when the map is not being panned
                        AdviceView.getInstance().update(NavigationModel.getInstance());
                    }
                }
            });
        }

        return lDoUpdate;
    }
}
