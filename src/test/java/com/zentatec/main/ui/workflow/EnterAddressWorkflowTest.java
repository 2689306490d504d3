/*
 * Drives the address-entry screen under Robolectric after a login. A search for a known street
 * lists rows, and tapping the first row starts navigation with that address as the destination.
 * Cancelling the progress dialog of a search must still end with results listed. An empty city and
 * an unknown place both keep the user on the form with a toast. Each test builds its own screen
 * and logs in under its own user name, so no test depends on another's account.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.Location;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EnterAddressWorkflowTest extends ScreenTest {

    @Test
    public void searchingAnAddressListsItsResultsAndARowStartsNavigationThere() throws Exception {
        // The nanoTime suffix gives each run a user name that has not been used before.
        logIn("searcher" + System.nanoTime(), "pw");
        EnterAddressWorkflow screen = Robolectric.buildActivity(EnterAddressWorkflow.class).setup().get();
        waitForResults(search(screen, CITY, STREET));

        ListView list = (ListView) screen.findViewById(R.id.addressResultList);
        int count = list.getAdapter().getCount();
        assertTrue(count > 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.addressResultHeader).getVisibility());
        // The counter uses the singular only for a single row: 3 rows give "3 results", 1 row
        // gives "1 result".
        assertEquals(count + " " + (count > 1 ? "results" : "result"),
                ((TextView) screen.findViewById(R.id.addressResultCounter)).getText().toString());
        // The adapter builds the first row with no recycled view, so its street and city can be
        // read as the list would show them.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(STREET, ((TextView) row.findViewById(R.id.street)).getText().toString());
        assertEquals(CITY, ((TextView) row.findViewById(R.id.city)).getText().toString());

        pickRow(list, 0);
        // getNextStartedActivity removes the recorded intent as it returns it, so this is the
        // screen that the row tap started.
        Intent navigation = shadowOf(screen).getNextStartedActivity();
        assertEquals(StartNavigationWorkflow.class.getName(), navigation.getComponent().getClassName());
        Location destination = (Location) navigation.getSerializableExtra("destination");
        assertEquals(STREET, destination.address.street);
        // Only a loose bound is checked: the destination must lie east of longitude 10 and north
        // of latitude 51.
        assertTrue(destination.coordinates.longitude > 10 && destination.coordinates.latitude > 51);

        // back returns to the form with the text still in it
        screen.handleBackCommand();
        assertEquals(R.id.enteraddress, screen.getCurrentView().getId());
        assertEquals(CITY, ((TextView) screen.findViewById(R.id.cityPC)).getText().toString());
    }

    @Test
    public void cancellingTheProgressOfASearchStillListsItsResults() throws Exception {
        logIn("searcher" + System.nanoTime(), "pw");
        EnterAddressWorkflow screen = Robolectric.buildActivity(EnterAddressWorkflow.class).setup().get();
        // The lock field is private, so reflection opens it and its object is used as the monitor
        // below.
        Field lock = EnterAddressWorkflow.class.getDeclaredField("serverRequestLock");
        lock.setAccessible(true);
        // the answer is taken under this lock, so it comes after the cancel
        synchronized (lock.get(screen)) {
            search(screen, CITY, STREET);
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only after the synchronized block ends can the answer be taken. The test passes if the
        // results still appear after the cancel that ran inside the block.
        waitForResults(screen);
    }

    @Test
    public void anEmptyCityIsRefusedAndAnUnknownPlaceFindsNothing() throws Exception {
        logIn("searcher" + System.nanoTime(), "pw");
        final EnterAddressWorkflow screen = Robolectric.buildActivity(EnterAddressWorkflow.class).setup().get();
        // The latest dialog is kept before the search, so an unchanged reference afterwards shows
        // that no progress dialog opened for the empty city.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        search(screen, "", STREET);
        assertEquals("Information\nPlease choose a country and enter a city or postcode.", ShadowToast.getTextOfLatestToast());
        assertEquals("no search is sent", before, org.robolectric.shadows.ShadowDialog.getLatestDialog());

        search(screen, "Nirgendwo", "Nirgendstraße");
        // The unknown place needs a server round trip, so the toast is polled until it appears
        // instead of being read at once.
        waitFor("the answer", new Callable<Boolean>() {
            public Boolean call() {
                return "Information\nNo results found.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After no results, the entry form stays the current view.
        assertEquals(R.id.enteraddress, screen.getCurrentView().getId());
    }
}
