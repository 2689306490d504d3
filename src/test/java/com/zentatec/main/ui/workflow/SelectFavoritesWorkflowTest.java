/*
 * Drives one favourite through saving, renaming and deleting. A search result from
 * EnterAddressWorkflow is saved under a name through SaveLocationWorkflow. It is then renamed and
 * deleted from SelectFavoritesWorkflow's list. Each step goes through the screens' own list rows,
 * option menus and dialogs. The outcome is checked both in the shared LocationBook singleton and
 * in the rows the list adapter builds. The steps must run in this order, because each one works on
 * the entry the step before left in LocationBook.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.LocationBook;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelectFavoritesWorkflowTest extends ScreenTest {

    @Test
    public void aResultSavedAsFavouriteCanBeRenamedAndDeleted() throws Exception {
        // Appending System.nanoTime() gives a new user name on each run, so the login does not
        // reuse an earlier run's account. The later checks of entry 0, and of null after the
        // delete, rely on the one favourite being the only one.
        logIn("saver" + System.nanoTime(), "pw");
        EnterAddressWorkflow results = Robolectric.buildActivity(EnterAddressWorkflow.class).setup().get();
        waitForResults(search(results, CITY, STREET));
        longPressRow((ListView) results.findViewById(R.id.addressResultList), 0);
        // Option index 2 of the long-press menu is the one that starts SaveLocationWorkflow, as
        // the next assertion checks. Reordering that menu breaks this index.
        pickRow(options(), 2); // "Save as favourite"
        Intent save = shadowOf(results).getNextStartedActivity();
        assertEquals(SaveLocationWorkflow.class.getName(), save.getComponent().getClassName());

        // The save screen is built from the very intent the results screen fired, so it gets
        // whatever extras were packed for row 0.
        Robolectric.buildActivity(SaveLocationWorkflow.class, save).setup();
        AlertDialog nameDialog = dialog();
        ((EditText) nameDialog.findViewById(R.id.locationName_edit)).setText("Office");
        press(nameDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Office", LocationBook.getInstance().getPersonalDestinations()[0].names[0]);

        SelectFavoritesWorkflow favourites = Robolectric.buildActivity(SelectFavoritesWorkflow.class).setup().get();
        ListView list = (ListView) favourites.findViewById(R.id.addressResultList);
        // getView(0, null, list) makes the adapter build row 0 from scratch. This checks what the
        // adapter binds without needing a laid-out ListView.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Office", ((TextView) row.findViewById(R.id.locationName)).getText().toString());
        assertEquals(STREET, ((TextView) row.findViewById(R.id.street)).getText().toString());

        pickRow(list, 0);
        pickRow(options(), 2); // "Rename"
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.locationName_edit)).setText("Studio");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        // The list is looked up again so the check does not depend on the old reference still
        // being current after the rename.
        list = (ListView) favourites.findViewById(R.id.addressResultList);
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Studio", ((TextView) row.findViewById(R.id.locationName)).getText().toString());

        pickRow(list, 0);
        // Option index 3 is Delete, and it only takes effect once the confirmation dialog's
        // positive button is pressed.
        pickRow(options(), 3); // "Delete"
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // With its only favourite gone, LocationBook reports null rather than an empty array, and
        // the screen shows its empty-list text instead of rows.
        assertEquals(null, LocationBook.getInstance().getPersonalDestinations());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.addressResultNoResultText).getVisibility());
        assertEquals("There are no favourites yet.",
                ((TextView) favourites.findViewById(R.id.addressResultNoResultText)).getText().toString());
    }
}
