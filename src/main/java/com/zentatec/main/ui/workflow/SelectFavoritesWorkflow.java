/*
 * Lists the personal destinations from the shared location book and lets the user act on one entry
 * or on the whole list. Tapping a row records its position and the matching Location from
 * favoritesList, then opens an options dialog to navigate to, map, rename or delete that entry.
 * Each change is written to the book and saved, and the screen is rebuilt from the book's current
 * list, or an empty-list screen when there is nothing to show. Row positions index straight into
 * favoritesList, so that array must match what is displayed. The options menu adds a new favorite
 * through the address entry screen, or clears the whole list after confirmation.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.LocationBook;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.adapter.LocationListAdapter;

/**
 * Select favorite location workflow
 */
public class SelectFavoritesWorkflow extends ActivityWorkflow implements AdapterView.OnItemClickListener {

    /**
     * the list of personal destinations
     */
    private Location[] favoritesList;

    /**
     * location name from the dialog input
     */
    private EditText nameField;

    /**
     * index of the selected location in the favorites list
     */
    private int selectedLocationIndex;

    /**
     * the currently selected location from the list
     */
    private Location selectedLocation;

    /**
     * other options dialog const
     */
    private static final int DIALOG_OPTIONS = 0;
    /**
     * delete everything dialog const
     */
    private static final int DIALOG_CONFIRMATION_DELETE_LIST = 1;

    /**
     * delete item dialog const
     */
    private static final int DIALOG_CONFIRMATION_DELETE_ITEM = 2;

    /**
     * edit the name of a location
     */
    private static final int DIALOG_EDIT_LOCATION = 3;

    /**
     * enter location name dialog
     */
    private static final int DIALOG_ENTER_LOCATION_NAME = 4;

    /**
     * name already exists dialog
     */
    private static final int DIALOG_NAME_ALREADY_EXISTS = 5;

    /**
     * bundle key constant for destination to be saved
     */
    public static String BUNDLE_KEY_DESTINATION_TO_SAVE = "destinationtoSave";

   
    /**
     * Options handler for selected item from list
     *
     * @param curpos selected item position
     */
    private void handleOptions(int curpos) {

        // The position comes from the options list, so these cases follow the order of
        // R.array.favoritesOptions: 0 navigate, 1 show on map, 2 rename, 3 delete. Any other
        // position throws.
        switch (curpos) {
        case 0:
        	Intent startNavigationWorkflowIntent = new Intent(this,
                    StartNavigationWorkflow.class);

            // Navigation gets a new Location built from only the selected entry's coordinates and
            // address, passed to Coordinate as longitude first, then latitude.
            Location locationToSave = new Location(new Coordinate(selectedLocation.coordinates.longitude,
                    selectedLocation.coordinates.latitude), selectedLocation.address);
            startNavigationWorkflowIntent.putExtra(StartNavigationWorkflow.BUNDLE_KEY_DESTINATION, locationToSave);
            // onActivityResult does not handle START_NAVIGATION_REQCODE, so the list is not reloaded when
            // navigation returns.
            startActivityForResult(startNavigationWorkflowIntent, ActivitiesReqCodes.START_NAVIGATION_REQCODE);
            break;
        case 1:
        	// The shared navigation model is switched to normal mode with the POI marker enabled
        	// before the map opens, centred on the selected coordinates.
        	NavigationModel navigationModel = NavigationModel.getInstance();
        	navigationModel.setNavigationMode(NavigationModel.MODE_NORMAL);
        	navigationModel.setUsePoiPositionMarker(true);
        	
            Intent showMapWorkflow = new Intent(this, ShowMapWorkflow.class);
            showMapWorkflow.putExtra(ShowMapWorkflow.BUNDLE_KEY_CENTER_POSITION, selectedLocation.coordinates);
            // SHOW_MAP_REQCODE makes onActivityResult reload the list when the map returns.
            startActivityForResult(showMapWorkflow, ActivitiesReqCodes.SHOW_MAP_REQCODE);

            break;
        case 2:
           
            // Rename and delete only open further dialogs; the actual work happens in their button
            // handlers.
            showDialog(DIALOG_EDIT_LOCATION);
            break;
        case 3:
           
            showDialog(DIALOG_CONFIRMATION_DELETE_ITEM);
            break;
        default:
            throw new RuntimeException("unexpected option method : " + curpos);
        }
        // The options dialog is removed after every handled choice because its title comes from
        // selectedLocation when it is built; the next tap then rebuilds it for the newly selected
        // entry.
        removeDialog(DIALOG_OPTIONS);
    }

    /**
     * Display favorites list
     *
     * @param locations - location list to be displayed
     */
    private void showFavoritesLocation(Location[] locations) {
        // Each call reloads the whole layout, so a fresh list and adapter replace whatever was
        // shown before, including the empty-list screen.
        setContentView(R.layout.addressresults);

        TextView titleView = (TextView) findViewById(R.id.addressResultTitle);
        titleView.setText(R.string.favoritesTitle);

        LocationListAdapter adapter = new LocationListAdapter(this, locations);
        ListView list = (ListView) findViewById(R.id.addressResultList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setCurrentView(findViewById(R.id.addressResults));

    }

    /**
     * Display Favorites ListEmptyScreen
     */
    private void showFavouritesListEmptyScreen() {
        setContentView(R.layout.addressresults);
        TextView titleView = (TextView) findViewById(R.id.addressResultTitle);
        titleView.setText(R.string.favoritesTitle);

        // The no-result text is made visible here, so the empty-list screen uses the same layout
        // as the list.
        TextView searchNoResultView = (TextView) findViewById(R.id.addressResultNoResultText);
        searchNoResultView.setText(R.string.personalDestinationsEmpty);
        searchNoResultView.setVisibility(View.VISIBLE);
        setCurrentView(findViewById(R.id.addressResults));
    }

    /**
     * Command handler for handle save edited name for location
     */
    protected void handleEditCommand() {

        // As with saving, a name that is empty after trimming opens the enter-a-name notice
        // instead of renaming.
        String localPoiName = nameField.getText().toString().trim();

        if (localPoiName.length() == 0) {
            showDialog(DIALOG_ENTER_LOCATION_NAME);
        }
        else {

            try {
                LocationBook locationBook = LocationBook.getInstance();
                // Renames the book entry at the tapped position and saves. Any exception from
                // either step is reported as a duplicate name, and that notice's OK button reopens
                // the edit dialog.
                locationBook.renamePersonalDestination(this.selectedLocationIndex, localPoiName);
                LocationBook.save();
                // The display is rebuilt from the book, but favoritesList keeps the array it
                // already held.
                showFavoritesLocation(locationBook.getPersonalDestinations());
            }
            catch (Exception e) {
                showDialog(DIALOG_NAME_ALREADY_EXISTS);
            }
        }
        // The edit dialog is removed on every path. When a notice reopens it, it is rebuilt and
        // its field is refilled from selectedLocation.names[0], not from the rejected text.
        removeDialog(DIALOG_EDIT_LOCATION);
    }

    /**
     * Command handler for deleting selected item from favorites list
     */
    protected void handleItemDeletion() {
        LocationBook locationBook = LocationBook.getInstance();
        // Deletes by the tapped position, saves, then reads the list back so the display reflects
        // the book after removal.
        locationBook.removePersonalDestination(this.selectedLocationIndex);
        LocationBook.save();
        Location[] localFavoritesList = locationBook.getPersonalDestinations();
        // keep the clicked positions in step with the displayed list
        this.favoritesList = localFavoritesList;

        // A null or empty list shows the empty-list screen instead of an empty list view.
        if (localFavoritesList != null && localFavoritesList.length != 0) {
            showFavoritesLocation(localFavoritesList);
        }
        else {
            showFavouritesListEmptyScreen();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the map and add-favorite request codes reload the list; all other results are
        // ignored.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // returning from the map view or from adding a new favorite
        case ActivitiesReqCodes.SHOW_MAP_REQCODE:
        case ActivitiesReqCodes.SAVE_ADDRESS_REQCODE:
            LocationBook locationBook = LocationBook.getInstance();

            if (locationBook != null) {
                this.favoritesList = locationBook.getPersonalDestinations();
            }

            if (this.favoritesList != null && this.favoritesList.length != 0) {
                showFavoritesLocation(this.favoritesList);
            }
            else {
                // An empty array is normalised to null so onPrepareOptionsMenu leaves out the
                // clear-list entry.
                this.favoritesList = null;
                showFavouritesListEmptyScreen();
            }
            

            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
        applicationContext = getApplicationContext();
        // Sets the static returnFromAnotherWorkflow flag on NavigationWorkflow each time this
        // screen is created.
        NavigationWorkflow.returnFromAnotherWorkflow = true;
        LocationBook locationBook = LocationBook.getInstance();

        if (locationBook != null) {
            this.favoritesList = locationBook.getPersonalDestinations();
        }

        // The same normalisation as in onActivityResult: an empty list is stored as null and the
        // empty-list screen is shown.
        if (this.favoritesList == null || this.favoritesList.length == 0) {
            this.favoritesList = null;
            showFavouritesListEmptyScreen();
        }
        else {
            showFavoritesLocation(this.favoritesList);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog dialog = null;

        switch (id) {
        // The options dialog is returned without calling show here; Activity.showDialog displays
        // it once it is created.
        case DIALOG_OPTIONS:
            dialog = new AlertDialog(this, R.style.skoDialogTheme) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {

                    super.onCreate(savedInstanceState);
                }
            };

            dialog.setIcon(R.drawable.alert_dialog_icon);
            // The title is the entry's first name, so selectedLocation must already be set by
            // onItemClick before this dialog is built.
            dialog.setTitle(selectedLocation.names[0]);
            // Cancelling and the cancel button both remove the dialog, so it is not cached with a
            // stale title.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    SelectFavoritesWorkflow.this.removeDialog(DIALOG_OPTIONS);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.cancelLabel), new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									SelectFavoritesWorkflow.this.removeDialog(DIALOG_OPTIONS);

								}
							});

            // The list is built with the dialog's context so its rows take the dialog theme.
            ListView lv = new ListView(dialog.getContext());

            String[] optionsArray = getResources().getStringArray(R.array.favoritesOptions);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice, optionsArray);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
                    // Tapping an option passes its position to handleOptions, which maps it to
                    // navigate, map, rename or delete.
                    SelectFavoritesWorkflow.this.handleOptions(position);
                }
            });

            dialog.setView(lv);
            break;
        case DIALOG_CONFIRMATION_DELETE_LIST:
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
                public void onClick(DialogInterface dialog, int whichButton) {
                    LocationBook locationBook = LocationBook.getInstance();

                    // Empties the whole list in the book and saves, then shows the empty-list
                    // screen. favoritesList is set to null so the clear entry disappears from the
                    // menu.
                    locationBook.removeFavoritesDestinationList();

                    LocationBook.save();

                    showFavouritesListEmptyScreen();
                    favoritesList = null;

                }
            });
            // The empty cancel handler just closes the dialog, which stays cached for reuse.
            dialog.setButton2(getResources().getString(R.string.cancelLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
            dialog.show();
            break;
        case DIALOG_CONFIRMATION_DELETE_ITEM:
            dialog = new AlertDialog(this, R.style.skoDialogTheme) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {

                    super.onCreate(savedInstanceState);
                }
            };

            dialog.setTitle(R.string.infoSettings);
            dialog.setIcon(R.drawable.alert_dialog_icon);
            dialog.setMessage(getResources().getString(R.string.deleteItemConfirmationMessage));

            dialog.setButton(getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Confirming deletes the entry at selectedLocationIndex and refreshes the
                    // screen.
                    handleItemDeletion();

                }
            });
            dialog.setButton2(getResources().getString(R.string.cancelLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
            dialog.show();
            break;
        case DIALOG_EDIT_LOCATION:
          
            LayoutInflater edit_factory = LayoutInflater.from(this);
            final View edit_textEntryView = edit_factory.inflate(R.layout.save_location_dialog, null);
            // nameField now points at this dialog's input; handleEditCommand reads it. The field
            // is prefilled with the current first name.
            this.nameField = (EditText) edit_textEntryView.findViewById(R.id.locationName_edit);
            // The address line below is built as in the save dialog: with postal code "10115" and
            // city "Berlin" it shows the street, then "10115 Berlin".
            nameField.setText(selectedLocation.names[0]);
            ((TextView) edit_textEntryView.findViewById(R.id.location_view)).setText(selectedLocation.address.street.toString() + "\n"
                    + (selectedLocation.address.postalCode.toString() + " " + selectedLocation.address.city.toString() + "").trim());
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(nameField,
                    InputMethodManager.SHOW_IMPLICIT);

           
            dialog = new AlertDialog(this, R.style.skoDialogTheme) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {

                    super.onCreate(savedInstanceState);
                }
            };

            // The title quotes the current name, so for a name of Home it reads the edit label
            // followed by "Home" in quotes.
            dialog.setTitle(getResources().getString(R.string.editLabel) + " \"" + selectedLocation.names[0] + "\"");
            dialog.setIcon(R.drawable.alert_dialog_icon);
            dialog.setView(edit_textEntryView);
            dialog.setButton(getResources().getString(R.string.saveLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    handleEditCommand();

                }
            });
            dialog.setButton2(getResources().getString(R.string.cancelLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel removes the dialog so the next edit is rebuilt for whichever entry is
                    // selected then.
                    SelectFavoritesWorkflow.this.removeDialog(DIALOG_EDIT_LOCATION);
                }
            });
            dialog.show();
            break;

        case DIALOG_ENTER_LOCATION_NAME:
           
            dialog = new AlertDialog(this, R.style.skoDialogTheme) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {

                    super.onCreate(savedInstanceState);
                }
            };

            dialog.setTitle(R.string.saveLocation);
            dialog.setIcon(R.drawable.alert_dialog_icon);
            dialog.setMessage(getResources().getString(R.string.incorrectFieldParameter));
            dialog.setButton(getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(DIALOG_ENTER_LOCATION_NAME);
                    // The edit dialog is reopened only when a selected location exists to fill it
                    // from.
                    if (selectedLocation != null) {

                        showDialog(DIALOG_EDIT_LOCATION);
                    }

                }
            });
            dialog.show();
            break;

        case DIALOG_NAME_ALREADY_EXISTS:
       
            dialog = new AlertDialog(this, R.style.skoDialogTheme) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {

                    super.onCreate(savedInstanceState);
                }
            };

            // This reuses the locationSaved title for the duplicate-name notice, as the save
            // workflow does.
            dialog.setTitle(R.string.locationSaved);
            dialog.setIcon(R.drawable.alert_dialog_icon);
            dialog.setMessage(getResources().getString(R.string.nameAlreadyExists));
            dialog.setButton(getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SelectFavoritesWorkflow.this.removeDialog(DIALOG_NAME_ALREADY_EXISTS);
                    // OK reopens the edit dialog; handleEditCommand has already removed it, so it
                    // is rebuilt from the entry's stored name.
                    SelectFavoritesWorkflow.this.showDialog(DIALOG_EDIT_LOCATION);
                }
            });
            dialog.show();
            break;

        default:
            break;
        }

        return dialog;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // The row position indexes favoritesList directly: tapping the third row sets the index to
        // 2 and selects favoritesList[2].
        this.selectedLocationIndex = position;
        this.selectedLocation = this.favoritesList[this.selectedLocationIndex];
      
        showDialog(DIALOG_OPTIONS);

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// Logs the pressed key code next to the constant for the back key.
    	SysLogFile.getInstance().saveLogs("Key code is " + keyCode + "; event code is " + KeyEvent.KEYCODE_BACK);
    	
        boolean nevermind = false;

        // Back finishes with RESULT_OK and consumes the event. Every other key returns false
        // without being passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SelectFavoritesWorkflow.this.setResult(RESULT_OK);
            SelectFavoritesWorkflow.this.finish();

            nevermind = true;
        }

        return nevermind;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // These ids match those added in onPrepareOptionsMenu: 0 adds a favorite, 1 clears the
        // list. The method returns false for every item.
        switch (item.getItemId()) {
        // add new favorite
        case 0:
            // SAVE_ADDRESS_REQCODE reloads the list once the address screen returns.
            startActivityForResult(new Intent(this, EnterAddressWorkflow.class), ActivitiesReqCodes.SAVE_ADDRESS_REQCODE);
            break;
        // clear the whole list
        case 1:
            showDialog(DIALOG_CONFIRMATION_DELETE_LIST);
            break;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is rebuilt each time it is prepared. The clear entry appears only when
        // favoritesList is non-null; onCreate, onActivityResult and the clear-all action set it to
        // null when there are no entries.
        menu.clear();
        menu.add(0, 0, 0, getResources().getString(R.string.addNew)).setIcon(android.R.drawable.ic_menu_add);
        if (this.favoritesList != null) {
            menu.add(0, 1, 0, R.string.clearList).setIcon(android.R.drawable.ic_menu_delete);
        }

        return true;
    }

}
