/*
 * Asks the user to name a location passed in through the launching intent, then stores it as a
 * personal destination in the shared location book. onCreate reads the location from the extras
 * and opens the naming dialog. That dialog's save button runs handleSaveCommand, which validates
 * the typed name, writes it into the location, adds the location to the book and saves. After a
 * save, the activity either finishes at once with RESULT_OK or first shows a confirmation,
 * depending on which activity started it. The empty-name and name-exists notices both lead back to
 * the naming dialog when dismissed.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.LocationBook;
import com.zentatec.main.core.simulation.SysLogFile;

/**
 * Save current location to book workflow
 */
public class SaveLocationWorkflow extends ActivityWorkflow {

    /**
     * the location to be saved
     */
    private Location locationToStore;

    /**
     * location name from the dialog input
     */
    private EditText nameField;

    /**
     * save location dialog const
     */
    private static final int DIALOG_SAVE_LOCATION = 1;

    /**
     * dialog to confirm saved location
     */
    private static final int DIALOG_SAVED_LOCATION_SUCCESSFULLY = 2;

    /**
     * dialog to notice that the entered name
     * already exists in the favorites list
     */
    private static final int DIALOG_NAME_ALREADY_EXISTS = 3;

    /**
     * dialog to give information about incorrect field
     */
    private static final int DIALOG_ENTER_LOCATION_NAME = 4;

    /**
     * bundle key constant for location to be saved
     */
    public static String BUNDLE_KEY_SAVE_LOCATION = "locationToBeSaved";

    /**
     * Command handler for saving a typed name for a location
     */
    private void handleSaveCommand() {

        // Trimming means input of only spaces, such as "   ", becomes an empty string here and is
        // rejected by the check below.
        String localPoiName = nameField.getText().toString().trim();

        // An empty name opens the enter-a-name notice and stops here; that notice's OK button
        // reopens the naming dialog so the user can try again.
        if (localPoiName.length() == 0 || nameField == null) {
            showDialog(DIALOG_ENTER_LOCATION_NAME);
            return;
        }

        try {
            // The local copy hides the field of the same name; both refer to the same Location
            // object.
            @SuppressWarnings("hiding")
            Location locationToStore = this.locationToStore;
            // Replaces all existing names on the location with the single typed one. This changes
            // the object held in the field, not a copy, so the new name stays on it even if adding
            // it to the book fails.
            locationToStore.names = new String[]{localPoiName};
            LocationBook locationBook = LocationBook.getInstance();

            // If no book instance is available, nothing is added or saved, but the code still goes
            // on to the finish-or-confirm step below.
            if (locationBook != null) {
                locationBook.addPersonalDestination(locationToStore);
                // Saving runs after the add so the stored book includes the new entry.
                LocationBook.save();
            }
            
            /*
             *  if we get here from the EnterAdress screen we go back
             * to EnterAddressWorkflow with result OK
             */
            if (getCallingActivity() != null && getCallingActivity().getClassName().equals(
                    EnterAddressWorkflow.class.getName())) {
                // getCallingActivity is non-null only when this activity was started for a result,
                // so only such a caller whose class is EnterAddressWorkflow gets an immediate
                // RESULT_OK and skips the confirmation dialog.
                setResult(RESULT_OK);
                this.finish();
            }
            else {
                showDialog(DIALOG_SAVED_LOCATION_SUCCESSFULLY);
            }
        }
        catch (Exception e) {
            // Any exception from adding or saving is logged and reported to the user as a
            // duplicate name. The notice's OK button then reshows the cached naming dialog, which
            // still holds the typed text.
            SysLogFile.getInstance().saveLogs("ERROR IAE " + e.getMessage());
            e.printStackTrace();
            showDialog(DIALOG_NAME_ALREADY_EXISTS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        /*
         * get data from the extras
         */
        Bundle bundle = getIntent().getExtras();

        // The naming dialog opens only when the intent has extras; the location must be stored
        // under BUNDLE_KEY_SAVE_LOCATION as a value that can be cast to Location.
        if (bundle != null) {
            String locationInBundle = SaveLocationWorkflow.BUNDLE_KEY_SAVE_LOCATION;
            this.locationToStore = (Location) bundle.get(locationInBundle);
            showDialog(DIALOG_SAVE_LOCATION);
        }

        applicationContext = getApplicationContext();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Stays null for any id that is not handled below, and that null is what gets returned.
        AlertDialog dialog = null;

        switch (id) {
        case DIALOG_SAVE_LOCATION:
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.save_location_dialog, null);
            // Kept in a field so that handleSaveCommand can later read the text of this dialog's
            // input.
            this.nameField = (EditText) textEntryView.findViewById(R.id.locationName_edit);

            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(
                    nameField,
                    InputMethodManager.SHOW_IMPLICIT);
            String saveLocationTitle = getResources().getString(R.string.saveLocation);
            @SuppressWarnings("hiding")
            final Location locationToStore = this.locationToStore;

            // A location with a POI name gets that name prefilled for editing. Otherwise the
            // address is shown as the street on one line and "postal city" on the next. Only the
            // second line is trimmed: an empty postal code with city "Berlin" gives " Berlin",
            // which is trimmed to "Berlin".
            if (locationToStore.poiName != null) {
                nameField.setText(locationToStore.poiName);

            }
            else {
                TextView locationView = (TextView) textEntryView.findViewById(R.id.location_view);
                locationView.setText(locationToStore.address.street.toString() + "\n"
                        + (locationToStore.address.postalCode.toString() + " " + locationToStore.address.city.toString()
                        + ("")).trim());

            }

           
            dialog = new AlertDialog(this, R.style.skoDialogTheme) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {

                    super.onCreate(savedInstanceState);
                }
            };

            dialog.setTitle(saveLocationTitle);
            dialog.setIcon(android.R.drawable.ic_input_add);
            dialog.setView(textEntryView);
            // The save button hands off to handleSaveCommand, which decides whether to finish,
            // confirm, or show an error notice.
            dialog.setButton(
                    getResources().getString(R.string.saveLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    handleSaveCommand();
                }
            });
            // Cancel also finishes with RESULT_OK, so a caller cannot tell a cancelled save from a
            // completed one by the result code.
            dialog.setButton2(getResources().getString(R.string.cancelLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    SaveLocationWorkflow.this.setResult(RESULT_OK);
                    SaveLocationWorkflow.this.finish();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Removing the dialog makes Activity discard the cached instance, so a later
                    // showDialog would build it again from the current location.
                    SaveLocationWorkflow.this.removeDialog(DIALOG_SAVE_LOCATION);
                    SaveLocationWorkflow.this.setResult(RESULT_OK);
                    SaveLocationWorkflow.this.finish();
                }
            });
            dialog.show();
            break;

        // Both the OK button and cancelling this confirmation end the activity with RESULT_OK.
        case DIALOG_SAVED_LOCATION_SUCCESSFULLY:
           
            dialog = new AlertDialog(this, R.style.skoDialogTheme) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {

                    super.onCreate(savedInstanceState);
                }
            };

            dialog.setTitle(R.string.locationSaved);
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.setMessage(getResources().getString(R.string.successSavedMessage));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    SaveLocationWorkflow.this.setResult(RESULT_OK);
                    SaveLocationWorkflow.this.finish();
                }
            });
            dialog.setButton(getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SaveLocationWorkflow.this.setResult(RESULT_OK);
                    SaveLocationWorkflow.this.finish();
                }
            });
            dialog.show();
            break;

        // OK removes this notice and shows the naming dialog again; that dialog was never removed,
        // so the cached instance comes back with the rejected name still in it.
        case DIALOG_NAME_ALREADY_EXISTS:
         
            dialog = new AlertDialog(this, R.style.skoDialogTheme) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {

                    super.onCreate(savedInstanceState);
                }
            };

            // This reuses the locationSaved title string, even though the notice reports a
            // failure.
            dialog.setTitle(R.string.locationSaved);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setMessage(getResources().getString(R.string.nameAlreadyExists));
            dialog.setButton(getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SaveLocationWorkflow.this.removeDialog(DIALOG_NAME_ALREADY_EXISTS);
                    SaveLocationWorkflow.this.showDialog(DIALOG_SAVE_LOCATION);
                }
            });
            dialog.show();
            break;

        // Works like the duplicate-name notice: OK removes this notice and returns to the cached
        // naming dialog.
        case DIALOG_ENTER_LOCATION_NAME:
       
            dialog = new AlertDialog(this, R.style.skoDialogTheme) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {

                    super.onCreate(savedInstanceState);
                }
            };

            dialog.setTitle(R.string.saveLocation);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setMessage(getResources().getString(R.string.incorrectFieldParameter));
            dialog.setButton(getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SaveLocationWorkflow.this.removeDialog(DIALOG_ENTER_LOCATION_NAME);
                    SaveLocationWorkflow.this.showDialog(DIALOG_SAVE_LOCATION);
                }
            });
            dialog.show();
            break;

        default:
            break;
        }

        return dialog;
    }

}
