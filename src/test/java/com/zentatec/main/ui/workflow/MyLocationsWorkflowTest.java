/*
 * Follows the logged-in user's account page in the web view. It checks the page URL built from the
 * host, the user name and the language. It loads a place link and hands the JavaScript bridge the
 * command divs the page script would send. The first menu item then starts navigation to a place
 * near the town centre.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zentatec.main.R;
import com.zentatec.main.core.Location;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyLocationsWorkflowTest extends ScreenTest {

    /**
     * Returns the first capture group of the first match with three HTML entities turned back into
     * characters, and fails the test if nothing matches. &amp; is replaced last, so "&amp;lt;"
     * becomes "&lt;" and not "<".
     */
    private static String find(String html, String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(regex, m.find());
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** What the page script hands to the bridge after loading: the innerHTML of a command div. */
    private static String div(String html, String id) {
        // The lazy group takes the text up to the first closing div after the opening tag, and
        // [^>]* lets the tag carry other attributes.
        return find(html, "<div id=\"" + id + "\"[^>]*>(.*?)</div>");
    }

    @Test
    public void theAccountPageOfTheLoggedInUserLeadsToNavigationToOneOfItsPlaces() throws Exception {
        String user = "walker" + System.nanoTime();
        logIn(user, "pw");
        MyLocationsWorkflow screen = Robolectric.buildActivity(MyLocationsWorkflow.class).setup().get();
        WebView view = (WebView) screen.findViewById(R.id.webview);
        // The account page URL is the host, the fixed path, the user name and "en".
        assertEquals(MyLocationsWorkflow.hostUrl + "/account/mobilefavs/" + user + "/en", shadowOf(view).getLastLoadedUrl());
        MyLocationsWorkflow.CommandJavaScriptHandler bridge =
                (MyLocationsWorkflow.CommandJavaScriptHandler) shadowOf(view).getJavascriptInterface("HTMLOUT");

        // the user taps a place; its page hands over the command links for the menu
        view.loadUrl(MyLocationsWorkflow.hostUrl + find(page(view), "href=\"([^\"]*/poidetails/[^\"]*)\""));
        bridge.showHTML(div(page(view), "sko_mobile_favs_details_act_uris"));
        // The details commands are handed over first, then menu item 0 is chosen, and the response
        // div handed over afterwards leads to the started navigation.
        shadowOf(screen).clickMenuItem(0); // "Navigate"
        bridge.showHTML(div(page(view), "sko_mobile_favs_resp"));

        Location destination = (Location) shadowOf(screen).getNextStartedActivity().getSerializableExtra("destination");
        assertEquals(CITY, destination.address.city);
        // Both coordinates must lie within 0.1 degrees of the town centre.
        assertTrue("longitude " + destination.coordinates.longitude, Math.abs(destination.coordinates.longitude - 10.38) < 0.1);
        assertTrue("latitude " + destination.coordinates.latitude, Math.abs(destination.coordinates.latitude - 51.04) < 0.1);
    }
}
