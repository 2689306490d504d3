/*
 * Runs the route download end to end through the app's queues. setUp starts the stub server once
 * and resets the preferences and the tile prefetcher's database. It then signs up a user and
 * stores the returned login and token, sets a start and a destination in NavigationModel, and puts
 * the raw position at the start. Tests ask for a route as StartNavigationWorkflow does, start the
 * manager's thread with a listener that counts first packets and failures, and poll with waitFor
 * until the last packet arrives. tearDown suspends the thread and resets the manager, because
 * RouteArrayManager and RouteArray are shared instances.
 */
package com.zentatec.main.core.routearray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.RouteErrorListener;
import com.zentatec.main.core.RouteForTile;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.server.ChromiumServer;
import com.zentatec.main.core.server.HTTPPacketRequest;
import com.zentatec.main.core.server.ServerResponse;
import com.zentatec.main.ui.TileStartupPrefetcher;
import com.zentatec.main.ui.mapdrawer.TileDescriptor;
import com.zentatec.main.ui.workflow.ActivityWorkflow;
import com.zentatec.main.ui.workflow.ShowMapWorkflow;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zentatec.main.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The route download through the app's own queues against the replacement server (routes in its
 * small town, packets in RouteArray's layout).
 */
@RunWith(AppTestRunner.class)
public class RouteArrayManagerTest {

    /**
     * A start, a destination and an off-route point that the stub server has streets for.
     */
    private static final Coordinate MUEHLENWEG_WEST = new Coordinate(10.374f, 51.037f);
    private static final Coordinate BERGSTRASSE_EAST = new Coordinate(10.390f, 51.046f);
    private static final Coordinate SCHULSTRASSE = new Coordinate(10.382f, 51.043f);

    /**
     * Atomic, because the manager's and the server's threads count into them while the test thread
     * reads them.
     */
    private final AtomicInteger firstPackets = new AtomicInteger();
    private final AtomicInteger failures = new AtomicInteger();
    private final AtomicInteger routesTaken = new AtomicInteger();
    /**
     * The listener counts calls only, so the tests can check each event fired the expected number
     * of times, e.g. one first packet per route.
     */
    private final RoutePacketListener listener = new RoutePacketListener() {
        public void firstRoutePacketReceived() {
            firstPackets.incrementAndGet();
        }

        public void cannotLoadRoute() {
            failures.incrementAndGet();
        }
    };
    /**
     * Both are shared singletons, fetched once per test instance.
     */
    private final RouteArrayManager manager = RouteArrayManager.getInstance();
    private final RouteArray routeArray = RouteArrayManager.getRouteArrayInstance();

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.startOnce();
        Application app = RuntimeEnvironment.getApplication();
        ActivityWorkflow.applicationContext = app;
        UserPreferences prefs = UserPreferences.getInstance();
        prefs.setContext(app);
        prefs.setPreference("gpsMode", 0);
        prefs.setPreference("routeProfileType", 0);
        prefs.setPreference("distanceFormat", 0);
        prefs.savePreferences();
        TileStartupPrefetcher.getInstance().setContext(app);
        TileStartupPrefetcher.getInstance().setUpDB();
        // no map is shown; the map screen's class is loaded on the main thread, as in the app
        ShowMapWorkflow.mapView = null;

        // sign up as LoginWorkflow does; the proxy logs in with these before queue 1 runs
        AtomicReference<String> account = new AtomicReference<String>();
        // The answer arrives on another thread, so its raw bytes are stored for the wait below.
        ChromiumServer.getInstance().registerUser(null, false, "routes", "secret", null, response -> account.set(new String(response.getRawData())));
        waitFor("signed up", () -> account.get() != null);
        prefs.setPreference("userLogin", "routes");
        // The token is the fifth semicolon-separated field of the sign-up answer. An answer with
        // fewer fields fails here with an index error.
        prefs.setPreference("userToken", account.get().split(";")[4]);
        prefs.setPreference("isUserTrial", false);
        prefs.savePreferences();

        NavigationModel model = NavigationModel.getInstance();
        model.setNavigationMode(0);
        Location start = new Location();
        start.coordinates = MUEHLENWEG_WEST;
        Location destination = new Location();
        destination.coordinates = BERGSTRASSE_EAST;
        // Index 0 is the start and index 1 the destination.
        model.setDestinations(new Location[] {start, destination});
        moveTo(MUEHLENWEG_WEST);

        // The static rerouting flag and any error listener survive from earlier tests, so both are
        // cleared here.
        manager.reset();
        RouteArrayManager.rerouting = false;
        manager.setRouteErrorListener(null);
    }

    @After
    public void tearDown() {
        manager.suspendThread();
        manager.reset();
    }

    @Test
    public void routeAnsweredOnLoopbackReachesRouteArrayToItsLastPacket() throws Exception {
        // The route is requested before the thread starts, so the thread finds the route headers
        // when it begins fetching packets.
        startNavigation();
        // as the map screen starts it
        manager.startThread(listener);

        waitFor("the whole route is in", () -> RouteArrayManager.isLastPacketReceived());
        assertEquals(1, firstPackets.get());
        assertRouteToDestination();
        // Once the last packet is in, all of the route counts as available.
        assertEquals(100, RouteArrayManager.getRouteAvailablePercent());
        assertFalse(RouteArrayManager.isPacketPending());
        assertEquals(0, failures.get());

        // the map draws the route on the tiles its geo atoms name
        TileDescriptor tile = routeArray.getRoute(0).getRouteItem(0).getGeoAtom().getTilesForGeoAtom().get(0);
        // The lookup uses a freshly built descriptor with the same x, y and zoom, so it matches by
        // value, not by object.
        RouteForTile polyline = manager.getRouteForTile(new TileDescriptor(tile.tileX, tile.tileY, tile.zoom));
        assertTrue(polyline.getPathCount() > 0);
        int points = 0;
        for (int length : polyline.getPathLength()) {
            points += length;
        }
        // The points array holds one longitude and one latitude per point. Paths of 3 and 4 points
        // give 14 values.
        assertEquals(points * 2, polyline.getPoints().length);
    }

    @Test
    public void packetNotReadyIsAskedForAgain() throws Exception {
        // Starting and then suspending the thread leaves the manager set up but not fetching,
        // while the test plants its own request.
        manager.startThread(listener);
        manager.suspendThread();
        startNavigation();
        // Waits until the server's callback has handed the route headers to the manager.
        waitFor("the route is set up", () -> routesTaken.get() == 1);

        // the server's answer to the manager's request for packet 0: not ready yet
        HTTPPacketRequest request = new HTTPPacketRequest(0, MUEHLENWEG_WEST, 0, true, manager);
        Field pending = RouteArrayManager.class.getDeclaredField("pendingPacketRequest");
        pending.setAccessible(true);
        // The private field is set under the manager's own lock, so the manager's synchronized
        // code sees the planted request.
        synchronized (manager) {
            pending.set(manager, request);
        }
        // A not-ready result carries no data and no sizes, hence the nulls and -1s.
        manager.serverRequestFinished(new ServerResponse(request, ChromiumServer.RESULT_CODE_DATA_PACKET_IS_NOT_READY, null, -1, -1, -1, -1, "UTF-8", null, 0, null, -1));
        // Gives the manager time to react wrongly, for example by calling the route finished or
        // failed.
        Thread.sleep(200);
        assertFalse("not ready is not the end", RouteArrayManager.isLastPacketReceived());
        assertEquals(0, failures.get());
        // After resuming, the thread must ask for packet 0 again for the route to complete.
        manager.startThread(listener);

        waitFor("the whole route is in", () -> RouteArrayManager.isLastPacketReceived());
        assertEquals(1, firstPackets.get());
        assertRouteToDestination();
    }

    @Test
    public void offRouteRunStartsRerouteThatTakesTheNewRoute() throws Exception {
        startNavigation();
        manager.startThread(listener);
        waitFor("the first route is in", () -> RouteArrayManager.isLastPacketReceived());
        // The routing count, request string and first street of the first route are kept for
        // comparison with the new route.
        int routingCount = RouteArrayManager.routingCount;
        String firstRoute = RouteArrayManager.osmServerReuest;
        int firstStreet = routeArray.getRoute(0).getRouteItem(0).getGeoAtomID();

        // what EngineRunner records: the car was on the route, then drove off it for three cycles
        moveTo(SCHULSTRASSE);
        // The route array is left as after three off-route cycles, following a time on the route.
        routeArray.setWasOnRoute(true);
        routeArray.setOutOfRouteHits(3);

        // Both conditions are needed, because the old route's last-packet flag is already true
        // before the new route comes in.
        waitFor("the new route is in", () -> RouteArrayManager.routingCount > routingCount && RouteArrayManager.isLastPacketReceived());
        assertEquals(routingCount + 1, RouteArrayManager.routingCount);
        assertNotEquals(firstRoute, RouteArrayManager.osmServerReuest);
        assertFalse(RouteArrayManager.isRerouting());
        // One first packet for the first route and one for the new route.
        assertEquals(2, firstPackets.get());
        assertNotEquals("the new route starts where the car is", firstStreet, routeArray.getRoute(0).getRouteItem(0).getGeoAtomID());
        assertRouteToDestination();
    }

    @Test
    public void pedestrianMenuRerouteKeepsItsRequestThroughTheReset() throws Exception {
        // Mode 1 is the pedestrian mode the menu item runs under.
        NavigationModel.getInstance().setNavigationMode(1);
        AtomicInteger serverErrors = new AtomicInteger();
        manager.setRouteErrorListener(new RouteErrorListener() {
            public void routeServerError() {
                serverErrors.incrementAndGet();
            }
        });
        manager.startThread(listener);
        moveTo(SCHULSTRASSE);

        // what the pedestrian "reroute" menu item does
        ChromiumServer.getInstance().cancelRequests();
        RouteArrayManager.rerouting = true;
        manager.requestRoute();
        // The reset comes after the request, so the test checks that the reset leaves the reroute
        // flag and the pending request in place.
        manager.reset();
        assertTrue(RouteArrayManager.isRerouting());

        waitFor("the new route is in", () -> RouteArrayManager.isLastPacketReceived());
        assertFalse(RouteArrayManager.isRerouting());
        assertEquals(1, firstPackets.get());
        assertNotNull(RouteArrayManager.osmServerReuest);
        assertRouteToDestination();
        // The request survived the reset, so the server was asked correctly and never reported an
        // error.
        assertEquals(0, serverErrors.get());
    }

    @Test
    public void aRouteDrivenAgainstItsStreetsShapeBeginsAtItsStartEvenBesideTheStreet() throws Exception {
        // the street is drawn east; the route drives it west from a point a metre north of it
        RoutePacketWriter.load(new RoutePacketWriter()
                .atom(901, GeoAtomType.TYPE_SLOWROAD, 0, "Mill Lane", 10.0, 50.0, 10.02, 50.0)
                .item(901, 10.01, 50.00001, 700, GeoAtomType.ATTRIB_INVERTED)
                .bytes(901, 10.0, 50.0, 700));
        // Takes the route array's lock, as the other readers in this class do.
        synchronized (routeArray) {
            RouteItem first = routeArray.getRoute(0).getRouteItem(0);
            Coordinate[] shape = first.getCoordinates();
            assertEquals(2, shape.length);
            // Compared with delta 0: the shape's first point is exactly the route's starting
            // point, about a metre north of the street.
            assertEquals(first.getStartingPointLongitude(), shape[0].longitude, 0);
            assertEquals(first.getStartingPointLatitude(), shape[0].latitude, 0);
            // Driven westward against the street's shape, the second point is the street's west
            // end.
            assertEquals(10.0, shape[1].longitude, 1e-6);
        }
    }

    /** As StartNavigationWorkflow asks for the route and hands its headers on. */
    private void startNavigation() {
        // Start, destination and start again as the current position; the other arguments are
        // passed as the app passes them.
        ChromiumServer.getInstance().requestRoute(MUEHLENWEG_WEST, BERGSTRASSE_EAST, 0, 13, 3, 2000, 0, MUEHLENWEG_WEST,
                response -> {
                    // Hands the route headers' geo atom and route counts to the manager, as the
                    // workflow does, and counts the hand-over.
                    manager.setRouteArrayInformation(response.getGeoAtomsCount(), response.getRoutesCount());
                    routesTaken.incrementAndGet();
                });
    }

    /** The last packet is attached: route 0 ends on the destination geo atom that packet 0 named. */
    private void assertRouteToDestination() {
        synchronized (routeArray) {
            assertTrue(routeArray.getDestinationGeoAtomId() > 0);
            // The destination atom comes from packet 0, and the last atom comes from the last
            // packet, so equality shows that the last packet was attached.
            assertEquals(routeArray.getDestinationGeoAtomId(), routeArray.getRoute(0).getLastGeoAtomID());
            // the route's shape begins where the route begins
            RouteItem first = routeArray.getRoute(0).getRouteItem(0);
            Coordinate[] shape = first.getCoordinates();
            assertTrue(shape.length >= 2);
            assertEquals(first.getStartingPointLongitude(), shape[0].longitude, 0);
            assertEquals(first.getStartingPointLatitude(), shape[0].latitude, 0);
        }
    }

    private static void moveTo(Coordinate c) {
        // The position is added to the history and set as the raw position, so code reading either
        // one sees the car there.
        Position position = new Position(c.longitude, c.latitude);
        NavigationModel.getInstance().getRawPositionHistory().addFrom(position);
        NavigationModel.getInstance().setRawPosition(position);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Tries for up to 200 × 100 ms, about 20 s. The main looper is idled on each pass so that
        // main-thread work posted by the app runs.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so a timeout fails with the message given.
        assertTrue(what, condition.getAsBoolean());
    }
}
