/*
 * Checks that navigating to an older entry from the previous-destinations list puts that entry
 * first in LocationBook's last destinations. The test seeds two places straight into the
 * LocationBook singleton and opens SelectPrevDestinationsWorkflow. It then picks Navigate on the
 * second row and feeds the resulting intent into StartNavigationWorkflow. Finally it answers that
 * screen's positioner request with RESULT_OK and reads the recorded order.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zentatec.main.R;
import com.zentatec.main.core.Address;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.LocationBook;
import com.zentatec.main.core.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelectPrevDestinationsWorkflowTest extends ScreenTest {

    /**
     * Builds a Location in CITY with a fixed postcode and country and an empty house number.
     * Longitude comes before latitude, so place(STREET, 10.38f, 51.04f) is at longitude 10.38,
     * latitude 51.04.
     */
    private static Location place(String street, float lon, float lat) {
        Address address = new Address();
        address.street = street;
        address.houseNumber = "";
        address.postalCode = "37999";
        address.city = CITY;
        address.country = "Germany";
        return new Location(new Coordinate(lon, lat), address);
    }

    @Test
    public void navigatingToAnOlderDestinationMovesItToTheTopOfTheList() throws Exception {
        // Added first, Mühlenweg is the older entry and appears as row 1, below the STREET entry
        // added after it.
        LocationBook.getInstance().addLastDestination(place("Mühlenweg", 10.37f, 51.037f));
        LocationBook.getInstance().addLastDestination(place(STREET, 10.38f, 51.04f));
        // These preferences are set and saved before any screen is built, so every screen below
        // sees them from its start.
        UserPreferences prefs = UserPreferences.getInstance();
        prefs.setPreference("soundfilesInstalled", true);
        prefs.setPreference("english", "en");
        prefs.savePreferences();

        SelectPrevDestinationsWorkflow screen = Robolectric.buildActivity(SelectPrevDestinationsWorkflow.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.addressResultList);
        assertEquals(2, list.getAdapter().getCount());
        pickRow(list, 1);
        pickRow(options(), 0); // "Navigate"
        // Navigate starts an activity for a result, so its intent is taken from the for-result
        // queue, not from getNextStartedActivity.
        Intent navigate = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("Mühlenweg", ((Location) navigate.getSerializableExtra("destination")).address.street);

        // navigation records the destination once the positioner has started
        StartNavigationWorkflow navigation = Robolectric.buildActivity(StartNavigationWorkflow.class, navigate).create().get();
        // create() alone, without the full setup, is enough for the navigation screen to start
        // StartPositionerWorkflow.
        Intent positioner = shadowOf(navigation).getNextStartedActivity();
        assertEquals(StartPositionerWorkflow.class.getName(), positioner.getComponent().getClassName());
        shadowOf(navigation).receiveResult(positioner, Activity.RESULT_OK, null);

        Location[] recorded = LocationBook.getInstance().getLastDestinations();
        // Still two entries after navigating: the chosen place moves from index 1 to index 0
        // instead of being added a second time.
        assertEquals(2, recorded.length);
        assertEquals("Mühlenweg", recorded[0].address.street);
        assertEquals(STREET, recorded[1].address.street);
    }
}
