/*
 * Checks that LocationBook keeps its personal and last destinations in the record store across a
 * simulated restart. reloaded() clears the singleton's private instance field by reflection, so
 * the next getInstance builds the book again from storage. One test saves, reloads, renames and
 * reloads again. The other plants an unreadable record and checks that an empty book results and
 * that the next save replaces it.
 */
package com.zentatec.main.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import com.zentatec.main.device.recordstore.RecordStore;
import com.zentatec.main.ui.workflow.ActivityWorkflow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zentatec.main.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class LocationBookTest {

    @Before
    public void setUp() {
        // Each test sets the static application context before any book is loaded, since the code
        // under test reads it from there.
        ActivityWorkflow.applicationContext = RuntimeEnvironment.getApplication();
    }

    /** What a new start of the program sees: the book as the record store holds it. */
    private static LocationBook reloaded() throws Exception {
        Field instance = LocationBook.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object is null.
        instance.set(null, null);
        return LocationBook.getInstance();
    }

    private static Location named(String name, float lon, float lat) {
        Location location = new Location(new Coordinate(lon, lat));
        location.names = new String[] { name };
        return location;
    }

    @Test
    public void favouritesAndDestinationsSurviveARestartThroughTheRecordStore() throws Exception {
        LocationBook book = reloaded();
        // An empty book reports its personal destinations as null, not as an empty array.
        assertNull("no store yet: an empty book", book.getPersonalDestinations());

        book.addPersonalDestination(named("Home", 8.5f, 49.5f));
        Location destination = named("Work", 8.6f, 49.6f);
        destination.formattedName = "Work, Main Street 1";
        book.addLastDestination(destination);
        LocationBook.save();

        book = reloaded();
        assertEquals("Home", book.getPersonalDestinations()[0].names[0]);
        assertEquals("Work, Main Street 1", book.getLastDestinations()[0].formattedName);

        // the book read back updates its record in place
        book.renamePersonalDestination(0, "Home sweet home");
        LocationBook.save();
        book = reloaded();
        // A length of 1 shows that the rename replaced the saved record rather than adding a
        // second one.
        assertEquals(1, book.getPersonalDestinations().length);
        assertEquals("Home sweet home", book.getPersonalDestinations()[0].names[0]);
    }

    @Test
    public void anUnreadableRecordGivesAnEmptyBookThatTheNextSaveReplaces() throws Exception {
        // The store name must be the one the book reads from, or the planted record would never be
        // seen.
        RecordStore store = RecordStore.openRecordStore("LocationBook", true);
        // Three arbitrary bytes that do not form a saved book.
        store.addRecord(new byte[] { 1, 2, 3 }, 0, 3);
        store.closeRecordStore();

        LocationBook book = reloaded();
        assertNull(book.getPersonalDestinations());
        book.addPersonalDestination(named("Home", 8.5f, 49.5f));
        LocationBook.save();
        assertEquals("Home", reloaded().getPersonalDestinations()[0].names[0]);
    }
}
