package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zentatec.main.core.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsWorkflowTest extends ScreenTest {

    /** Taps a preference in the settings list, as the user does. */
    private static void tap(SettingsWorkflow settings, Preference preference) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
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
        assertEquals("Kilometres", distance.getSummary());

        tap(settings, distance);
        pickRow(dialog().getListView(), 1); // "Miles"

        assertEquals(1, UserPreferences.getInstance().getIntPreference("distanceFormat"));
        assertEquals("Miles", distance.getSummary());
        warning.setValue("3");
        assertEquals("+10 mph", warning.getEntry().toString());
    }
}
