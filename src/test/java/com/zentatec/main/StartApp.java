/*
 * Drives the app from its launcher activity inside the test sandbox and logs what a user would
 * see. It starts the stub server, enables the GPS provider, sets up StartupWorkflow and then runs
 * the Device service it started. A polling loop then idles the main looper every 100 ms. It
 * follows each started activity by building it from its intent, and it prints each newly showing
 * dialog and each new toast text. The loop ends after 100 polls in a row, about ten seconds, with
 * no new screen or dialog.
 */
package com.zentatec.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentatec.main.device.Device;
import com.zentatec.main.ui.workflow.StartupWorkflow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The program's start (README): the replacement server comes up, StartupWorkflow is launched as the
 * launcher launches it, and every screen, dialog and toast it moves on to is printed, until a screen
 * waits for the user. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.startOnce();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the activity is set up, so the workflow already finds GPS
        // on when it starts.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity current = Robolectric.buildActivity(StartupWorkflow.class).setup().get();
        // Robolectric records started services without running them: run the Device service as Android would.
        Robolectric.buildService(Device.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        show(current);
        Dialog shownDialog = null;
        String shownToast = null;
        // The counter restarts at 0 on every new screen or dialog, so the run stops only after ten
        // quiet seconds. A new toast does not restart it.
        for (int quiet = 0; quiet < 100; quiet++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric removes the intent it returns here, so each started activity is followed
            // once. The run then continues on the newest screen.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                // The activity is built with the intent it was started with, so any extras set by
                // the previous screen reach it.
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                show(current);
                quiet = 0;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The identity check keeps one dialog from printing on every poll. The isShowing check
            // skips a latest dialog that has already been dismissed.
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
                quiet = 0;
            }
            String toast = ShadowToast.getTextOfLatestToast();
            // Only the latest toast is compared, so the same text shown twice in a row prints
            // once.
            if (toast != null && !toast.equals(shownToast)) {
                shownToast = toast;
                System.out.println("  toast: " + toast);
            }
        }
        System.out.println("waiting for the user on " + current.getClass().getSimpleName());
    }

    private static void show(Activity activity) {
        System.out.println("screen " + activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
    }

    /**
     * Collects visible text depth first. A view that is not VISIBLE hides its whole subtree. A
     * TextView with text prints as [text], and an empty one with a hint prints as [(hint)].
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            out.append("[(").append(((TextView) view).getHint()).append(")] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
