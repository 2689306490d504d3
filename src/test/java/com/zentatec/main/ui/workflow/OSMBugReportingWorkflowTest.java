/*
 * Checks the list of a user's own map bug reports against the replacement server. A new user is
 * logged in and sees the empty list, files two reports through the screen the map opens with a
 * bug_location extra, then reopens the list to find both, newest first, with the details of the
 * older one. openMyReports waits for the screen's first view because the list loads after setup,
 * and report walks through the type dialog, the note form and the confirmation in that order.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.OsmBug;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class OSMBugReportingWorkflowTest extends ScreenTest {

    private static OSMBugReportingWorkflow openMyReports() throws Exception {
        final OSMBugReportingWorkflow list = Robolectric.buildActivity(OSMBugReportingWorkflow.class).setup().get();
        // Setup returns before the list has loaded, so the main looper runs until the screen has a
        // current view.
        waitFor("the list of reports", new Callable<Boolean>() {
            public Boolean call() {
                return list.getCurrentView() != null;
            }
        });
        return list;
    }

    @Test
    public void bugsReportedFromTheMapAreListedNewestFirstWithTheirDetails() throws Exception {
        // nanoTime gives a fresh user name on each run, so the server holds no reports for it yet.
        logIn("reporter" + System.nanoTime(), "secret1");
        OSMBugReportingWorkflow list = openMyReports();
        // With no reports the screen shows the address results view with the empty-list text.
        assertEquals("a new user has reported nothing", R.id.addressResults, list.getCurrentView().getId());
        assertEquals(list.getString(R.string.bugListEmpty),
                ((TextView) list.findViewById(R.id.addressResultNoResultText)).getText().toString());

        report(2, "One-way road", R.string.oneWayMessage, "Ringstraße is one-way towards the station");
        report(6, "Missing speed limit", R.string.missingSpeedInfoMessage, null);

        final OSMBugReportingWorkflow again = openMyReports();
        assertEquals(R.id.osmbugresults, again.getCurrentView().getId());
        // Every progress dialog shown while loading must be closed once the list is up.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("the progress is closed", shown instanceof ProgressDialog && shown.isShowing());
        }
        ListView reports = (ListView) again.findViewById(R.id.ListView02);
        assertEquals(2, reports.getAdapter().getCount());
        // The report filed second comes first in the list.
        assertEquals("newest first", "Missing speed limit", type(reports, 0));
        assertEquals("One-way road", type(reports, 1));
        // Row 1 is the older one-way report, whose own note is checked in the details.
        pickRow(reports, 1);
        waitFor("the report's details", new Callable<Boolean>() {
            public Boolean call() {
                return again.getCurrentView().getId() == R.id.osmbugdetails;
            }
        });
        assertEquals("One-way road", ((TextView) again.findViewById(R.id.bugDetailsType)).getText().toString());
        assertEquals("Ringstraße is one-way towards the station",
                ((TextView) again.findViewById(R.id.bugDetailsNote)).getText().toString());
        assertTrue(((TextView) again.findViewById(R.id.bugDetailsId)).getText().toString().startsWith("#"));
    }

    /**
     * Builds the row's view fresh, with no view to reuse, and reads its type label.
     */
    private static String type(ListView reports, int row) {
        return ((TextView) reports.getAdapter().getView(row, null, reports).findViewById(R.id.bugsType)).getText().toString();
    }

    /** Reports a bug of the given type as from the map's menu, with the default note or one of the user's. */
    private static void report(int typeRow, String type, int defaultNote, String note) throws Exception {
        // what ShowMapWorkflow's menu item "report bug" hands on
        OsmBug bug = new OsmBug();
        bug.point = new Coordinate(10.382f, 51.04f);
        bug.gpsSource = RuntimeEnvironment.getApplication().getString(R.string.simulationLabel);
        bug.phoneModel = Build.MODEL;
        bug.phoneType = Build.VERSION.RELEASE;
        bug.actualRouteInfo.append("1038200,5104000,0,1,0,1,0;");
        bug.serverRequests.append("route1\r\n");
        final OSMBugReportingWorkflow report = Robolectric.buildActivity(OSMBugReportingWorkflow.class,
                new Intent().putExtra("bug_location", bug)).setup().get();
        // The first dialog lists the bug types; the row at typeRow opens the note form for that
        // type.
        pickRow((ListView) shadowOf(dialog()).getView(), typeRow);
        AlertDialog form = dialog();
        assertEquals(type, shadowOf(form).getTitle().toString());
        EditText text = (EditText) form.findViewById(R.id.locationName_edit);
        // The form opens with the type's default note, which is kept when note is null.
        assertEquals(report.getString(defaultNote), text.getText().toString());
        if (note != null) {
            text.setText(note);
        }
        press(form, AlertDialog.BUTTON_POSITIVE);
        // Sending goes to the server, so the looper runs until the latest dialog carries the saved
        // title; String.valueOf copes with a missing title.
        waitFor("the confirmation", new Callable<Boolean>() {
            public Boolean call() {
                return report.getString(R.string.osmBugSaved).equals(String.valueOf(shadowOf(dialog()).getTitle()));
            }
        });
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming the saved dialog closes the report screen.
        assertTrue(report.isFinishing());
    }
}
