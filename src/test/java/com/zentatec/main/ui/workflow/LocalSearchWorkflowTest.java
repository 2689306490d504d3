/*
 * Tests the local place search under Robolectric. Before each test, the tile store is opened, any
 * earlier positioner is closed, a fresh user logs in, the search screen is built and a GPS fix is
 * fed to the shadow location manager. searchNearTheFix works the GPS-wait screen by hand and
 * returns its result to the search screen. One test goes from a category search through the result
 * list to a place's details, its picture gallery and its comments. The other checks that a query
 * with no matches keeps the form and its text.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.LocalSearchPOI;
import com.zentatec.main.core.positioning.Positioner;
import com.zentatec.main.ui.TileStartupPrefetcher;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Runs with NavTest.Runner: the POI images are decoded by the app's J2ME Image shim (javax.microedition.lcdui). */
public class LocalSearchWorkflowTest extends ScreenTest {

    /**
     * The screen under test, built afresh by openTheSearchForm for each test.
     */
    private LocalSearchWorkflow search;

    @Before
    public void openTheSearchForm() throws Exception {
        // the splash screen opens the tile store; its prefetcher takes the first fix the device gives
        TileStartupPrefetcher.getInstance().setContext(RuntimeEnvironment.getApplication());
        TileStartupPrefetcher.getInstance().setUpDB();
        // a positioner of an earlier test listens to an earlier application's location manager
        Positioner.closePositioner();
        logIn("searcher" + System.nanoTime(), "secret1");
        // setup() takes the activity through create, start and resume, so the form is on screen
        // before giveFix runs.
        search = Robolectric.buildActivity(LocalSearchWorkflow.class).setup().get();
        giveFix();
    }

    /**
     * Feeds one GPS fix near the town centre with 5 m accuracy through the shadow location
     * manager. It then idles the main looper so that anything the fix posted there runs.
     */
    static void giveFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(10.382);
        fix.setLatitude(51.04);
        fix.setAccuracy(5);
        // Each call stamps the current time, so repeated calls from a polling loop give ever newer
        // fixes.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A search with an empty "where" waits for a GPS fix, given here through the location manager at the town centre. */
    static void searchNearTheFix(Activity screen) throws Exception {
        // Robolectric does not start activities by itself, so the GPS-wait screen is built from
        // the intent the search screen recorded.
        ActivityController<WaitForValidGPSWorkflow> started = Robolectric.buildActivity(WaitForValidGPSWorkflow.class,
                shadowOf(screen).getNextStartedActivity());
        // Setting the calling activity ties the wait screen back to the search screen as its
        // caller.
        shadowOf(started.get()).setCallingActivity(screen.getComponentName());
        final Activity wait = started.setup().get();
        Intent positioner = shadowOf(wait).getNextStartedActivity();
        // The wait screen may start a positioner screen. If it does, that screen is built too; if
        // not, the loop below still runs.
        if (positioner != null) {
            Robolectric.buildActivity(StartPositionerWorkflow.class, positioner).setup();
        }
        // Each poll feeds a fresh fix and then checks whether the wait screen has finished;
        // waitFor re-checks this until it holds.
        waitFor("a valid fix", new Callable<Boolean>() {
            public Boolean call() {
                giveFix();
                return wait.isFinishing();
            }
        });
        // The wait screen's own intent stands for the request. RESULT_OK with no data is handed
        // back so that the search screen carries on as if the wait had succeeded.
        shadowOf(screen).receiveResult(wait.getIntent(), Activity.RESULT_OK, null);
    }

    @Test
    public void aCategoryNearThePositionListsPlacesWhoseDetailsGalleryAndCommentsOpen() throws Exception {
        // Only the category is tapped, with the place left empty, so this search goes through the
        // GPS wait.
        click(search, R.id.Restaurant);
        searchNearTheFix(search);
        waitFor("the results", new Callable<Boolean>() {
            public Boolean call() {
                return search.getCurrentView().getId() == R.id.localsearchresults;
            }
        });
        ListView results = (ListView) search.findViewById(R.id.ListView01);
        // inn stays -1 unless a row with the expected name is found, and the assertion below
        // requires one.
        int found = results.getAdapter().getCount(), inn = -1;
        assertTrue(found > 1);
        // This counter ends with a space and always reads "results"; since found > 1 was asserted,
        // the plural is expected anyway.
        assertEquals(found + " results ", ((TextView) search.findViewById(R.id.addressResultCounter)).getText().toString());
        for (int i = 0; i < found; i++) {
            // Each adapter item is a LocalSearchPOI, and its poiName is compared; if the name
            // occurred twice, the later index would be kept.
            if ("Gasthaus Zum Ahorn".equals(((LocalSearchPOI) results.getAdapter().getItem(i)).poiName)) {
                inn = i;
            }
        }
        assertTrue("the inn on Hauptstraße is a restaurant near the centre", inn >= 0);

        pickRow(results, inn);
        assertEquals(R.id.localsearchPoiDetails, search.getCurrentView().getId());
        assertEquals("Gasthaus Zum Ahorn", ((TextView) search.findViewById(R.id.poiName)).getText().toString());
        assertEquals("+49 3601 4711", ((TextView) search.findViewById(R.id.phoneTV)).getText().toString());
        assertTrue(((TextView) search.findViewById(R.id.streetTV)).getText().toString().startsWith("Hauptstraße"));
        // The picture arrives after the details view is shown, so the drawable is polled until it
        // is set.
        waitFor("the place's picture", new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) search.findViewById(R.id.poiImage)).getDrawable() != null;
            }
        });

        click(search, R.id.galleryButton);
        waitFor("the gallery", new Callable<Boolean>() {
            public Boolean call() {
                return search.getCurrentView().getId() == R.id.localsearchgallery;
            }
        });
        // "1/3" is the position of the shown picture among three for this place.
        assertEquals("1/3", ((TextView) search.findViewById(R.id.TextView01)).getText().toString());
        // The first bitmap is kept so that the wait below can tell, by reference, when the next
        // picture has replaced it.
        final Bitmap first = ((BitmapDrawable) ((ImageView) search.findViewById(R.id.ImageView01)).getDrawable()).getBitmap();
        click(search, R.id.nextButton);
        // The counter changes to 2/3 at once on the tap, while the new bitmap arrives only later.
        assertEquals("2/3", ((TextView) search.findViewById(R.id.TextView01)).getText().toString());
        waitFor("the second picture", new Callable<Boolean>() {
            public Boolean call() {
                return ((BitmapDrawable) ((ImageView) search.findViewById(R.id.ImageView01)).getDrawable()).getBitmap() != first;
            }
        });

        // Back from the gallery returns to the details view inside the same activity.
        search.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(R.id.localsearchPoiDetails, search.getCurrentView().getId());
        click(search, R.id.commentsButton);
        waitFor("the comments", new Callable<Boolean>() {
            public Boolean call() {
                return search.getCurrentView().getId() == R.id.localsearchcomments;
            }
        });
        ListView comments = (ListView) search.findViewById(R.id.TableLayout01);
        // The place has three comments, and the author is read from a freshly built first row.
        assertEquals(3, comments.getAdapter().getCount());
        TextView author = (TextView) comments.getAdapter().getView(0, null, comments).findViewById(R.id.CommentAuthorName);
        assertEquals("Anna Berger", author.getText().toString());
    }

    @Test
    public void aSearchThatFindsNothingStaysOnTheFormAndSaysSo() throws Exception {
        // No category is chosen here, so the search button starts the query.
        type(search, R.id.whatText, "submarine");
        click(search, R.id.searchButton);
        // The empty where-field again sends the search through the GPS wait before the query goes
        // out.
        searchNearTheFix(search);
        // The expected text is read from the app's own string resource, so the check follows that
        // resource.
        final String none = search.getString(R.string.noResultsMessage);
        waitFor("the no-results message", new Callable<Boolean>() {
            public Boolean call() {
                return none.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the no-results toast, the entry form is still shown and still holds the typed
        // query.
        assertEquals(R.id.lsEntryForm, search.getCurrentView().getId());
        assertEquals("submarine", ((TextView) search.findViewById(R.id.whatText)).getText().toString());
    }
}
