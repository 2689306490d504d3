/*
 * Covers the first-run start-up path. StartupWorkflow starts the Device service and writes initial
 * preferences, then after its countdown opens DownloadURLWorkflow. That screen fetches the
 * resource URLs from StubServer and moves on to LoginWorkflow. A second test turns location off
 * and expects the splash to ask for it instead. Screen changes come after delays, so nextScreen
 * polls the main looper until an activity has been started.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.zentatec.main.R;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.device.Device;
import com.zentatec.main.ui.TileStartupPrefetcher;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.zentatec.main.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class StartupWorkflowTest {

    @Test
    public void splashStartsDeviceWritesDefaultsThenTheFirstRunDownloadLeadsToTheLogin() throws Exception {
        StubServer.startOnce();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched on so the splash goes on to its countdown rather than raising the
        // location question the second test checks for.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        StartupWorkflow splash = Robolectric.buildActivity(StartupWorkflow.class).setup().get();

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Device.class.getName(), service.getComponent().getClassName());
        // The defaults are already written by the time setup() returns, before the countdown has
        // run.
        assertTrue(UserPreferences.getInstance().getBooleanPreference("prefsInitialized"));

        Intent next = nextScreen(splash);
        assertNotNull("the countdown ends in the next screen", next);
        assertEquals(DownloadURLWorkflow.class.getName(), next.getComponent().getClassName());

        // DownloadURLWorkflow is built from the exact intent the splash sent, and its own next
        // screen is awaited the same way.
        next = nextScreen(Robolectric.buildActivity(DownloadURLWorkflow.class, next).setup().get());
        assertNotNull("the resource URLs arrive", next);
        assertEquals(LoginWorkflow.class.getName(), next.getComponent().getClassName());
        assertTrue(UserPreferences.getInstance().getBooleanPreference("resourcesURLDownloaded"));
    }

    @Test
    public void withLocationOffTheSplashAsksToSwitchItOn() throws Exception {
        StubServer.startOnce();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        // the prefetcher is shared: start as on a first run, before any tile came
        Field downloaded = TileStartupPrefetcher.class.getDeclaredField("tilesDownloaded");
        // setAccessible lets the test write the private field. The target is null because the
        // field is static. Writing false resets whatever an earlier test in the same JVM left
        // there.
        downloaded.setAccessible(true);
        downloaded.setBoolean(null, false);

        StartupWorkflow splash = Robolectric.buildActivity(StartupWorkflow.class).setup().get();

        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is compared with the gpsNotAvailableLabel resource rather than fixed text, so
        // rewording that string does not break the test.
        assertEquals(splash.getString(R.string.gpsNotAvailableLabel), String.valueOf(shadowOf(asked).getTitle()));
    }

    /** The screen the given one starts, waited for at most 20 s. */
    private static Intent nextScreen(Activity screen) throws InterruptedException {
        // Each round sleeps 100 ms, runs the main looper's queued work, then checks for a started
        // activity. After 200 empty rounds, null is returned, and the callers' assertNotNull
        // reports that.
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
        }
        return next;
    }
}
