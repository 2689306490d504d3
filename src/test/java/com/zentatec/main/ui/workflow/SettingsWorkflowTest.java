/*
 * Exercises the SettingsWorkflow preference screen by tapping its entries the way a user does. One
 * test switches the distance unit to miles and checks the stored value, the summary and the
 * speed-warning entry text. The other opens the manual and then the FAQ, and checks the URL loaded
 * for the logged-in user and the page content. Taps go through the screen's ListView, so a
 * preference that is not shown fails the test instead of being clicked in code.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.ListPreference;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zentatec.main.R;
import com.zentatec.main.core.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsWorkflowTest extends ScreenTest {

    /** Taps a preference in the settings list, as the user does. */
    private static void tap(SettingsWorkflow settings, Preference preference) {
        // The row index is found by searching the adapter's items, so it follows the screen's
        // actual order. For example, if distanceFormat is the third item, row 2 is picked.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The comparison uses identity, not equals, because the adapter's items are the
            // Preference objects themselves.
            if (adapter.getItem(i) == preference) {
                pickRow(list, i);
                return;
            }
        }
        throw new AssertionError(preference.getKey() + " is not on the screen");
    }

    @Test
    public void choosingMilesStoresTheUnitAndShowsTheSpeedWarningsInMph() throws Exception {
        SettingsWorkflow settings = Robolectric.buildActivity(SettingsWorkflow.class).setup().get();
        ListPreference distance = (ListPreference) settings.findPreference("distanceFormat");
        ListPreference warning = (ListPreference) settings.findPreference("speedLimitInternal");
        // The test starts from kilometres, so the switch below is a real change of unit.
        assertEquals("Kilometres", distance.getSummary());

        tap(settings, distance);
        // Picking row 1 of the list dialog stores 1 in distanceFormat and changes the summary to
        // Miles.
        pickRow(dialog().getListView(), 1); // "Miles"

        assertEquals(1, UserPreferences.getInstance().getIntPreference("distanceFormat"));
        assertEquals("Miles", distance.getSummary());
        // The warning value is set directly, not through its dialog. Value "3" reading as "+10
        // mph" shows the warning entries followed the unit switch.
        warning.setValue("3");
        assertEquals("+10 mph", warning.getEntry().toString());
    }

    @Test
    public void theManualAndTheFaqOpenTheServersPagesForTheLoggedInUser() throws Exception {
        String user = "reader" + System.nanoTime();
        logIn(user, "pw");
        SettingsWorkflow settings = Robolectric.buildActivity(SettingsWorkflow.class).setup().get();

        tap(settings, settings.findPreference("manual"));
        Dialog pages = null;
        // More than one dialog can be shown, since a loading progress dialog appears too. So the
        // dialog holding the webview is searched for, and the last such one wins.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.webview) != null) {
                pages = shown;
            }
        }
        WebView view = (WebView) pages.findViewById(R.id.webview);
        String url = shadowOf(view).getLastLoadedUrl();
        // The user name must sit between & separators, so a name that is only a prefix of another
        // would not match. The URL is passed as the message, so a failure shows the whole URL.
        assertTrue(url, url.startsWith("http://docs.example/") && url.contains("mid=manual") && url.contains("&username=" + user + "&"));
        assertTrue(page(view).contains("<h1>User manual</h1>"));
        // The WebViewClient's onPageFinished is called directly to mark loading as done, and the
        // next assertion expects that to close the progress dialog.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertFalse("the loading progress is closed", dialog().isShowing());
        // Back hides the pages dialog. The FAQ tap must then show that same dialog object again,
        // with the same webview loading the faq page.
        pages.onBackPressed();

        tap(settings, settings.findPreference("faq"));
        assertTrue(pages.isShowing());
        url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.contains("mid=faq") && url.contains("&username=" + user + "&"));
        assertTrue(page(view).contains("<h1>Frequently asked questions</h1>"));
    }
}
