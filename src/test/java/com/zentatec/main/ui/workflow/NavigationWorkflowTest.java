/*
 * Opens the main navigation menu and checks that each of its six buttons starts its screen for a
 * result with its own request code, that menu item 0 opens the settings, and that Back asks before
 * quitting.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.zentatec.main.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class NavigationWorkflowTest extends ScreenTest {

    @Test
    public void theMenuButtonsOpenTheirScreensAndBackAsksBeforeQuitting() throws Exception {
        NavigationWorkflow menu = Robolectric.buildActivity(NavigationWorkflow.class).setup().get();
        int[] buttons = { R.id.enteraddress, R.id.destinations, R.id.favourites, R.id.myLocations, R.id.takemehome, R.id.reportedBugs };
        Class<?>[] screens = { EnterAddressWorkflow.class, SelectPrevDestinationsWorkflow.class, SelectFavoritesWorkflow.class,
                MyLocationsWorkflow.class, TakeMeHomeWorkflow.class, OSMBugReportingWorkflow.class };
        // Request codes by index, parallel to buttons and screens: the fifth button, takemehome,
        // must start TakeMeHomeWorkflow with code 11.
        int[] codes = { 5, 7, 6, 13, 11, 9 };
        for (int i = 0; i < buttons.length; i++) {
            click(menu, buttons[i]);
            // Taking the next started activity removes it from the queue, so each pass sees only
            // the screen its own click opened.
            ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(codes[i], started.requestCode);
        }
        shadowOf(menu).clickMenuItem(0);
        assertEquals(SettingsWorkflow.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog quit = dialog();
        assertEquals("Do you really want to quit?", shadowOf(quit).getMessage().toString());
        // Confirming the quit question finishes the menu.
        press(quit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(menu.isFinishing());
    }
}
