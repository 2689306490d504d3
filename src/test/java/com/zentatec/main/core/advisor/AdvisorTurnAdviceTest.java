/*
 * Builds small routes with RoutePacketWriter and loads them into the route array. It then places a
 * matched position on them and checks what Advisor says and how CAnalyzer classifies each
 * crossing. setUp resets the shared singletons before each test: preferences with gpsMode 0, the
 * loaded SOA rules, a fresh advisor context and the last-advice flag. adviceAt places the car west
 * of the left turn on the route's first atom. analyzer refreshes the route iterator for a position
 * on the atom numbered one below the given destination.
 */
package com.zentatec.main.core.advisor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.mapmatcher.EstimatedPosition;
import com.zentatec.main.core.routearray.GeoAtomType;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.core.routearray.RouteItemIterator;
import com.zentatec.main.core.routearray.RoutePacketWriter;
import com.zentatec.main.ui.workflow.ActivityWorkflow;
import com.zentatec.main.util.SphereGeo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zentatec.main.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Turn-by-turn advice: a route packet in RouteArray, a matched position on it, the advice Advisor
 * gives; then the crossing modules and the distance stages.
 */
@RunWith(AppTestRunner.class)
public class AdvisorTurnAdviceTest {

    private static final int SLOW = GeoAtomType.TYPE_SLOWROAD;
    /**
     * Bit 27, passed as the attribute of the roundabout atoms and items below.
     */
    private static final int ROUNDABOUT = 1 << 27;

    @Before
    public void setUp() throws Exception {
        ActivityWorkflow.applicationContext = RuntimeEnvironment.getApplication();
        UserPreferences.getInstance().setContext(RuntimeEnvironment.getApplication());
        UserPreferences.getInstance().setPreference("gpsMode", 0);
        UserPreferences.getInstance().savePreferences();
        Advisor.getInstance().loadSOA();
        // Gives the singleton the context of a newly constructed Advisor, so advice state from an
        // earlier test does not carry over.
        Advisor.getInstance().setContext(new Advisor().iAdvisorContext);
        Advisor.getInstance().setLastAdvice(false);
    }

    /** East 715 m along atom base+1, left (north) at (10.01, 50.0) onto base+2, straight on to the destination base+3. */
    private static void loadLeftTurnRoute(int base) throws Exception {
        // At latitude 50 a step of 0.01 degrees of longitude is about 111320 × cos 50° × 0.01 ≈
        // 715 m. The third item's coordinates name where North Road meets Station Road.
        RoutePacketWriter w = new RoutePacketWriter()
                .atom(base + 1, SLOW, 0, "Main Street", 10.0, 50.0, 10.01, 50.0)
                .atom(base + 2, SLOW, 0, "North Road", 10.01, 50.0, 10.01, 50.005)
                .atom(base + 3, SLOW, 0, "Station Road", 10.01, 50.005, 10.01, 50.01)
                .item(base + 1, 10.0, 50.0, 1800, 0)
                .item(base + 2, 10.01, 50.0, 1100, 0, base + 9, 10.02, 50.0, SLOW)
                .item(base + 3, 10.01, 50.005, 550, 0);
        RoutePacketWriter.load(w.bytes(base + 3, 10.01, 50.01, 1800));
    }

    /** Right turn at a T-junction: north along base+1, east onto base+2 to the destination, the other street base+9 goes west. */
    private static void loadRightTurnRoute(int base) throws Exception {
        RoutePacketWriter w = new RoutePacketWriter()
                .atom(base + 1, SLOW, 0, "A", 10.0, 50.0, 10.0, 50.005)
                .atom(base + 2, SLOW, 0, "B", 10.0, 50.005, 10.01, 50.005)
                .item(base + 1, 10.0, 50.0, 1300, 0)
                .item(base + 2, 10.0, 50.005, 700, 0, base + 9, 9.99, 50.005, SLOW);
        RoutePacketWriter.load(w.bytes(base + 2, 10.01, 50.005, 1300));
    }

    /** Matched as the map matcher leaves it: on the route's first atom, course of the segment. */
    private static Advice adviceAt(int geoAtomId, int metresBeforeTurn) {
        EstimatedPosition p = new EstimatedPosition();
        // Uses 71700 metres per degree of longitude. For example, 150 m gives 10.01 − 0.00209 ≈
        // 10.00791.
        p.longitude = (float) (10.01 - metresBeforeTurn / 71700.0);
        p.latitude = 50.0f;
        // The course of the eastward first segment, so the position agrees with the atom it is
        // matched to.
        p.course = SphereGeo.CalculateCourse(10.0, 50.0, 10.01, 50.0);
        p.geoAtomID = geoAtomId;
        p.onRoute = true;
        p.match = EstimatedPosition.MATCH_ONROUTE;
        NavigationModel.getInstance().setPosition(p);
        Advisor.getInstance().update();
        return Advisor.getInstance().getCurrentAdvice();
    }

    @Test
    public void leftTurnAheadIsAnnouncedInTextAndSoundsAndRepeatedOnRequest() throws Exception {
        loadLeftTurnRoute(100);

        Advice advice = adviceAt(101, 150);

        // The car is 150 m from the turn, but the announcement names the 200 m stage.
        assertEquals("turn left in 200 metres", advice.naturalLanguageDescription);
        assertArrayEquals(new String[] {"turn", "left", "in", "200", "metres"}, advice.waveFileDescription);
        assertEquals(CAdvisor.EManoeuvreDescLeft, advice.action);
        // Asked for again, the advice reports 140 m instead of the stage distance.
        Advice repeated = Advisor.getInstance().getDriverAdvice();
        assertEquals("turn left in 140 metres", repeated.naturalLanguageDescription);
    }

    @Test
    public void stagesA1A2aA3FireOnceEach() throws Exception {
        loadLeftTurnRoute(300);
        String[] said = new String[6];
        // The distances come in pairs inside one stage: 450 and 400, 150 and 120, then 20 and 10.
        // Only the first of each pair should speak.
        int[] metres = {450, 400, 150, 120, 20, 10};
        for (int i = 0; i < metres.length; i++) {
            said[i] = adviceAt(301, metres[i]).naturalLanguageDescription;
        }
        // An empty description means the update produced no new announcement.
        assertArrayEquals(new String[] {"turn left in 500 metres", "", "turn left in 200 metres", "", "turn left now", ""}, said);
    }

    @Test
    public void crossingsFallIntoTheirModules() throws Exception {
        loadRightTurnRoute(500);
        CAnalyzer a = analyzer(502);
        // Crossing 0 is the right turn from A onto B, where the side street base+9 leaves
        // westward, so it is a T-street.
        a.ProcessCrossing(0);
        assertEquals(TDecisionTableInfo.EModuleTStreet, a.GetModule());
        // The rule template chosen for that table entry, named by its value.
        assertEquals("SOA.Turn+Right", CSOATemplate.create(Advisor.KRules, a.DecisionTableInfo()).Value());
        a.ProcessCrossing(1);
        assertEquals("the last item is the destination", TDecisionTableInfo.EModuleDestination, a.GetModule());
        assertEquals("SOA.Destination", CSOATemplate.create(Advisor.KRules, a.DecisionTableInfo()).Value());

        // roundabout: east along 601, round 602-604 (an exit street at 603's start), out on 605
        RoutePacketWriter w = new RoutePacketWriter()
                .atom(601, SLOW, 0, "In", 10.0, 50.0, 10.01, 50.0)
                .atom(602, SLOW, ROUNDABOUT, "R1", 10.01, 50.0, 10.011, 50.001)
                .atom(603, SLOW, ROUNDABOUT, "R2", 10.011, 50.001, 10.01, 50.002)
                .atom(604, SLOW, ROUNDABOUT, "R3", 10.01, 50.002, 10.009, 50.001)
                .atom(605, SLOW, 0, "Out", 10.009, 50.001, 9.999, 50.001)
                .item(601, 10.0, 50.0, 2000, 0)
                .item(602, 10.01, 50.0, 1300, ROUNDABOUT, 608, 10.02, 50.0, SLOW)
                .item(603, 10.011, 50.001, 1200, ROUNDABOUT, 609, 10.021, 50.001, SLOW)
                .item(604, 10.01, 50.002, 1100, ROUNDABOUT, 610, 10.01, 50.012, SLOW)
                .item(605, 10.009, 50.001, 1000, 0, 611, 10.009, 49.991, SLOW);
        RoutePacketWriter.load(w.bytes(605, 9.999, 50.001, 2000));
        // The analyzer's position is on 604, one below destination 605.
        a = analyzer(605);
        a.ProcessCrossing(0);
        assertEquals(TDecisionTableInfo.EModuleRoundabouts, a.GetModule());
        assertEquals("SOA.Roundabout", CSOATemplate.create(Advisor.KRules, a.DecisionTableInfo()).Value());
        // The route leaves the roundabout at exit 3, past the side streets listed on the
        // roundabout items.
        assertEquals(3, a.GetRoundaboutExitNumber(0, 0));
        a.ProcessCrossing(1);
        // Crossing 1 lies within the roundabout, so it is ignored rather than announced.
        assertEquals("inside the roundabout", TDecisionTableInfo.EModuleIgnoreJunction, a.GetModule());
    }

    @Test
    public void aTurnIsAdvisedWhileDrivingDueNorth() throws Exception {
        loadRightTurnRoute(800);
        EstimatedPosition p = positionOn(801);
        p.longitude = 10.0f;
        // 150 m south of the turn, at 111200 metres per degree of latitude: 50.005 − 0.00135.
        p.latitude = (float) (50.005 - 150 / 111200.0);
        // the course the map matcher gives a due-north segment
        p.course = 360;
        p.onRoute = true;
        p.match = EstimatedPosition.MATCH_ONROUTE;
        NavigationModel.getInstance().setPosition(p);
        Advisor.getInstance().update();

        // The turn leads straight onto the destination atom, so the destination is chained onto
        // the turn advice.
        assertEquals("turn right in 200 metres then your destination is ahead", Advisor.getInstance().getCurrentAdvice().naturalLanguageDescription);
    }

    private static CAnalyzer analyzer(int destGeoAtomId) {
        // For example, analyzer(502) updates the route from a position on 501, and analyzer(605)
        // from one on 604.
        RouteArrayManager.getRouteArrayInstance().updateRoute(positionOn(destGeoAtomId - 1));
        RouteItemIterator it = RouteArrayManager.getRouteItemIterator();
        // The iterator is refreshed after the route update, so it walks the route as just updated.
        it.refreshIterator();
        return new CAnalyzer(it, destGeoAtomId, false);
    }

    /**
     * Only the geo atom is set. The coordinates stay at their defaults, and the route update uses
     * only the atom here.
     */
    private static EstimatedPosition positionOn(int geoAtomId) {
        EstimatedPosition p = new EstimatedPosition();
        p.geoAtomID = geoAtomId;
        return p;
    }
}
