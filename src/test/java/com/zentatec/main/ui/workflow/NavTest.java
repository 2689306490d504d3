package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.zentatec.main.R;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.device.Device;
import com.zentatec.main.util.SphereGeo;

import java.util.concurrent.Callable;

import org.junit.Before;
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
public abstract class NavTest extends ScreenTest {

    /** Hauptstraße west of the roundabout, where every drive starts. */
    static final double[] START = { 10.3750, 51.04005 };

    private long clock = System.currentTimeMillis();
    private double[] last;
    private int course;

    @Before
    public void startTheProgram() throws Exception {
        UserPreferences prefs = UserPreferences.getInstance();
        prefs.setPreference("soundfilesInstalled", true);
        prefs.setPreference("english", "en");
        prefs.savePreferences();
        // a voice advice "plays" for 100 ms of the main looper's clock
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played++;
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
        // the graphics runtime is loaded by the main thread, as on a device, before any screen works
//PRELOAD
        Robolectric.buildActivity(StartupWorkflow.class).setup();
        Robolectric.buildService(Device.class).create().startCommand(0, 1);
    }

    /** Voice advices handed to the player so far. */
    static volatile int played;

    /** One GPS fix at lon/lat, reached from the previous one at the given speed. */
    void fix(double lon, double lat, int kmh) {
        if (last != null) {
            double d = SphereGeo.DistanceBetween(last[0], last[1], lon, lat);
            clock += Math.max(1000, (long) (d / (kmh / 3.6) * 1000));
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
                fix(path[i] + (path[i + 2] - path[i]) * k / n, path[i + 1] + (path[i + 3] - path[i + 1]) * k / n, kmh);
                for (int w = 0; w < 10; w++) {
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
        for (int i = 0; i < 20 && !wait.isFinishing(); i++) {
            fix(START[0], START[1], 0);
        }
        assertTrue("a valid fix ends the wait", wait.isFinishing());
        back(nav, wait, waiting);
        return nav;
    }

    /** The map screen the route's arrival starts. */
    static ShowMapWorkflow waitForMap(final StartNavigationWorkflow nav) throws Exception {
        final ShadowActivity.IntentForResult[] map = new ShadowActivity.IntentForResult[1];
        waitFor("the map screen", new Callable<Boolean>() {
            public Boolean call() {
                map[0] = started(nav, ShowMapWorkflow.class);
                return map[0] != null;
            }
        });
        return follow(nav, ShowMapWorkflow.class, map[0]);
    }
}
