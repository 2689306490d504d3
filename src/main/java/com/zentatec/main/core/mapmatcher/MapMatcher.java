/*
 * Snaps raw GPS fixes to nearby road geometry and to the current route. update pushes the model's
 * previous position into history, then holds the route array and model locks in that order while
 * process turns the raw fix into the new model position. process asks canEstimate whether the fix
 * is usable. If it is, process gathers map and route segments around the fix, gets one candidate
 * per map segment from estimatePosition and scores each with rateEstimatedPosition; if not, it
 * reuses the last history entry. The segment sets, bounding boxes, item list and the ePos scratch
 * object are instance state reused on every call, and geoAtoms is a static list shared by all
 * calls.
 */
package com.zentatec.main.core.mapmatcher;

import com.zentatec.main.core.BoundingBox;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.EngineComponent;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.routearray.GeoAtom;
import com.zentatec.main.core.routearray.Route;
import com.zentatec.main.core.routearray.RouteArray;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.core.routearray.RouteItem;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.util.SphereGeo;

import java.util.ArrayList;

public final class MapMatcher implements EngineComponent {

    /**
     * Static buffer that process clears at its start and findGeoAtoms refills.
     */
    private final static ArrayList geoAtoms = new ArrayList();
    private static MapMatcher instance;
    private static final Object lock = new Object();

    private final ArrayList routeItems;
    private final BoundingBox bounds;
    /**
     * Scratch result that estimatePosition resets and returns on every call, so callers copy it
     * out with setFrom before the next call; canEstimate reads the distance it last held.
     */
    private EstimatedPosition ePos;
    private final Settings settings;

    private final SortedSegmentSet mapSegments;
    private final SortedSegmentSet routeSegments;
    
    /**
     * Reused by findRouteSegment to test whether a map segment overlaps route segments without
     * allocating new boxes.
     */
    private BoundingBox mapBox;
    private BoundingBox routeBox;
    
    private MapMatcher() {
        this.settings = new Settings();
        this.mapSegments = new SortedSegmentSet(25, 100, 100);
        this.routeSegments = new SortedSegmentSet(5, 100, 100);
        this.mapBox = new BoundingBox(0, 0, 0, 0);
        this.routeBox = new BoundingBox(0, 0, 0, 0);
        this.routeItems = new ArrayList();
        this.bounds = new BoundingBox();
        this.ePos = new EstimatedPosition();
    }

    /**
     * Decides whether a fix is worth matching. A fix slower than minGPSSpeed passes only when ePos
     * last lay within 30 m of its GPS fix, and ePos starts at -1, which counts as within. A slow
     * fix farther away falls into the tiers below, and it fails because all of them need a speed
     * of at least minGPSSpeed.
     */
    private static boolean canEstimate(Position pos, Settings settings) {
    	
    	SysLogFile.getInstance().saveLogs("POS IS "+pos+"? "+settings);
    	SysLogFile.getInstance().saveLogs("CAN ESTIMATE dilution="+pos.gpsinfo.dilution+"  satellites="+pos.gpsinfo.satellites+" speed="+pos.gpsinfo.speedInKmh);
    	boolean canEstimate = false;
        if ((pos != null) && (settings != null) ) {
        	if ( pos.speed < settings.minGPSSpeed && MapMatcher.getInstance().ePos.distanceFromGPS < 30 ) {
        		SysLogFile.getInstance().saveLogs("Distance less than 30 m - return true" );
        		canEstimate = true;	 
        	}
        		
        	else {
        		// Each tier accepts a less accurate fix in exchange for a higher minimum speed
        		boolean movingSlow =
                 ( pos.gpsinfo.dilution >= 0 ) && ( pos.gpsinfo.dilution < Settings.maxGoodGPSHDOP ) &&
                  ( pos.gpsinfo.satellites >= 2 * Settings.minSatellites ) &&
                  (pos.speed >= settings.minGPSSpeed);
                  
        		boolean movingMedium =
                  ( pos.gpsinfo.dilution >= 0 ) && ( pos.gpsinfo.dilution <= 2 * Settings.maxGoodGPSHDOP ) &&
                   ( pos.gpsinfo.satellites > Settings.minSatellites ) &&
                   (pos.speed >= 2*settings.minGPSSpeed);
                  
        		boolean movingFast =
          ( pos.gpsinfo.dilution >= 0 ) && ( pos.gpsinfo.dilution <= Settings.maxValidGPSHDOP ) &&
           ( pos.gpsinfo.satellites >= Settings.minSatellites ) &&
           (pos.speed >= 3 * settings.minGPSSpeed);
   
        		// This tier has the widest HDOP limit and the lowest speed. For example, with
        		// minGPSSpeed 5, a fix at speed 6 with exactly minSatellites satellites and HDOP
        		// equal to maxValidGPSHDOP passes only here. A negative dilution fails every tier.
        		boolean noSatInfo =
                  ( pos.gpsinfo.dilution >= 0 ) && ( pos.gpsinfo.dilution <= Settings.maxValidGPSHDOP ) &&
           ( pos.gpsinfo.satellites >= Settings.minSatellites ) &&
           (pos.speed >= settings.minGPSSpeed);

        		SysLogFile.getInstance().saveLogs("CAN ESTIMATE  movingSlow " + movingSlow + " movingFast " + movingFast
        				+ " canEstimateMovingMedium " + movingMedium + " noSatInfo" + noSatInfo);
        		canEstimate = movingSlow || movingMedium || movingFast || noSatInfo;
                      
        	} 
        }
        return canEstimate;
    }

    /**
     * Linear score that falls from base at value 0 to 0 at value equal to range, clamped to
     * 0..100. For example, base 40, value 30 and range 90 give 40*(1-1/3)=26.67, truncated to 26.
     * A value beyond the range makes the product negative, and it is clamped to 0.
     */
    static int evaluateQuality(int base, double value, double range) {
        int res = (int) (base * (1 - (Math.abs(value) / range)));
        if (res < 0) res = 0;
        else if (res > 100) res = 100;
        return res;
    }

    /**
     * Considers route segments on the same geoatom as seg whose bounding boxes overlap seg's box.
     * It returns the one whose course is nearest pos.course, or null if none overlaps. When two
     * course differences are equal, the earlier segment in routeSegments order is kept.
     */
    private Segment findRouteSegment(EstimatedPosition pos, Segment seg, SortedSegmentSet routeSegments) {
        Segment routeSeg = null;
        int tmpCourse = 0;
        mapBox.SetRect(seg.from, seg.to);
        int count = routeSegments.size();
        for (int i = 0; i < count; i++ ) {
            Segment currentSeg = routeSegments.get(i);
            if (seg.geoAtom.getGeoAtomID() == currentSeg.geoAtom.getGeoAtomID()) {
                routeBox.SetRect(currentSeg.from, currentSeg.to);
                if (mapBox.intersectsWith(routeBox)) {
                    if (routeSeg == null) {
                        tmpCourse = SphereGeo.CalculateCourse(currentSeg.from, currentSeg.to);
                        routeSeg = currentSeg;
                    } else {
                        int course = SphereGeo.CalculateCourse(currentSeg.from, currentSeg.to);
                        if (SphereGeo.CalculateCourseDiff(pos.course, course)
                                < SphereGeo.CalculateCourseDiff(pos.course, tmpCourse)) {
                            routeSeg = currentSeg;
                            tmpCourse = course;
                        }
                    }
                }
            }
        }
        return routeSeg;
    }

    /**
     * Lazily creates the single instance while holding lock, so concurrent first calls still get
     * one object.
     */
    public static MapMatcher getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new MapMatcher();
            }
            return instance;
        }
    }

    /**
     * process skips any candidate for which this returns true, that is, one already in the
     * navigation history.
     */
    private boolean previouslyMatched(EstimatedPosition pos) {
    	return NavigationModel.getInstance().getHistory().isPositionInHistory(pos);
    }

    /**
     * Builds a new result object for one raw fix rather than returning ePos. res keeps the
     * accepted candidate with the highest quality and resForNonDigit the accepted candidate
     * nearest the fix. canChangeResultPos records whether any candidate was accepted.
     */
    private EstimatedPosition process(Position rawPos) {
        SysLogFile.getInstance().saveLogs("Process position ");
        EstimatedPosition res = new EstimatedPosition();
        EstimatedPosition resForNonDigit = new EstimatedPosition();
        
        boolean canChangeResultPos = false;
        geoAtoms.clear();
        RouteArray ra = RouteArrayManager.getRouteArrayInstance();
        Route currentRoute = null;
        boolean hasCurrentRoute = ( ra != null &&
                                    ra.getCurrentRoute() != null &&
                                    ra.getCurrentRoute().getRouteID() != -1 );
        Settings.MatchParameters mp = selectMatchParameters(rawPos);
        // canEstimate reads ePos.distanceFromGPS as the last estimate left it, so it is asked
        // before the reset, which would make that value 0.
        boolean canEstimate = canEstimate(rawPos, settings);
        ePos.reset();

        if (canEstimate) {
        	SysLogFile.getInstance().saveLogs("MapMatcher.canEstimate = true");
            if ((ra != null) && (ra.getNumberOfGeoAtoms() > 0)) {
                // Widens the search box until geoatoms are found. With areaSize 100 and
                // maxAreaSizeFactor 3 it tries 100, 200 and 300, stopping at the first that yields
                // any. bounds keeps the last size tried and is reused below for route items.
                for (int i = 1; (geoAtoms == null || geoAtoms.size() <= 0) && i <= settings.maxAreaSizeFactor; i++) {
                    bounds.setRegion(rawPos, settings.areaSize * i);
                    ra.findGeoAtoms(bounds, 0, geoAtoms);
                }
            }
            int geoAtomsSize = (geoAtoms == null) ? 0 : geoAtoms.size();
            // Collect map segments
            for (int j = 0; j < geoAtomsSize; j++) {
                GeoAtom geoAtom = (GeoAtom) geoAtoms.get(j);
                // A geoatom with n shape points yields n-1 segments, each keyed by its distance to
                // the raw fix.
                for (int i = 0; i < geoAtom.getShapePoints().length - 1; i++) {
                    Segment e = Segment.create(geoAtom, i);
                    e.distanceToReference = e.distanceTo(rawPos);
                    mapSegments.add(e, e.distanceToReference);
                }
            }

            // Collect route segments
            if (hasCurrentRoute) {
                routeItems.clear();
                currentRoute = ra.getCurrentRoute();
                Route.findRouteItems(currentRoute, bounds, routeItems, 0);
                // A connected route also draws items from route 0 within the same box.
                if (currentRoute.isConnectedRoute()) {
                    Route.findRouteItems(ra.getRoute(0), bounds, routeItems, 0);
                }
                int geoAtomItemsSize = routeItems.size();
                for (int j = 0; j < geoAtomItemsSize; j++) {
                    RouteItem item = (RouteItem) routeItems.get(j);
                    Coordinate[] coords = item.getCoordinates();
                    int count = coords.length - 1;
                    GeoAtom geoAtom = item.getGeoAtom();
                    for (int i = 0; i < count; i++) {
                        Segment e = Segment.create(geoAtom, coords, i);
                        e.distanceToReference = e.distanceTo(rawPos);
                        routeSegments.add(e, e.distanceToReference);
                    }
                }
            }
            // Each tmpPos is the shared ePos, so an accepted one is copied before the next
            // iteration overwrites it. The first accepted candidate fills both results. Later
            // candidates replace res only with strictly higher quality, so ties keep the earlier
            // segment, and replace resForNonDigit only when strictly nearer.
            for (int i = 0; i < mapSegments.size(); i++) {
            	EstimatedPosition tmpPos = estimatePosition(rawPos, mapSegments.get(i), routeSegments, false, settings);
                if (previouslyMatched(tmpPos)) continue;
                if (rateEstimatedPosition(tmpPos, rawPos, settings, mp)) {
                	if((!canChangeResultPos) || (tmpPos.distanceFromGPS < resForNonDigit.distanceFromGPS))
                		resForNonDigit.setFrom(tmpPos);
                    if (!canChangeResultPos || (tmpPos.quality > res.quality)) 
                    {
                        res.setFrom(tmpPos);
                        canChangeResultPos = true;
                    }
                }
            }
            // Emptying both sets leaves them ready for the next fix; the branch below never fills
            // them.
            mapSegments.reset();
            routeSegments.reset();
        } else {
        	SysLogFile.getInstance().saveLogs("MapMatcher.canEstimate = false");
        	// Without a usable fix, the last history entry is reused with match TAKELAST and the
        	// current speed, and rateEstimatedPosition accepts it unless its copied distance
        	// exceeds maxDistanceToNonDigitizedArea. With an empty history, ePos stays reset and
        	// is marked MATCH_FAILED, which is rejected.
        	NavigationModel model = NavigationModel.getInstance();
        	if ( !model.getHistory().isEmpty() ) {
        		SysLogFile.getInstance().saveLogs("MODEL HISTORY IS NOT EMPTY");
        		ePos.setFrom(model.getHistory().getLast());
        		ePos.match = EstimatedPosition.MATCH_TAKELAST;
        		if (rawPos != null)
        		{
        			SysLogFile.getInstance().saveLogs("MODEL HISTORY SET NEW SPEED");
        			ePos.speed = rawPos.speed;
        		}
        	}
        	if (ePos.match != EstimatedPosition.MATCH_TAKELAST) {
        		ePos.match = EstimatedPosition.MATCH_FAILED;
        		ePos.inDigitizedArea = false;
        	}
        	
        	if (rateEstimatedPosition(ePos, rawPos, settings, mp)) 
            {
                res.setFrom(ePos);
                resForNonDigit.setFrom(ePos);
                canChangeResultPos = true;
            }
        }

        boolean equal = true;
        // When nothing was accepted, the last history entry is used only if history is non-empty,
        // outsideDistance returns false and ePos lies in a digitized area. ePos here holds the
        // last candidate evaluated or the fallback state. Otherwise the raw fix is returned as
        // MATCH_NONDIGITIZEDAREA with no segment and distance -1.
        if (!canChangeResultPos) {
            NavigationModel model = NavigationModel.getInstance();
            if (!model.getHistory().isEmpty() &&
               !model.getHistory().outsideDistance(settings.minDigitizedNumber, settings.maxDistanceToNonDigitizedArea)) {
                equal = false;
            }
            if (!equal && ePos.inDigitizedArea) {
                res.setFrom(model.getHistory().getLast());
                res.match = EstimatedPosition.MATCH_TAKELAST;
                res.distanceFromGPS = rawPos.DistanceTo(res);
            }
            else {
                res.match = EstimatedPosition.MATCH_NONDIGITIZEDAREA;
                res.setFrom(rawPos);
                res.prev = null;
                res.next = null;
                res.geoAtomID = -1;
                res.closestGeoAtomID = -1;
                res.distanceFromGPS = -1;
            }
        }
        
    	// A result farther than maxDistanceToNonDigitizedArea is replaced by the nearest accepted
    	// candidate if that one's distance lies within 0..maxDistanceToNonDigitizedArea.
    	// resForNonDigit keeps its initial -1 when nothing was accepted, and then no replacement
    	// happens.
    	if (res.distanceFromGPS > settings.maxDistanceToNonDigitizedArea && resForNonDigit.distanceFromGPS >= 0 
    			&& resForNonDigit.distanceFromGPS <= settings.maxDistanceToNonDigitizedArea)
    		res.setFrom(resForNonDigit);
        return res;
    }

    /**
     * Scores pos in place and reports whether it is accepted. Null positions, positions farther
     * than maxDistanceToNonDigitizedArea, and non-digitized, created or failed positions are
     * rejected. TAKELAST is accepted within that distance. The three matched codes sum a course
     * term, a distance term when the distance is known and, for on-route digitized positions, a
     * route bonus; the total must exceed qualityThreshold.
     */
    static boolean rateEstimatedPosition(EstimatedPosition pos, Position rawPos, Settings stg, Settings.MatchParameters mp) {
    	boolean res = false;
        if (pos == null) return res;
        if (pos.distanceFromGPS > stg.maxDistanceToNonDigitizedArea) return res;
        switch (pos.match) {
            case EstimatedPosition.MATCH_NONDIGITIZEDAREA:
                res = false;
                break;
            case EstimatedPosition.MATCH_CREATED:
            case EstimatedPosition.MATCH_FAILED:
                pos.quality = 0;
                res = false;
                break;
            case EstimatedPosition.MATCH_NOROUTE:
            case EstimatedPosition.MATCH_ONROUTE:
            case EstimatedPosition.MATCH_OFFROUTE:
                // Example: courseWeight 40 and courseMaxDiff 90 with a 30 degree difference give
                // 26. distanceWeight 40 and distanceMaxDiff 50 at 10 m add 32. On route with
                // routeWeight 20, the bonus adds 10 plus evaluateQuality(10, 10, 25) = 6, for 74
                // in all.
                pos.quality = evaluateQuality(mp.courseWeight, SphereGeo.CalculateCourseDiff(pos.course, rawPos.course), mp.courseMaxDiff);
                if (pos.distanceFromGPS >= 0) {
                    pos.quality += evaluateQuality(mp.distanceWeight, pos.distanceFromGPS, mp.distanceMaxDiff);
                }
                if (pos.onRoute && pos.inDigitizedArea) {
                    // The bonus is split in two: a flat half of routeWeight, and half again scaled
                    // over half the distance range; >> 1 halves with integer division, so 21 gives
                    // 10.
                    pos.quality += mp.routeWeight >> 1;
                    pos.quality += evaluateQuality(mp.routeWeight >> 1, pos.distanceFromGPS, mp.distanceMaxDiff / 2);
                }
                switch (pos.match) {
                    case EstimatedPosition.MATCH_NONDIGITIZEDAREA:
                        res = true;
                        break;
                    default:
                        res = pos.quality > stg.qualityThreshold;
                        break;
                }
                break;
            case EstimatedPosition.MATCH_TAKELAST:
                res = true;
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Points the segment along the direction of travel. If its course differs from the fix's
     * course by more than 90 degrees, its endpoints are swapped in place and the reversed course
     * is taken. For example, a fix heading 10 and a segment course of 200 differ by 170, so the
     * segment is swapped. toCheck is passed only to the first getCourse call.
     */
    static int recalculateCourse(Position pos, Segment sg, boolean toCheck) {
        int tmpCourse = sg.getCourse(toCheck);
        if (SphereGeo.CalculateCourseDiff(pos.course, tmpCourse) > 90) {
            sg.swapDirection();
            tmpCourse = sg.getCourse();
        }
        return tmpCourse;
    }

    /**
     * Aligns seg with a route segment's course instead of the GPS course; seg is changed in place,
     * so prev and next later follow the route direction.
     */
    static int recalculateCourse(Segment sg, Segment routeSeg ) {
        int tmpCourse = sg.getCourse();
        if (SphereGeo.CalculateCourseDiff(routeSeg.getCourse(), tmpCourse) > 90) {
            sg.swapDirection();
            tmpCourse = sg.getCourse();
        }        
        return tmpCourse;
    }    
    
    /**
     * Pedestrian mode uses parameter set 2; otherwise speeds strictly above lowHighSpeedTreshold
     * use set 0 and all others set 1.
     */
    private Settings.MatchParameters selectMatchParameters(Position rawPos) {
    	
        Settings.MatchParameters mp = null;
        
        NavigationModel model = NavigationModel.getInstance();
        
        if (model.getNavigationMode() == NavigationModel.MODE_PEDESTRIAN) {
            mp = settings.getMatchParameters(2);
        } else if (rawPos.speed > settings.lowHighSpeedTreshold) {
            mp = settings.getMatchParameters(0);
        } else {
            mp = settings.getMatchParameters(1);
        }
        
        return mp;
    }

    /**
     * Fills and returns the shared ePos for one map segment, and the next call overwrites it. The
     * course alignment may swap seg's endpoints in place before prev and next are taken from it.
     */
    final EstimatedPosition estimatePosition(Position rawPos, Segment seg, SortedSegmentSet routeSegments, boolean toCheck, Settings settings) {
        NavigationModel model = NavigationModel.getInstance();
        ePos.reset();

        ePos.course = recalculateCourse(rawPos, seg, (model.getNavigationMode() == NavigationModel.MODE_PEDESTRIAN));

        if (routeSegments.size() > 0) {
            Segment routeSeg = findRouteSegment(ePos, seg, routeSegments);
            if (routeSeg != null) {
                ePos.course = recalculateCourse(seg, routeSeg);
                // If the course, after alignment to the route, is more than 120 degrees from the
                // GPS course, the position is marked off route and the segment is aligned to the
                // GPS heading instead.
                if (SphereGeo.CalculateCourseDiff(ePos.course, rawPos.course) > 120) {
                    ePos.onRoute = false;
                    ePos.match = EstimatedPosition.MATCH_OFFROUTE;
                    ePos.course = recalculateCourse( rawPos, seg, (model.getNavigationMode() == NavigationModel.MODE_PEDESTRIAN));
                } else {
                    ePos.onRoute = true;
                    ePos.match = EstimatedPosition.MATCH_ONROUTE;
                }
            } else {
                ePos.onRoute = false;
                ePos.match = EstimatedPosition.MATCH_OFFROUTE;
            }
        } else {
            ePos.match = EstimatedPosition.MATCH_NOROUTE;
        }
        
        // Check segment if it is in digitized area
        if (seg.distanceToReference > settings.maxDistanceToNonDigitizedArea) {
            ePos.inDigitizedArea = model.getHistory().inNonDigitizedArea() <= 0 && !model.getHistory().outsideDistance(settings.minDigitizedNumber, settings.maxDistanceToNonDigitizedArea);
        } else {
            ePos.inDigitizedArea = model.getHistory().inNonDigitizedArea() <= 0 || model.getHistory().insideDistance(settings.minDigitizedNumber, settings.maxDistanceToNonDigitizedArea);
        }

        if (ePos.inDigitizedArea) {
            // setClosestPointTo writes into ePos the segment point closest to the raw fix, and
            // distanceFromGPS is the distance from that point to the fix.
            seg.setClosestPointTo(rawPos, ePos);
            ePos.distanceFromGPS = ePos.DistanceTo(rawPos);
            ePos.speed = rawPos.speed;
            ePos.prev = seg.from;
            ePos.next = seg.to;
            ePos.geoAtomID = seg.geoAtom.getGeoAtomID();
            ePos.closestGeoAtomID = seg.geoAtom.getGeoAtomID();

        } else {
            // Outside the digitized area the raw fix itself becomes the result, with no segment
            // and IDs of -1.
            ePos.match = EstimatedPosition.MATCH_NONDIGITIZEDAREA;
            ePos.setFrom(rawPos);
            ePos.distanceFromGPS = ePos.DistanceTo(rawPos);
            ePos.speed = rawPos.speed;
            ePos.prev = null;
            ePos.next = null;
            ePos.geoAtomID = -1;
            ePos.closestGeoAtomID = -1;
        }
        return ePos;
    }

    // Updates model.position and returns whether it differs from the last history entry
    public final boolean update() 
    {
        NavigationModel model = NavigationModel.getInstance();
        EstimatedPosition oldPos = model.getPosition();
        
        RouteArray ra = RouteArrayManager.getRouteArrayInstance();
        
        // The previous position goes into history before matching, so the comparison below checks
        // the new result against the position it replaces.
        if (oldPos != null) model.getHistory().addFrom(oldPos);
        SysLogFile.getInstance().saveLogs("MODEL RAW POSITION "+model.getRawPosition());

        if (ra != null) {
	        // The route array is locked first, then the model. With no route array the model
	        // position is not recomputed, and the result compares the old position with history.
	        synchronized(ra){
		        synchronized(model) {
		            model.setPosition(process(model.getRawPosition()));
		            
		        }
	        }
        }
        // equals ignores match, so a result that changes only its match code reports false.
        boolean result = !model.getPosition().equals(model.getHistory().getLast());

        SysLogFile.getInstance().saveLogs("MapMatcher.update: model.position = " + model.getPosition());
        SysLogFile.getInstance().saveLogs("MapMatcher.update: model.history.getLast() = " + model.getHistory().getLast());
        SysLogFile.getInstance().saveLogs("MapMatcher.update: position changed = " + result);

        return result;
    }
}
