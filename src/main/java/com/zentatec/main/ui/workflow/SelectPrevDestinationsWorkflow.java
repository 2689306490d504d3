/*
 * Shows the user's previous destinations from the LocationBook as a list and lets them act on one
 * entry. onCreate reads the list once into lastDestinations. That array then drives which screen
 * is shown, whether the clear entry appears in the options menu, and which row maps to which
 * location. Tapping a row stores the entry in selectedLocation and opens an options dialog, and
 * handleOptions then starts navigation, the map or the save screen for it. Clearing goes through a
 * confirmation dialog that empties the book, saves it and switches to the empty screen.
 */
package com.zentatec.main.ui.workflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.LocationBook;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.ui.adapter.LocationListAdapter;

public class SelectPrevDestinationsWorkflow extends ActivityWorkflow implements
        OnItemClickListener {

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_CONFIRMATION_DELETE = 1;
    private static final int DIALOG_OPTIONS = 2;
    /**
     * Cached copy of the book's last destinations, taken in onCreate. List row positions index
     * straight into it. It is null when the book is missing or after the list is cleared.
     */
    private Location[] lastDestinations;
    /**
     * Set on each row tap and read by the options dialog title and by handleOptions.
     */
    private Location selectedLocation;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled; it finishes with RESULT_OK. Every other key returns false
        // without reaching the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = getApplicationContext();
        NavigationWorkflow.returnFromAnotherWorkflow = true;
        final LocationBook book = LocationBook.getInstance();
        // Without a LocationBook instance lastDestinations stays null, so the empty screen is
        // shown.
        if (book != null) {
            lastDestinations = book.getLastDestinations();
        }
        // A null array and a zero-length array both lead to the empty-list screen.
        if (lastDestinations == null || lastDestinations.length == 0) {
            showLastDstsListEmptyScreen();
        } else {
            showLastDestinationsLocation(lastDestinations);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
        case DIALOG_CONFIRMATION_DELETE:
            // The AlertDialog constructor that takes a theme is protected, so an anonymous
            // subclass is needed to apply skoDialogTheme; the override only forwards to super.
            dialog = new AlertDialog(this, R.style.skoDialogTheme) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                }
            };
            dialog.setTitle(R.string.infoSettings);
            dialog.setIcon(R.drawable.alert_dialog_icon);
            dialog.setMessage(getResources().getString(R.string.deleteListConfirmation));
            dialog.setButton(getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LocationBook book = LocationBook.getInstance();
                    // The book is emptied and then saved. The field is nulled so
                    // onPrepareOptionsMenu stops offering the clear entry, and the empty screen
                    // replaces the list.
                    book.removeLastDestinationList();
                    LocationBook.save();
                    lastDestinations = null;
                    showLastDstsListEmptyScreen();
                }
            });
            // Cancel has an empty listener, so the dialog only closes and the list stays
            // untouched.
            dialog.setButton2(getResources().getString(R.string.cancelLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
            break;
        case DIALOG_OPTIONS:
            // After recreation the selection is gone, so the restored options dialog is dropped.
            if (selectedLocation == null) {
                break;
            }
            dialog = new AlertDialog(this, R.style.skoDialogTheme) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                }
            };
            dialog.setIcon(R.drawable.alert_dialog_icon);
            // The title is three lines: street, city and postal code of the tapped location.
            dialog.setTitle(selectedLocation.address.street.toString() + '\n'
                    + selectedLocation.address.city.toString() + '\n'
                    + selectedLocation.address.postalCode.toString());
            // Cancel and the negative button both call removeDialog. showDialog caches a dialog
            // per id, so without this the next tap would reuse the old title.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    removeDialog(DIALOG_OPTIONS);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.cancelLabel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(DIALOG_OPTIONS);
                        }
                    });
            // The list is built on the dialog's context so it takes the dialog theme. Its
            // positions 0, 1 and 2 in lastDestinationsOptions match the cases in handleOptions.
            ListView optionsList = new ListView(dialog.getContext());
            optionsList.setAdapter(new ArrayAdapter<String>(this,
                    R.layout.simple_list_item_single_choice,
                    getResources().getStringArray(R.array.lastDestinationsOptions)));
            optionsList.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    handleOptions(position);
                }
            });
            dialog.setView(optionsList);
            break;
        default:
            break;
        }
        return dialog;
    }

    /**
     * The option is the tapped position in the options dialog list. Any value other than 0, 1 or 2
     * throws before the dialog is removed.
     */
    private void handleOptions(int option) {
        switch (option) {
        // start navigation
        case 0:
            Intent startNavigationIntent = new Intent(this, StartNavigationWorkflow.class);
            // pass a copy of the selected destination
            Location location = new Location(
                    new Coordinate(selectedLocation.coordinates.longitude,
                            selectedLocation.coordinates.latitude),
                    selectedLocation.address);
            startNavigationIntent.putExtra(StartNavigationWorkflow.BUNDLE_KEY_DESTINATION,
                    location);
            // The request codes START_NAVIGATION_REQCODE, SHOW_MAP_REQCODE and
            // SAVE_ADDRESS_REQCODE are the values onActivityResult switches on.
            startActivityForResult(startNavigationIntent, ActivitiesReqCodes.START_NAVIGATION_REQCODE);
            break;
        // show on map
        case 1:
            // NavigationModel is a shared instance, so the normal mode and the position-marker
            // setting stay in effect after the map screen returns.
            NavigationModel navigationModel = NavigationModel.getInstance();
            navigationModel.setNavigationMode(NavigationModel.MODE_NORMAL);
            navigationModel.setUsePoiPositionMarker(true);
            Intent showMapIntent = new Intent(this, ShowMapWorkflow.class);
            showMapIntent.putExtra(ShowMapWorkflow.BUNDLE_KEY_CENTER_POSITION,
                    selectedLocation.coordinates);
            startActivityForResult(showMapIntent, ActivitiesReqCodes.SHOW_MAP_REQCODE);
            break;
        // save location
        case 2:
            Intent saveLocationIntent = new Intent(this, SaveLocationWorkflow.class);
            saveLocationIntent.putExtra(SaveLocationWorkflow.BUNDLE_KEY_SAVE_LOCATION,
                    selectedLocation);
            startActivityForResult(saveLocationIntent, ActivitiesReqCodes.SAVE_ADDRESS_REQCODE);
            break;
        default:
            throw new RuntimeException("unexpected option method : " + option);
        }
        // Reached only after one of the three activities has been started. It discards the cached
        // dialog so the next row tap builds a fresh one.
        removeDialog(DIALOG_OPTIONS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the map or navigation, the list screen is rebuilt from the cached array without
        // re-reading the book. A result from the save screen leaves the current screen as it is.
        switch (requestCode) {
        // returning from the map or from navigation
        case ActivitiesReqCodes.SHOW_MAP_REQCODE:
        case ActivitiesReqCodes.START_NAVIGATION_REQCODE:
            showLastDestinationsLocation(lastDestinations);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is prepared, so the clear entry disappears as soon as
        // lastDestinations is nulled.
        menu.clear();
        if (lastDestinations != null) {
            menu.add(0, 1, 0, R.string.clearList).setIcon(android.R.drawable.ic_menu_delete);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only one menu item is ever added, so any selection opens the delete confirmation.
        showDialog(DIALOG_CONFIRMATION_DELETE);
        return false;
    }

    /**
     * Reuses the address results layout with only the title and the no-result label filled in.
     */
    private void showLastDstsListEmptyScreen() {
        setContentView(R.layout.addressresults);
        // get title label
        ((TextView) findViewById(R.id.addressResultTitle)).setText(R.string.latestDestination);
        // get text view for empty list message
        final TextView emptyLabel = (TextView) findViewById(R.id.addressResultNoResultText);
        emptyLabel.setText(R.string.lastDestinationsListIsEmpty);
        emptyLabel.setVisibility(View.VISIBLE);
        final View currentView = findViewById(R.id.addressResults);
        // Both screens pass the addressResults root view on to setCurrentView.
        setCurrentView(currentView);
    }

    private void showLastDestinationsLocation(Location[] dstsLocations) {
        setContentView(R.layout.addressresults);
        // get title label
        ((TextView) findViewById(R.id.addressResultTitle)).setText(R.string.latestDestination);
        // get list view
        final LocationListAdapter adapter = new LocationListAdapter(this, dstsLocations);
        final ListView locationList = (ListView) findViewById(R.id.addressResultList);
        locationList.setAdapter(adapter);
        locationList.setOnItemClickListener(this);

        final View currentView = findViewById(R.id.addressResults);
        setCurrentView(currentView);
    }

    @Override
    public String toString() {
        // Returns a fixed name rather than the default object description.
        return "com.zentatec.main.ui.workflow.SelectPrevDestination";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the cached array directly; for example, tapping the third row
        // selects lastDestinations[2].
        selectedLocation = lastDestinations[position];
        showDialog(DIALOG_OPTIONS);
    }

}
