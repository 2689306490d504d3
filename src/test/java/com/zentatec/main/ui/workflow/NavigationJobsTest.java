/*
 * Drives simulated car navigation through the replacement server's town and checks what the map
 * screen shows and says. Most tests start navigation with startNavigation, pick the car with
 * byCar, wait for a route, then feed positions with drive until a condition holds, and read the
 * singletons NavigationModel, Advisor and RouteArrayManager as well as the map's views.
 * Coordinates are longitude, latitude pairs: index 0 is passed and compared as longitude, index 1
 * as latitude. The two error tests instead wait for the AlertDialog of the start screen and check
 * that no map follows.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.OsmBug;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.advisor.Advisor;
import com.zentatec.main.core.routearray.GeoAtomType;
import com.zentatec.main.core.routearray.RouteArrayManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Car navigation in the replacement server's town (jobs 6, 7, 8, 9 and the routing errors). */
public class NavigationJobsTest extends NavTest {

    /** Hauptstraße east through the roundabout (second exit), then left into Ringstraße to its destination. */
    static final double[] ROUTE = { 10.3750, 51.04005, 10.3760, 51.0401, 10.3780, 51.0400, 10.3815, 51.0400, 10.38165, 51.03977,
            10.3820, 51.03968, 10.38235, 51.03977, 10.3825, 51.0400, 10.3860, 51.0400, 10.3900, 51.0400, 10.3900, 51.0420 };
    /**
     * Destination of most tests, the same point as the last pair of ROUTE.
     */
    static final double[] RINGSTRASSE = { 10.3900, 51.0420 };

    /**
     * Builds a condition for drive or await that is true once the Advisor has current advice whose
     * description contains the given words; String.valueOf turns a null description into the text
     * null instead of throwing.
     */
    static Callable<Boolean> advice(final String words) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Advisor.getInstance().getCurrentAdvice() != null && String.valueOf(Advisor.getInstance().getCurrentAdvice().naturalLanguageDescription).contains(words);
            }
        };
    }

    @Test
    public void carNavigationGetsTheRouteOntoTheMapAndMatchesThePositionOnIt() throws Exception {
        // The route is calculated right after the car is picked, so the ad is looked for in every
        // dialog shown so far rather than only the latest.
        ShowMapWorkflow map = byCar(startNavigation(RINGSTRASSE[0], RINGSTRASSE[1]));
        boolean adShown = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            ImageView ad = (ImageView) d.findViewById(R.id.adv);
            // The |= keeps the flag true once any dialog holds an ImageView with a drawable.
            adShown |= ad != null && ad.getDrawable() != null;
        }
        assertTrue("the ad of the destination's area is shown while the route is calculated", adShown);
        assertNotNull("the car map", map.findViewById(R.id.adviceView));
        // Waiting for the route first means the positions fed below can be matched on it; without
        // it onRoute could not turn true.
        awaitTheRoute();
        // Drives from START to the route's second point and stops as soon as the matched position
        // is flagged as on the route.
        drive(new double[] { START[0], START[1], 10.3760, 51.0401 }, 25, 40, new Callable<Boolean>() {
            public Boolean call() {
                return NavigationModel.getInstance().getPosition() != null && NavigationModel.getInstance().getPosition().onRoute;
            }
        });
        // Being on the route is not enough: the position must also carry a geo atom id that
        // GeoAtomType accepts.
        assertTrue("matched on a geo atom of the route", GeoAtomType.isValidGAId(NavigationModel.getInstance().getPosition().geoAtomID));
    }

    @Test
    public void adviceIsShownRepeatedOnRequestAndTheDestinationIsReached() throws Exception {
        final ShowMapWorkflow map = byCar(startNavigation(RINGSTRASSE[0], RINGSTRASSE[1]));
        awaitTheRoute();
        // Drives the whole route until the advice drawing is visible and the current advice, a
        // real one and not a fake, names the roundabout.
        drive(ROUTE, 25, 40, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                ImageView drawing = (ImageView) map.findViewById(R.id.adviceView);
                return drawing.getDrawable() != null && drawing.getVisibility() == View.VISIBLE && advice("roundabout").call()
                        && !Advisor.getInstance().getCurrentAdvice().fakeAdvice;
            }
        });
        // The near distance must be whole metres, a space and m, for example 120 m; a decimal or
        // kilometre value fails the pattern.
        assertTrue(((TextView) map.findViewById(R.id.distanceFarTV)).getText().toString().matches("\\d+ m"));
        assertTrue(((TextView) map.findViewById(R.id.dist2Dest)).getText().length() > 0);
        // Clearing what was heard lets the next wait succeed only on the repeated announcement,
        // not on the first one.
        heard.setLength(0);
        shadowOf(map).clickMenuItem(1);
        await("the advice repeated", new Callable<Boolean>() {
            public Boolean call() {
                return heard.toString().contains("roundabout");
            }
        });
        // Carries on along ROUTE through onFrom until the Advisor reports that its advice is the
        // last one.
        drive(onFrom(ROUTE), 25, 40, new Callable<Boolean>() {
            public Boolean call() {
                return Advisor.getInstance().isLastAdvice();
            }
        });
        assertTrue(heard.toString().contains("reached"));
        assertTrue(advice("reached").call());
        assertEquals("at the destination the ad takes the advice bar's place", View.VISIBLE, map.findViewById(R.id.adsView).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.bottom_bar).getVisibility());
        // The first Back only hides the destination ad; navigation keeps running.
        map.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(View.GONE, map.findViewById(R.id.adsView).getVisibility());
        // The second Back finishes the screen directly, with no confirmation dialog.
        map.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue("at the destination Back ends the navigation without asking", map.isFinishing());
    }

    @Test
    public void speedLimitSignAndWarningWhenDrivingTooFast() throws Exception {
        UserPreferences.getInstance().setPreference("speedLimitInternal", 1); // warn from the limit on
        // Saving before the map starts makes the new warning threshold part of the stored
        // preferences when navigation begins.
        UserPreferences.getInstance().savePreferences();
        final ShowMapWorkflow map = byCar(startNavigation(RINGSTRASSE[0], RINGSTRASSE[1]));
        heard.setLength(0);
        // Drives at 80 km/h, as the assertion message below states, until the speed sign is
        // visible and the spoken warning with Attention has been heard.
        drive(ROUTE, 40, 80, new Callable<Boolean>() {
            public Boolean call() {
                return map.findViewById(R.id.speedInfoLayout).getVisibility() == View.VISIBLE && heard.toString().contains("Attention");
            }
        });
        // the sign shows the limit of the street the car is on (the engine waits for the next fix)
        int limit = RouteArrayManager.getRouteArrayInstance().getSpeedLimitKmh();
        // Either limit is accepted because the sign may still belong to the street just left; 50
        // and 30 are the only values the test allows along ROUTE.
        assertTrue("driving 80 over a limit of " + limit, limit == 50 || limit == 30);
        // The sign's text is the bare number, for example 50, with no unit.
        assertEquals(String.valueOf(limit), ((TextView) map.findViewById(R.id.speedlimit)).getText().toString());
        // The warning image beside the advice also appears while the limit is exceeded.
        assertEquals(View.VISIBLE, map.findViewById(R.id.adviceViewWarningImage).getVisibility());
    }

    @Test
    public void theSpeedComesFromTheTimeBetweenTwoFixes() throws Exception {
        byCar(startNavigation(RINGSTRASSE[0], RINGSTRASSE[1]));
        // about 14 m every 1.7 s
        drive(new double[] { START[0], START[1], 10.3760, 51.0401 }, 15, 30, null);
        // Reads the speed from the raw GPS position, not from the smoothed one.
        int kmh = NavigationModel.getInstance().getRawPosition().gpsinfo.speedInKmh;
        // The range is open at 20 and closed at 30: 14 m in 1.7 s is about 8.2 m/s, or 29.6 km/h,
        // inside it; anything above the driven 30 fails.
        assertTrue("driving 30 km/h, the position says " + kmh, kmh > 20 && kmh <= 30);
    }

    @Test
    public void aCarLeavingTheRouteGetsANewOne() throws Exception {
        byCar(startNavigation(RINGSTRASSE[0], RINGSTRASSE[1]));
        awaitTheRoute();
        // The routing counter is taken after the first route, so a later increase proves a fresh
        // calculation.
        final int routes = RouteArrayManager.routingCount;
        // Stays on Hauptstraße up to the point before the roundabout, where the detour turns off.
        drive(new double[] { START[0], START[1], 10.3760, 51.0401, 10.3780, 51.0400 }, 25, 40, null);
        // north into Lindenweg instead of on to the roundabout
        drive(new double[] { 10.3780, 51.0400, 10.3780, 51.0430 }, 25, 40, null);
        // A new route counts only when the counter has grown, rerouting has finished and route
        // data has arrived.
        await("a new route", new Callable<Boolean>() {
            public Boolean call() {
                return RouteArrayManager.routingCount > routes && !RouteArrayManager.isRerouting() && RouteArrayManager.getRouteArrayInstance().hasRouteData();
            }
        });
        // the new route leads back to Hauptstraße: turning round, the car is on it
        drive(new double[] { last[0], last[1], 10.3780, 51.0400, 10.3800, 51.0400 }, 25, 40, new Callable<Boolean>() {
            public Boolean call() {
                return NavigationModel.getInstance().getPosition().onRoute;
            }
        });
        // Hauptstraße lies at latitude 51.0400, so a matched latitude above 51.0403 places the
        // match north of it, in Lindenweg.
        assertTrue("matched on the new route in Lindenweg", NavigationModel.getInstance().getPosition().latitude > 51.0403);
    }

    @Test
    public void aDestinationCloserThan31mIsRefused() throws Exception {
        // The destination lies 0.0002 degrees of longitude east of START, close enough for the
        // start screen to refuse it.
        StartNavigationWorkflow nav = startNavigation(START[0] + 0.0002, START[1]);
        await("the error", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        // The refusal must use the identical-destination message, compared as text.
        assertEquals(nav.getString(R.string.navigationErrorIdenticalMessage), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // No car button is laid out once the destination is refused.
        assertEquals(null, nav.findViewById(R.id.carBT));
    }

    @Test
    public void noRouteToAnUnconnectedRoadIsReported() throws Exception {
        final StartNavigationWorkflow nav = startNavigation(10.3825, 51.05425); // Forstweg, in the forest
        // The car is picked and the legal notice confirmed before the route request can fail.
        click(nav, R.id.carBT);
        click(nav, R.id.legalInfoOK);
        await("the error", new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // String.valueOf lets a dialog without a message compare as unequal instead of
                // throwing.
                return d instanceof AlertDialog && nav.getString(R.string.navigationErrorNoRouteMessage).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
            }
        });
        // A failed route never opens the map screen.
        assertTrue(started(nav, ShowMapWorkflow.class) == null);
    }

    @Test
    public void aMapBugReportedDuringNavigationHandsItsPlaceOnAndTheMapDrawsAgainAfterwards() throws Exception {
        ShowMapWorkflow map = byCar(startNavigation(RINGSTRASSE[0], RINGSTRASSE[1]));
        drive(new double[] { START[0], START[1], 10.3760, 51.0401 }, 25, 40, null);
        // Menu item 3 starts the bug report screen with the current place in the bug_location
        // extra.
        shadowOf(map).clickMenuItem(3);
        ShadowActivity.IntentForResult report = started(map, OSMBugReportingWorkflow.class);
        OsmBug bug = (OsmBug) report.intent.getSerializableExtra("bug_location");
        // The reported longitude must be within 0.0005 of 10.3760, where the drive above stopped.
        assertEquals(10.3760, bug.point.longitude, 0.0005);
        // The static map view stops drawing while the report screen is in front.
        assertFalse("the map rests while the report is on top", ShowMapWorkflow.mapView.isActiveOnTheScreen());
        // Handing a RESULT_OK result back to the map makes the map view active again.
        shadowOf(map).receiveResult(report.intent, Activity.RESULT_OK, null);
        assertTrue(ShowMapWorkflow.mapView.isActiveOnTheScreen());
    }
}
