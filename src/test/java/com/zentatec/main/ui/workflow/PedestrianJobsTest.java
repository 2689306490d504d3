/*
 * Runs pedestrian navigation to the station: onFoot starts navigation, picks walking, waits for
 * the pedestrian map and its first route data, and the tests then feed positions through drive.
 * One test compares the smoothed position and the shown distance with the raw fixes; the other
 * leaves the route and asks the menu for a new one.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.ui.DisplayUtils;
import com.zentatec.main.util.SphereGeo;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Pedestrian navigation (job 10) and its reroute from the menu (job 9). */
public class PedestrianJobsTest extends NavTest {

    /** Bahnhofstraße south of the roundabout, a walk from START. */
    static final double[] STATION = { 10.3820, 51.0385 };

    /**
     * Shared start of both tests; it returns only once route data has arrived and no rerouting is
     * running, so fixes fed afterwards meet a route.
     */
    ShowMapWorkflow onFoot() throws Exception {
        StartNavigationWorkflow nav = startNavigation(STATION[0], STATION[1]);
        click(nav, R.id.pedestrianBT);
        ShowMapWorkflow map = waitForMap(nav);
        assertNotNull("the pedestrian map", map.findViewById(R.id.northindicatorPedestrian));
        await("the route's first packet", new Callable<Boolean>() {
            public Boolean call() {
                return RouteArrayManager.getRouteArrayInstance().hasRouteData() && !RouteArrayManager.isRerouting();
            }
        });
        return map;
    }

    @Test
    public void aWalkShowsTheSmoothedPositionAndTheWayToTheDestination() throws Exception {
        final ShowMapWorkflow map = onFoot();
        assertEquals(View.VISIBLE, map.findViewById(R.id.northindicatorPedestrian).getVisibility());
        // Walks from START until the smoothed position reports a speed above zero.
        drive(new double[] { START[0], START[1], 10.3780, 51.0400 }, 10, 5, new Callable<Boolean>() {
            public Boolean call() {
                return NavigationModel.getInstance().getPosition() != null && NavigationModel.getInstance().getPosition().speed > 0;
            }
        });
        final NavigationModel model = NavigationModel.getInstance();
        // The smoothed position may lag, but it must stay within 30 m of the last raw fix.
        assertTrue("the smoothed position follows the walker",
                SphereGeo.DistanceBetween(model.getPosition(), model.getRawPositionHistory().getLast()) < 30);
        await("the distance to the destination", new Callable<Boolean>() {
            public Boolean call() {
                // The shown distance is the straight-line distance from the raw position to the
                // destination entry at index 1, formatted for walkers; the wait lasts until the
                // label has caught up.
                double air = SphereGeo.DistanceBetween(model.getRawPosition(), model.getDestinations()[1].coordinates);
                return DisplayUtils.formatDistancePedestrian(air, true, map.getResources()).equals(((TextView) map.findViewById(R.id.dist2Dest)).getText().toString());
            }
        });
        assertTrue(((TextView) map.findViewById(R.id.time2Dest)).getText().length() > 0);
    }

    @Test
    public void theMenuRecalculatesTheRouteFromWhereTheWalkerIs() throws Exception {
        ShowMapWorkflow map = onFoot();
        drive(new double[] { START[0], START[1], 10.3750, 51.0410 }, 10, 5, null); // north, away from the route
        // Taking the counter before the request lets the wait below tell the new route from the
        // first one.
        final int routes = RouteArrayManager.routingCount;
        shadowOf(map).clickMenuItem(1);
        // Menu item 1 answers with the rerouting toast before the new route comes back.
        assertEquals(map.getString(R.string.reroutingMessage), ShadowToast.getTextOfLatestToast());
        await("the new route", new Callable<Boolean>() {
            public Boolean call() {
                return RouteArrayManager.routingCount > routes && !RouteArrayManager.isRerouting() && RouteArrayManager.getRouteArrayInstance().hasRouteData();
            }
        });
    }
}
