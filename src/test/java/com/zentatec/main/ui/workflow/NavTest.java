package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.zentatec.main.AppTestRunner;
import com.zentatec.main.R;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.device.Device;
import com.zentatec.main.util.SphereGeo;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The program started as the user starts it (splash: tile database, device service, first position),
 * voice files as if installed, and GPS fixes given through the location manager along a path in the
 * replacement server's town (stubs/data/roads.txt).
 */
@RunWith(AppTestRunner.class)
public abstract class NavTest extends ScreenTest {

    /** Hauptstraße west of the roundabout, where every drive starts. */
    static final double[] START = { 10.3750, 51.04005 };

    private long clock = System.currentTimeMillis();
    double[] last;
    private int course;

    @Before
    public void startTheProgram() throws Exception {
        UserPreferences prefs = UserPreferences.getInstance();
        prefs.setPreference("soundfilesInstalled", true);
        prefs.setPreference("english", "en");
        prefs.savePreferences();
        // the voice files as if installed, each holding its own word; what the player is given is heard
        heard.setLength(0);
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            public String toString(java.io.FileDescriptor fd, long offset) {
                try {
                    String words = new String(new java.io.FileInputStream(fd).readAllBytes()); // the player closes it
                    heard.append(words).append('|');
                    return words + System.nanoTime();
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
        Robolectric.buildActivity(StartupWorkflow.class).setup();
        Robolectric.buildService(Device.class).create().startCommand(0, 1);
        for (String file : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("tables/sounds.txt"))) {
            java.nio.file.Files.write(java.nio.file.Paths.get(Device.getInstance().getDownloadDirectory() + file.trim()), file.replace(".mp3", " ").getBytes());
        }
    }

    /** The words of the voice advices handed to the player so far. */
    static final StringBuffer heard = new StringBuffer();

    /** One GPS fix at lon/lat, reached from the previous one at the given speed. */
    void fix(double lon, double lat, int kmh) {
        if (last != null) {
            double d = SphereGeo.DistanceBetween(last[0], last[1], lon, lat);
            clock += Math.max(1000, kmh > 0 ? (long) (d / (kmh / 3.6) * 1000) : 0);
            if (d > 0.5) {
                course = SphereGeo.CalculateCourse(last[0], last[1], lon, lat);
            }
        }
        last = new double[] { lon, lat };
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lon);
        fix.setLatitude(lat);
        fix.setBearing(course);
        fix.setAccuracy(5);
        fix.setTime(clock);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        idle();
    }

    /** Drives along the polyline (lon, lat pairs) in steps of about stepM metres, until done says stop. */
    void drive(double[] path, double stepM, int kmh, Callable<Boolean> done) throws Exception {
        for (int i = 0; i + 3 < path.length; i += 2) {
            double d = SphereGeo.DistanceBetween(path[i], path[i + 1], path[i + 2], path[i + 3]);
            int n = Math.max(1, (int) Math.round(d / stepM));
            for (int k = 1; k <= n; k++) {
                final float lon = (float) (path[i] + (path[i + 2] - path[i]) * k / n), lat = (float) (path[i + 1] + (path[i + 3] - path[i + 1]) * k / n);
                fix(lon, lat, kmh);
                // the engine takes the fix on its own thread; its advice reaches the screen through the main looper
                for (int w = 0; w < 200 && !(engineAt(lon, lat) && w >= 5 && engineIdle()); w++) {
                    Thread.sleep(10);
                    idle();
                }
                if (done != null && done.call()) {
                    return;
                }
            }
        }
        assertTrue("the drive ended before its goal", done == null);
    }

    /** The engine has finished its cycle and waits for the next fix. */
    static boolean engineIdle() throws Exception {
        java.lang.reflect.Field thread = com.zentatec.main.core.EngineRunner.class.getDeclaredField("theEngineRunnerThread");
        thread.setAccessible(true);
        Thread engine = (Thread) thread.get(null);
        return engine == null || engine.getState() == Thread.State.WAITING;
    }

    static boolean engineAt(float lon, float lat) {
        com.zentatec.main.core.Position raw = com.zentatec.main.core.NavigationModel.getInstance().getRawPosition();
        return raw != null && raw.longitude == lon && raw.latitude == lat;
    }

    /** The rest of the path (lon, lat pairs) from the last fix on, which lies on it. */
    double[] onFrom(double[] path) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i + 3 < path.length; i += 2) {
            double d = SphereGeo.DistanceBetween(path[i], path[i + 1], last[0], last[1]) + SphereGeo.DistanceBetween(last[0], last[1], path[i + 2], path[i + 3])
                    - SphereGeo.DistanceBetween(path[i], path[i + 1], path[i + 2], path[i + 3]);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        double[] rest = new double[path.length - best];
        rest[0] = last[0];
        rest[1] = last[1];
        System.arraycopy(path, best + 2, rest, 2, path.length - best - 2);
        return rest;
    }

    /** Runs the main looper, its clock going on by 20 ms (a voice advice takes 100 ms). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // the main looper runs every millisecond, as a device's UI thread would keep up with the network
        boolean met = condition.call();
        for (long end = System.currentTimeMillis() + 20000; !met && System.currentTimeMillis() < end;) {
            Thread.sleep(1);
            idle();
            met = condition.call();
        }
        assertTrue("timed out waiting for " + what, met);
    }

    /** Waits for the first packet of the route asked for, so that a drive starts on a known route. */
    static void awaitTheRoute() throws Exception {
        await("the route's first packet", new Callable<Boolean>() {
            public Boolean call() {
                return RouteArrayManager.getRouteArrayInstance().hasRouteData() && RouteArrayManager.getRouteAvailablePercent() > 0;
            }
        });
    }

    /** The next screen of the given type started for a result (other screens started meanwhile are passed over). */
    static ShadowActivity.IntentForResult started(Activity from, Class<?> type) {
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(from).getNextStartedActivityForResult();
        } while (next != null && !next.intent.getComponent().getClassName().equals(type.getName()));
        return next;
    }

    /** Starts the screen the given one started for a result and, once it has finished, hands its result back. */
    static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        return follow(from, type, started(from, type));
    }

    static <T extends Activity> T follow(Activity from, Class<T> type, ShadowActivity.IntentForResult next) throws Exception {
        assertTrue("expected " + type.getSimpleName(), next != null);
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, next.intent);
        shadowOf(controller.get()).setCallingActivity(from.getComponentName());
        T screen = controller.setup().get();
        idle();
        if (screen.isFinishing()) {
            back(from, screen, next);
        }
        return screen;
    }

    static void back(Activity to, Activity screen, ShadowActivity.IntentForResult started) {
        shadowOf(to).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Navigation to the destination from the main menu's entry point: positioning, GPS wait at START. */
    StartNavigationWorkflow startNavigation(double lon, double lat) throws Exception {
        Location destination = new Location(new Coordinate((float) lon, (float) lat));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartNavigationWorkflow.class);
        intent.putExtra(StartNavigationWorkflow.BUNDLE_KEY_DESTINATION, destination);
        final StartNavigationWorkflow nav = Robolectric.buildActivity(StartNavigationWorkflow.class, intent).setup().get();
        follow(nav, StartPositionerWorkflow.class);
        ShadowActivity.IntentForResult waiting = started(nav, WaitForValidGPSWorkflow.class);
        final WaitForValidGPSWorkflow wait = follow(nav, WaitForValidGPSWorkflow.class, waiting);
        follow(wait, StartPositionerWorkflow.class);
        for (int i = 0; i < 100 && !wait.isFinishing(); i++) { // the positioner listens from its own thread
            fix(START[0], START[1], 0);
            Thread.sleep(20);
            idle();
        }
        assertTrue("a valid fix ends the wait", wait.isFinishing());
        back(nav, wait, waiting);
        return nav;
    }

    /** Choose car, accept the legal note; the ad shows while the route comes; the map screen opens. */
    static ShowMapWorkflow byCar(StartNavigationWorkflow nav) throws Exception {
        assertNotNull("the destination is near: the mode choice", nav.findViewById(R.id.chooseNavModeTV));
        click(nav, R.id.carBT);
        click(nav, R.id.legalInfoOK);
        return waitForMap(nav);
    }

    /** The map screen the route's arrival starts. */
    static ShowMapWorkflow waitForMap(final StartNavigationWorkflow nav) throws Exception {
        final ShadowActivity.IntentForResult[] map = new ShadowActivity.IntentForResult[1];
        await("the map screen", new Callable<Boolean>() {
            public Boolean call() {
                map[0] = started(nav, ShowMapWorkflow.class);
                return map[0] != null;
            }
        });
        shown = follow(nav, ShowMapWorkflow.class, map[0]);
        await("the whole route", new Callable<Boolean>() {
            public Boolean call() {
                return RouteArrayManager.isLastPacketReceived();
            }
        });
        return shown;
    }

    /** The map screen of this test, if any. */
    static ShowMapWorkflow shown;

    /** The program's singletons outlive a test: a navigation still running is ended as the user ends it. */
    @After
    public void quitTheNavigation() {
        if (shown != null && !shown.isFinishing()) {
            shown.quitNavigation();
        }
        shown = null;
        idle();
    }
}
