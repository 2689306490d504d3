/*
 * Walks TakeMeHomeWorkflow for a user with no home address. The user accepts the prompt,
 * EnterAddressWorkflow picks the first search result, and that result is handed back to the home
 * screen. The user then confirms, and the navigation destination is checked. A last launch of the
 * screen must go straight to StartNavigationWorkflow, so the chosen home has to persist between
 * launches.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.zentatec.main.R;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class TakeMeHomeWorkflowTest extends ScreenTest {

    @Test
    public void withNoHomeSetItAsksForOneStoresThePickedAddressAndNavigatesThere() throws Exception {
        // A fresh user name per run, via System.nanoTime(), gives an account with no home address,
        // which the first dialog relies on.
        logIn("homeless" + System.nanoTime(), "pw");
        TakeMeHomeWorkflow home = Robolectric.buildActivity(TakeMeHomeWorkflow.class).setup().get();
        AlertDialog ask = dialog();
        assertEquals("No home address is set. Enter one now?", shadowOf(ask).getMessage().toString());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult enter = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(EnterAddressWorkflow.class.getName(), enter.intent.getComponent().getClassName());

        EnterAddressWorkflow address = Robolectric.buildActivity(EnterAddressWorkflow.class, enter.intent).setup().get();
        // The address screen is given TakeMeHomeWorkflow as its caller, as if it had been started
        // for a result by the home screen.
        shadowOf(address).setCallingActivity(new ComponentName(home, TakeMeHomeWorkflow.class));
        waitForResults(search(address, CITY, STREET));
        pickRow((ListView) address.findViewById(R.id.addressResultList), 0);
        // Robolectric does not pass results between activities on its own, so the code and intent
        // the address screen set are delivered to the home screen by hand.
        shadowOf(home).receiveResult(enter.intent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());

        // The picked street is already stored as a preference before the confirmation dialog is
        // answered.
        assertEquals(STREET, UserPreferences.getInstance().getStringPreference("street"));
        AlertDialog confirm = dialog();
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // The confirmed destination carries both the street and the city of the chosen search
        // result.
        Location destination = (Location) shadowOf(home).getNextStartedActivity().getSerializableExtra("destination");
        assertEquals(STREET, destination.address.street);
        assertEquals(CITY, destination.address.city);

        // once confirmed, the next take-me-home goes straight to the navigation
        TakeMeHomeWorkflow again = Robolectric.buildActivity(TakeMeHomeWorkflow.class).setup().get();
        assertEquals(StartNavigationWorkflow.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
