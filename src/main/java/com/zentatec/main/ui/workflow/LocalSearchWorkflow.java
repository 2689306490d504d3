/*
 * Runs a multi-screen local search. An entry form collects a what/where query and a search radius,
 * a request goes to the server singleton, and the binary reply is parsed into POIs for a results
 * list, with a details screen and gallery and comments screens reachable from there. Each server
 * call is issued under serverRequestsLock and its handle is kept in a field, so
 * serverRequestFinished can route a reply by identity to one handler, which clears that handle and
 * redraws on the UI thread. The views array and the current view id drive back navigation, options
 * menus and redraws on resume or rotation. Most requests share DIALOG_LOCATION_REQUEST as their
 * progress dialog.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.main.R;
import com.zentatec.main.core.Address;
import com.zentatec.main.core.Comment;
import com.zentatec.main.core.ComunityUser;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.LocalSearchPOI;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.positioning.AGPSPositioner;
import com.zentatec.main.core.positioning.PositionListener;
import com.zentatec.main.core.positioning.Positioner;
import com.zentatec.main.core.server.ChromiumServer;
import com.zentatec.main.core.server.HTTPRequest;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.server.ServerRequestListener;
import com.zentatec.main.core.server.ServerResponse;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.Device;
import com.zentatec.main.ui.adapter.LocalSearchCommentAdapter;
import com.zentatec.main.ui.adapter.LocalSearchResultAdapter;
import com.zentatec.main.util.LDAPDate;
import com.zentatec.main.util.StreamReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * This activity implements the local search UI
 * 
 */
public class LocalSearchWorkflow extends ActivityWorkflow implements AdapterView.OnItemClickListener, ActivityHandler,
        ServerRequestListener, PositionListener, DialogInterface.OnClickListener {
    private static final String TAG = "LocalSearchWorkflow";
    // this handler can be used to send messages to the UI thread from background threads
    final Handler mHandler = new Handler();
    /**
     * Handle of the outstanding POI-list request. serverRequestFinished compares each reply's
     * request against this field and its three siblings by reference, and the matching handler
     * sets its own field back to null.
     */
    private ServerRequest requestLSPoiListRequest;
    private ServerRequest requestLSGalleryRequest;
    private ServerRequest requestLSCommentsRequest;
    private ServerRequest requestDownloadResourceRequest;
    /**
     * Screens kept for back navigation: index 0 the entry form, 1 the results list, 2 the POI
     * details, and 3 whichever of the gallery or comments screens was shown last.
     */
    private View[] views = new View[4];

    private static final int DIALOG_LOCATION_REQUEST = 1;
    private static final int DIALOG_SORT = 2;
    private static final int DIALOG_POI_DESCRIPTION = 3;
    private static final int NO_DIALOG = -1;
    /**
     * Dialog to reopen when the progress dialog is cancelled. The sort list sets it to DIALOG_SORT
     * before sending its request, so cancelling that request brings the sort choices back; cancel
     * and dismiss both reset it to NO_DIALOG.
     */
    private int dialogToReturn = NO_DIALOG;
    /**
     * Context used to build dialogs, buttons and toasts; every assignment sets it to this
     * activity.
     */
    private ActivityWorkflow workflow;
    /**
     * Keyword strings parsed from the latest results reply; showLocalSearchResultsScreen turns
     * each one into a refinement button above the list.
     */
    private String[] keywords;
    /**
     * Result limit sent with every POI-list request, whether it comes from the form, a sort choice
     * or a keyword button.
     */
    private static final int MAX_RESULTS = 20;
    /**
     * Characters of description shown on the details screen; longer text is cut here, followed by
     * "...", and the full text moves to DIALOG_POI_DESCRIPTION.
     */
    private static final int POI_DESCRIPTION_MAX_LENGTH = 180;
    // widgets for search form
    private EditText whereText;
    private EditText whatText;
    private Button walkButton;
    private Button bikeButton;
    private Button carButton;
    private Drawable distanceWalkIcon;
    private Drawable distanceWalkOnIcon;
    private Drawable distanceBikeIcon;
    private Drawable distanceBikeOnIcon;
    private Drawable distanceCarIcon;
    private Drawable distanceCarOnIcon;
    /**
     * POI shown on the details screen. The description dialog, gallery, comments and details menu
     * actions all read it, so they rely on showLocalSearchDetails having set it first.
     */
    private LocalSearchPOI poiDetails;
    /**
     * Non-advertisement POIs from the last parsed results reply, in list order, so a row position
     * indexes straight into it; null after a parse error.
     */
    public LocalSearchPOI[] serverLocations;
    /**
     * Guards the four request handles, which are written when requests are sent and read and
     * cleared in serverRequestFinished and its handlers. It is created in onCreate, so no request
     * can be sent before that.
     */
    private Object serverRequestsLock;
    /**
     * Search radius in metres sent with each POI-list request: 1000, 2500 or 10000 from the
     * distance buttons. It starts at the car value, matching the car button that setInitialValues
     * shows as selected.
     */
    private int distance = 10000; // default = car
    /**
     * Sort order of the current results. Keyword buttons reuse it, each new form search resets it
     * to relevance, and handleSortOptions updates it.
     */
    private String sortingMethod;
    /**
     * Community users read from the latest comments reply; the comment adapter receives them
     * together with the comments.
     */
    private ComunityUser[] users;
    /**
     * Comments of the latest reply, kept so setCurrentContentView can redraw the comments screen
     * after resume or rotation.
     */
    private Comment[] comments;
    /**
     * Position used by a current-position search. It is null when a typed place name was searched,
     * and handleSortOptions uses that to choose between coordinates and the where text.
     */
    private Position lastRawPosition;
    /**
     * Tag of the category button that started the search, or null for a free-text search. It is
     * passed unchanged to later sort and keyword requests.
     */
    private String clickedCategory;
    /**
     * Total image count from the latest gallery reply; showGalleryScreen uses it for the counter
     * and to hide the next button on the last image.
     */
    private int totalImages;
    /**
     * One-based index of the gallery image. The previous and next buttons move it, and back from
     * the gallery resets it to 1.
     */
    private int currentImageNumber = 1;
    /**
     * Bitmap of the latest gallery image; set to null when a gallery reply has an empty body.
     */
    Bitmap currentBmImg;
    /**
     * Semicolon-terminated refinement keywords, e.g. "pizza;" after one tap and "pizza;vegan;"
     * after a second. Back from the results screen sets it to null, so a new search starts without
     * refinements.
     */
    private StringBuffer keywordsToSent;

    /**
     * Continues a current-position search once WaitForValidGPSWorkflow returns, and brings the
     * entry form back after the settings screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ActivitiesReqCodes.WAIT_VALID_GPS_REQCODE:
                if (resultCode == RESULT_OK) {
                    // Obtain raw position
                    lastRawPosition = NavigationModel.getInstance().getRawPosition();
                    // Only a position that carries gpsinfo starts a request; otherwise the result
                    // is ignored and no progress dialog appears.
                    if (lastRawPosition != null && lastRawPosition.gpsinfo != null) {

                        // The progress dialog is shown before the request goes out, so the reply
                        // handler's dismissDialog finds it open.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(DIALOG_LOCATION_REQUEST);
                            }
                        });
                        SysLogFile.getInstance().saveLogs(
                                "New position for Local Search " + lastRawPosition.gpsinfo.longitude + ";"
                                        + lastRawPosition.gpsinfo.latitude);

                        synchronized (serverRequestsLock) {
                            // Coordinates go in the where slot as "longitude;latitude", e.g. 13.4
                            // and 52.5 become "13.4;52.5", always with relevance order and no
                            // keywords.
                            requestLSPoiListRequest = ChromiumServer.getInstance().requestLocalSearchPoiList(
                                    whatText.getText().toString(),
                                    lastRawPosition.gpsinfo.longitude + ";" + lastRawPosition.gpsinfo.latitude,
                                    distance, MAX_RESULTS, "relevance", clickedCategory, "", this);
                        }
                    }
                } else {
                    SysLogFile.getInstance().saveLogs("Wait for valid Position unsuccessful");
                }
                break;
            // SETTINGS_REQCODE is the settings screen started from the entry form menu, so return
            // to that form.
            case ActivitiesReqCodes.SETTINGS_REQCODE:
                // Reattaches the entry form view kept in views[0] instead of inflating a new one,
                // so the typed text and selected radius remain.
                setCurrentView(views[0]);
                setContentView(views[0]);
                break;
        }
    }

    /**
     * Implement the views logic
     */
    @Override
    public void setCurrentContentView() {
        // Redraws the screen whose root id is current. onResume and onConfigurationChanged call
        // it, so each screen is rebuilt from the fields rather than from saved view state.
        switch (getCurrentView().getId()) {
            case R.id.localsearchcomments:
                showLocalSearchComments(comments);
                break;
            case R.id.localsearchgallery:
                showGalleryScreen();
                break;
            case R.id.localsearchPoiDetails:
                setContentView(R.layout.localsearchpoidetails);
                // A position of -1 redisplays the POI already held in poiDetails instead of
                // indexing serverLocations.
                showLocalSearchDetails(-1);
                break;
            case R.id.localsearchresults:
                showLocalSearchResultsScreen();
                break;

            case R.id.lsEntryForm:
                // Inflates a new form while carrying over the typed text and the radius selection;
                // execution then reaches the default branch's break.
                initLocalSearchForm();
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static flag on NavigationWorkflow, set each time this screen is created.
        NavigationWorkflow.returnFromAnotherWorkflow = true;
        setContentView(R.layout.search);
        // The entry form root becomes views[0] and the current view, which menus, back handling
        // and redraws all switch on.
        views[0] = findViewById(R.id.lsEntryForm);
        setCurrentView(views[0]);
        workflow = this;
        // Must exist before any request method runs, since every request is sent inside
        // synchronized (serverRequestsLock).
        serverRequestsLock = new Object();
        walkButton = (Button) findViewById(R.id.walkButton);
        bikeButton = (Button) findViewById(R.id.bikeButton);
        carButton = (Button) findViewById(R.id.carButton);
        // Each mode has a plain icon and an "On" icon; the On icon marks the radius that is
        // currently selected.
        distanceWalkIcon = getResources().getDrawable(R.drawable.distance_icon_walk);
        distanceWalkOnIcon = getResources().getDrawable(R.drawable.distance_icon_walk_on);
        distanceBikeIcon = getResources().getDrawable(R.drawable.distance_icon_bike);
        distanceBikeOnIcon = getResources().getDrawable(R.drawable.distance_icon_bike_on);
        distanceCarIcon = getResources().getDrawable(R.drawable.distance_icon_car);
        distanceCarOnIcon = getResources().getDrawable(R.drawable.distance_icon_car_on);

        whereText = (EditText) findViewById(R.id.whereText);
        whatText = (EditText) findViewById(R.id.whatText);
        whatText.requestFocus();

        // Must follow the button and icon lookups above, because it writes icons and enabled
        // states to those buttons.
        setInitialValues();

        addNetworkPositioner();
    }

    /**
     * Add network to providers' list if the positioner uses AGPS
     */
    private void addNetworkPositioner() {
        // The network provider is added only when a positioner is active and it is an
        // AGPSPositioner; in every other case nothing changes.
        if (Positioner.isActive()) {
            if (Positioner.getPositioner() instanceof AGPSPositioner) {
                final AGPSPositioner agpsPos = (AGPSPositioner) Positioner.getPositioner();
                agpsPos.addProviderToList("network");
            }
        }
    }

    /**
     * Set walk, bike and car button icons and enable state
     */
    private void setInitialValues() {
        // The selected radius is shown by its On icon and a disabled button, so car starts
        // disabled and highlighted, matching distance = 10000.
        setDistanceButtonsIcons(distanceWalkIcon, distanceBikeIcon, distanceCarOnIcon);
        setEnabledButton(true, true, false);
        walkButton.setText(R.string.walkButtonLabel);
        bikeButton.setText(R.string.bikeButtonLabel);
        carButton.setText(R.string.carButtonLabel);
    }

    public void initLocalSearchForm() {

        // Current values are read before setContentView, because inflating the layout replaces
        // these widgets with new ones that start empty.
        String what = whatText.getText().toString();
        String where = whereText.getText().toString();
        boolean[] buttonEnabled = getEnabledButton();

        // Load the search layout
        setContentView(R.layout.search);
        // views[0] now points to the new form, so back handling and the settings return reattach
        // this instance.
        views[0] = findViewById(R.id.lsEntryForm);
        setCurrentView(views[0]);
        views[0].clearFocus();

        // initialize the search field
        whatText = (EditText) findViewById(R.id.whatText);
        whatText.setText(what);

        // initialize the where field
        whereText = (EditText) findViewById(R.id.whereText);
        whereText.setText(where);
        // initialize the three buttons
        walkButton = (Button) findViewById(R.id.walkButton);
        bikeButton = (Button) findViewById(R.id.bikeButton);
        carButton = (Button) findViewById(R.id.carButton);
        walkButton.setText(R.string.walkButtonLabel);
        bikeButton.setText(R.string.bikeButtonLabel);
        carButton.setText(R.string.carButtonLabel);
        // A disabled button marks the chosen radius and so gets its On icon; e.g. states {true,
        // false, true} give walk plain, bike On and car plain.
        setEnabledButton(buttonEnabled[0], buttonEnabled[1], buttonEnabled[2]);
        setDistanceButtonsIcons(buttonEnabled[0] ? distanceWalkIcon : distanceWalkOnIcon, buttonEnabled[1]
                ? distanceBikeIcon : distanceBikeOnIcon, buttonEnabled[2] ? distanceCarIcon : distanceCarOnIcon);

    }

    /**
     * Get currently enabled button
     * 
     * @return an array indicating the enabled buttons
     */
    private boolean[] getEnabledButton() {

        // Order is walk, bike, car, the same order setEnabledButton and initLocalSearchForm
        // expect.
        return new boolean[] { walkButton.isEnabled(), bikeButton.isEnabled(), carButton.isEnabled() };
    }

    /**
     * Set the enabled state of the buttons on the entry form
     * 
     * @param walk
     * @param bike
     * @param car
     */
    private void setEnabledButton(boolean walk, boolean bike, boolean car) {
        walkButton.setEnabled(walk);
        bikeButton.setEnabled(bike);
        carButton.setEnabled(car);
    }

    /**
     * Set distance button icons
     * 
     * @param walkIcon
     * @param bikeIcon
     * @param carIcon
     */
    private void setDistanceButtonsIcons(Drawable walkIcon, Drawable bikeIcon, Drawable carIcon) {
        // Icons go in the top slot, above each button's label.
        walkButton.setCompoundDrawablesWithIntrinsicBounds(null, walkIcon, null, null);
        bikeButton.setCompoundDrawablesWithIntrinsicBounds(null, bikeIcon, null, null);
        carButton.setCompoundDrawablesWithIntrinsicBounds(null, carIcon, null, null);
    }

    /**
     * Dialogs built by onCreateDialog are reused on later showDialog calls, so the description
     * dialog gets the current POI's title and text here; otherwise it would keep the first POI
     * shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_POI_DESCRIPTION: {
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setTitle(poiDetails.poiName);
                alertDialog.setMessage(poiDetails.info1 + " " + poiDetails.info2);
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LOCATION_REQUEST:
                // One indeterminate, cancellable progress dialog serves the POI-list, gallery and
                // comments requests.
                ProgressDialog progressDialog = new ProgressDialog(workflow);
                progressDialog.setTitle(getResources().getString(R.string.dataTransferMessage));
                progressDialog.setMessage(getResources().getString(R.string.requestingLocations));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                // Cancelling aborts pending server requests and, if the request came from the sort
                // list, reopens the sort dialog so another order can be picked.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(DIALOG_LOCATION_REQUEST);
                        ChromiumServer.getInstance().cancelRequests();
                        if (dialogToReturn != NO_DIALOG) {
                            showDialog(dialogToReturn);
                        }
                        dialogToReturn = NO_DIALOG;
                    }
                });
                // Any dismissal, including one by a reply handler, clears dialogToReturn, so a
                // later cancel of an unrelated request does not reopen the sort dialog.
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogToReturn = NO_DIALOG;

                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_SORT:
                // Subclassed anonymously because AlertDialog's constructor that takes a theme is
                // protected.
                AlertDialog alertDialog = new AlertDialog(this, R.style.skoDialogTheme) {
                    @Override
                    protected void onCreate(Bundle savedInstance) {
                        super.onCreate(savedInstance);
                    }

                };
                alertDialog.setIcon(R.drawable.alert_dialog_icon);
                alertDialog.setTitle(R.string.sortByDialogTitle);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancelLabel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                final ListView optionsList = new ListView(alertDialog.getContext());
                // The list positions 0 to 3 of this array are the cases that handleSortOptions
                // maps to sort keywords.
                optionsList.setAdapter(new ArrayAdapter(this, R.layout.simple_list_item_single_choice, getResources()
                        .getStringArray(R.array.sortBy_dialog)));
                optionsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Set before the request starts, so cancelling its progress dialog returns
                        // to this sort dialog.
                        dialogToReturn = DIALOG_SORT;
                        optionsList.setItemChecked(position, true);
                        handleSortOptions(position);
                    }
                });
                alertDialog.setView(optionsList);
                optionsList.requestFocus();
                // Relevance is preselected. The dialog is built once and reused until back from
                // the results screen removes it.
                optionsList.setItemChecked(0, true);
                dialog = alertDialog;
                break;
            case DIALOG_POI_DESCRIPTION:
                alertDialog = new AlertDialog(this, R.style.skoDialogTheme) {
                    @Override
                    protected void onCreate(Bundle savedInstance) {
                        super.onCreate(savedInstance);
                    }

                };
                // Initial text only; onPrepareDialog replaces it with the current POI each time
                // the dialog is shown.
                alertDialog.setTitle(poiDetails.poiName);
                alertDialog.setMessage(poiDetails.info1 + " " + poiDetails.info2);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancelLabel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                dialog = alertDialog;
        }

        return dialog;
    }

    /**
     * Search for POIs
     * 
     * @param view
     */
    public void searchForResults(View view) {
        workflow = this;
        // Reset so a typed search does not inherit the category of an earlier button search.
        clickedCategory = null;
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Each new search starts in relevance order, whatever order the previous results used.
        sortingMethod = "relevance";
        // Category buttons carry a tag and the plain search button does not, so the tag alone
        // tells the two apart.
        if (view.getTag() != null) {// If the button clicked was a category button
            clickedCategory = view.getTag().toString();
        }
        // Looked up again because the form may have been inflated anew since these fields were
        // last assigned.
        whereText = (EditText) findViewById(R.id.whereText);
        whatText = (EditText) findViewById(R.id.whatText);

        // A search needs typed text or a category; with neither, only a toast appears and nothing
        // is sent.
        if (((whatText.getText().toString().length()) == 0) && clickedCategory == null) {// nothing
                                                                                        // entered
                                                                                        // in the
                                                                                        // 'what'
                                                                                        // field
            Toast.makeText(this, getResources().getString(R.string.whatEntryNotValid), Toast.LENGTH_LONG).show();
        } else {

            // Any where text that is not blank and differs from the current-position label is sent
            // as a place name; blank text or that label takes the position path below.
            if (!whereText.getText().toString().equals(getResources().getString(R.string.currentPositionLabel))
                    && whereText.getText().toString().trim().length() != 0) {// location entered by
                                                                             // user
                showDialog(DIALOG_LOCATION_REQUEST);
                // Clearing the stored position makes later sort and keyword requests send the
                // typed where text instead of coordinates.
                lastRawPosition = null;
                synchronized (serverRequestsLock) {
                    // first make a RLSLR request
                    requestLSPoiListRequest = ChromiumServer.getInstance().requestLocalSearchPoiList(
                            whatText.getText().toString(), whereText.getText().toString(), distance, MAX_RESULTS,
                            sortingMethod, clickedCategory, "", this);
                }
            } else {// current position selected
                // WAIT_VALID_GPS_REQCODE is handled in onActivityResult, which sends the search once
                // a valid fix exists.
                Intent gpsIntent = new Intent(this, WaitForValidGPSWorkflow.class);
                startActivityForResult(gpsIntent, ActivitiesReqCodes.WAIT_VALID_GPS_REQCODE);
                // add this activity as a position listener
                Positioner.addPositionListener(this);
            }

        }
    }

    /**
     * Switch to the navigation workflow
     * 
     * @param v
     */
    public void switchWorkflow(View v) {
        // Finishing before starting navigation means this activity is not kept beneath it in the
        // back stack.
        switch (v.getId()) {
            case R.id.navigate:
                finish();
                startActivity(new Intent(this, NavigationWorkflow.class));
                break;
        }
    }

    /**
     * Change the enable state and icons for distance buttons
     * 
     * @param v
     */
    public void handleDistanceButtonsCmd(View v) {
        // Each button sets the radius, shows its own On icon and disables only itself, so the
        // current choice cannot be clicked again.
        switch (v.getId()) {
            case R.id.walkButton:
                // 1 km walking
                distance = 1000;
                activateDistanceWalkButton();
                break;
            case R.id.bikeButton:
                // 2.5 km biking
                distance = 2500;
                activateDistanceBikeButton();
                break;
            case R.id.carButton:
                // 10 km driving
                distance = 10000;
                activateDistanceCarButton();
                break;
        }
    }

    private void activateDistanceWalkButton() {
        setDistanceButtonsIcons(distanceWalkOnIcon, distanceBikeIcon, distanceCarIcon);
        setEnabledButton(false, true, true);
    }

    private void activateDistanceBikeButton() {
        setDistanceButtonsIcons(distanceWalkIcon, distanceBikeOnIcon, distanceCarIcon);
        setEnabledButton(true, false, true);
    }

    private void activateDistanceCarButton() {
        setDistanceButtonsIcons(distanceWalkIcon, distanceBikeIcon, distanceCarOnIcon);
        setEnabledButton(true, true, false);
    }

    // called when the user chooses the sorting category from the sort dialog
    private void handleSortOptions(int sortingOption) {
        // Maps a list position to the server's sort keyword; any position outside 0 to 3 throws.
        String requestSortingOption = null;
        switch (sortingOption) {
            case 0: // relevance
                requestSortingOption = "relevance";
                break;

            case 1: // distance
                requestSortingOption = "distance";
                break;

            case 2: // name
                requestSortingOption = "name";
                break;
            case 3: // rating
                requestSortingOption = "rating";
                break;
            default:
                throw new RuntimeException("unexpected sorting method : " + sortingOption);
        }
        // The sort dialog closes before the progress dialog opens; dialogToReturn was already set,
        // so cancelling brings the sort dialog back.
        dismissDialog(DIALOG_SORT);
        showDialog(DIALOG_LOCATION_REQUEST);
        synchronized (serverRequestsLock) {
            // Repeats the last search's location form, coordinates when a position was used and
            // otherwise the where text; the category is kept but keyword refinements are sent as
            // empty.
            if (lastRawPosition != null) {
                requestLSPoiListRequest = ChromiumServer.getInstance().requestLocalSearchPoiList(
                        whatText.getText().toString(),
                        lastRawPosition.gpsinfo.longitude + ";" + lastRawPosition.gpsinfo.latitude, distance,
                        MAX_RESULTS, requestSortingOption, clickedCategory, "", this);
            } else {
                requestLSPoiListRequest = ChromiumServer.getInstance().requestLocalSearchPoiList(
                        whatText.getText().toString(), whereText.getText().toString(), distance, MAX_RESULTS,
                        requestSortingOption, clickedCategory, "", this);
            }
        }
        // Stored after the request is sent, so keyword buttons use the new order.
        sortingMethod = requestSortingOption;
    }

    /**
     * Show the POI details when an item from the results list is clicked
     * 
     * @param position
     */
    public void showLocalSearchDetails(int position) {
        // A negative position keeps the POI in poiDetails, as on a redraw; otherwise the tapped
        // row indexes serverLocations, the same array the list adapter shows.
        if (position >= 0) {
            poiDetails = serverLocations[position];
        }
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
        }
        // The details root becomes views[2], the screen that back from comments or the gallery
        // returns to.
        views[2] = findViewById(R.id.localsearchPoiDetails);
        setCurrentView(views[2]);

        ((TextView) findViewById(R.id.poiName)).setText(poiDetails.poiName);

        float rating = poiDetails.ratingAverage / 100f;// server sends it in hundreds like 354

        ImageView ImageRater = (ImageView) findViewById(R.id.ratingImage);
        // Uses the same rating helper as the result rows, so ratings look alike in the list and
        // the details screen.
        LocalSearchResultAdapter.setRatingImage(getCurrentView(), rating, ImageRater);

        TextView poiDescription = (TextView) findViewById(R.id.poiDescription);

        // When info1 and info2 are both blank a placeholder is shown; otherwise they are joined
        // with a space and trimmed.
        if (poiDetails.info1.trim().length() == 0 && poiDetails.info2.trim().length() == 0) {
            poiDescription.setText(R.string.descriptionNotAvailable);
        } else {
            StringBuffer description = new StringBuffer((poiDetails.info1 + " " + poiDetails.info2).trim());
            // Text longer than 180 characters shows its first 180 plus "..." and opens the full
            // text in a dialog when tapped; e.g. a 250-character description shows 183 characters.
            if (description.length() > POI_DESCRIPTION_MAX_LENGTH) {
                poiDescription.setText(new StringBuffer(description.substring(0, POI_DESCRIPTION_MAX_LENGTH))
                        .append("...").toString());
                poiDescription.setClickable(true);
                poiDescription.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LocalSearchWorkflow.this.showDialog(DIALOG_POI_DESCRIPTION);

                    }
                });

            } else {
                poiDescription.setText(description.toString());
            }
        }

        ImageView imageView = (ImageView) findViewById(R.id.poiImage);

        // Without a large image path a placeholder image and a "not available" label appear;
        // otherwise the image is fetched in the background, drawn by handleDRRequestFinished, and
        // the gallery button is shown.
        if (poiDetails.largeImagePath == null || poiDetails.largeImagePath.trim().length() == 0) {
            imageView.setImageResource(R.drawable.img_no_poi_img_100x75);
            ((TextView) findViewById(R.id.galleryNotAvailable)).setVisibility(View.VISIBLE);
        } else {
            // download resource request
            synchronized (serverRequestsLock) {
                requestDownloadResourceRequest = ChromiumServer.getInstance().requestDownloadResourceRequest(
                        poiDetails.largeImagePath, this);
                Button toGallery = (Button) findViewById(R.id.galleryButton);
                toGallery.setVisibility(View.VISIBLE);
            }
        }

        // The comments button appears only when the POI reports at least one comment, so
        // handleComments never starts for a POI that reports none.
        if (poiDetails.numberOfComments == 0) {

            ((TextView) findViewById(R.id.commentsNotAvailable)).setVisibility(View.VISIBLE);
        } else {

            ((Button) findViewById(R.id.commentsButton)).setVisibility(View.VISIBLE);
        }

        TextView phone = (TextView) findViewById(R.id.phoneTV);
        // Blank contact fields show a placeholder in black; filled ones keep the colour set by the
        // freshly inflated layout.
        if (poiDetails.phoneNumber.trim().length() != 0) {
            phone.setText(poiDetails.phoneNumber);
        } else {
            phone.setText(getResources().getString(R.string.notavailable));
            phone.setTextColor(getResources().getColor(R.color.black));
        }
        TextView email = (TextView) findViewById(R.id.emailTV);
        if (poiDetails.email.trim().length() != 0) {
            email.setText(poiDetails.email);
        } else {
            email.setText(getResources().getString(R.string.notavailable));
            email.setTextColor(getResources().getColor(R.color.black));
        }
        TextView web = (TextView) findViewById(R.id.webTV);
        if (poiDetails.url.trim().length() != 0) {
            web.setText(poiDetails.url);
        } else {
            web.setText(getResources().getString(R.string.notavailable));
            web.setTextColor(getResources().getColor(R.color.black));
        }

        ((TextView) findViewById(R.id.streetTV)).setText(poiDetails.address.street);
        ((TextView) findViewById(R.id.zipTV)).setText(poiDetails.address.postalCode + " " + poiDetails.address.city);
        ((TextView) findViewById(R.id.countryTV)).setText(poiDetails.address.country);

    }

    /**
     * Call the handle back method depending on the current view
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the back key is consumed; every other key returns false without reaching the
        // superclass.
        SysLogFile.getInstance().saveLogs("Key code is " + keyCode + "; event code is " + KeyEvent.KEYCODE_BACK);

        boolean handled = false;
        switch (keyCode) {
        // Handle key code
            case KeyEvent.KEYCODE_BACK:
                handleBackCommand();
                handled = true;
                break;
        }
        return handled;
    }

    /*
     * (non-Javadoc)
     * @see com.zentatec.main.ui.workflow.ActivityHandler#handleBackCommand()
     * Handle the back logic
     */
    @Override
    public void handleBackCommand() {
        // Steps one level back: comments or gallery to details, details to results, results to the
        // form, and the form to an exit confirmation.
        SysLogFile.getInstance().saveLogs(
                "Current view is  " + getCurrentView().getId() + "  2131427396");
        switch (getCurrentView().getId()) {
            case R.id.localsearchcomments:

                // Reattaches the details view kept in views[2] without refetching or rebuilding
                // it.
                setCurrentView(views[2]);
                setContentView(views[2]);
                break;
            case R.id.localsearchgallery:

                // Leaving the gallery resets it to the first image and cancels pending server
                // requests.
                currentImageNumber = 1;

                setCurrentView(views[2]);
                setContentView(views[2]);
                ChromiumServer.getInstance().cancelRequests();

                break;

            case R.id.localsearchPoiDetails:
                // Reattaches the results view that showLocalSearchResultsScreen stored in
                // views[1].
                setContentView(views[1]);
                setCurrentView(views[1]);
                ChromiumServer.getInstance().cancelRequests();
                break;

            case R.id.localsearchresults:
                // Leaving the results drops keyword refinements and removes the sort dialog, so
                // the next results get a new one preselected on relevance.
                keywordsToSent = null;

                removeDialog(DIALOG_SORT);
                initLocalSearchForm();
                break;

            case R.id.lsEntryForm:
                // Both buttons use this activity as their listener; its onClick acts only on the
                // positive exit button.
                AlertDialog exitdialog = new AlertDialog(this, R.style.skoDialogTheme) {
                    @Override
                    protected void onCreate(Bundle savedInstance) {
                        super.onCreate(savedInstance);
                    }

                };
                exitdialog.setTitle(R.string.exit_label);
                exitdialog.setIcon(R.drawable.alert_dialog_icon);
                exitdialog.setMessage(getResources().getString(R.string.messageQuitConfirm));
                exitdialog.setButton(getResources().getString(R.string.exit_label), this);
                exitdialog.setButton2(getResources().getString(R.string.cancelLabel), this);
                exitdialog.show();
                break;
        }
    }

    /**
     * A fresh details layout is inflated before filling, because showLocalSearchDetails looks its
     * widgets up by id and sets visibility only on the ones it needs.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SysLogFile.getInstance().saveLogs("item click: arg2 " + position);

        setContentView(R.layout.localsearchpoidetails);
        showLocalSearchDetails(position);
    }

    /**
     * the server responded to a previously sent request, handle that response
     * 
     * @param response
     */
    @Override
    public void serverRequestFinished(ServerResponse response) {
        Log.d(TAG, "Server request finished ");
        // response to which request ?
        ServerRequest request = response.getServerRequest();
        ServerRequest rlsliRequest = null;
        ServerRequest lrgirRequest = null;
        ServerRequest lscirRequest = null;
        ServerRequest drRequest = null;
        // The handles are copied under the lock and compared outside it, so no handler runs while
        // holding the lock.
        synchronized (serverRequestsLock) {
            rlsliRequest = requestLSPoiListRequest;
            lrgirRequest = this.requestLSGalleryRequest;
            lscirRequest = this.requestLSCommentsRequest;
            drRequest = this.requestDownloadResourceRequest;
        }
        // Identity comparison routes each reply to exactly one handler.
        if (request == rlsliRequest) {
            // handle response to our request #1
            handleRLSLRFinished(response);
        } else if (request == lrgirRequest) {
            handleLRGFinished(response);
        } else if (request == lscirRequest) {
            handleLSCRequestFinished(response);
        } else if (request == drRequest) {
            handleDRRequestFinished(response);
        } else {
            // A reply whose request matches no stored handle, such as one whose handle a newer
            // request of the same kind has replaced, is only logged.
            SysLogFile.getInstance().saveLogs("unexpected server request: " + request);
        }
    }

    /**
     * Handle the rls/ll request response
     * 
     * @param response
     */
    private void handleRLSLRFinished(ServerResponse response) {

        // The handle is cleared first, so any later reply for the same request is no longer routed
        // here.
        synchronized (serverRequestsLock) {
            requestLSPoiListRequest = null;
        }
        // Any HTTP error closes the progress dialog and returns to the form with the no-results
        // toast.
        if (response.getHttpError() == HTTPRequest.HTTP_ERROR_NONE) {
            int responseCode = response.getResultCode();
            switch (responseCode) {
                // RESULT_CODE_OK and RESULT_CODE_TOO_MANY_RESULTS share the success path. The results
                // screen dismisses the progress dialog itself once it is built.
                case ChromiumServer.RESULT_CODE_OK:

                case ChromiumServer.RESULT_CODE_TOO_MANY_RESULTS:
                    // readResultsList replaces keywords and serverLocations from this body.
                    byte[] content = response.getRawData();
                    // A missing or unreadable body is shown to the user the same way as an empty
                    // result.
                    if (content != null) {// content is a byte array

                        readResultsList(content);
                    }
                    // serverLocations is null after a parse error, so a broken body takes the same
                    // route as an absent one.
                    if (content != null && serverLocations != null) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // show the results screen
                                showLocalSearchResultsScreen();
                            }
                        });
                    } else {// content is null or unreadable

                        // Closed here because the entry form does not close it, unlike the results
                        // screen.
                        dismissDialog(DIALOG_LOCATION_REQUEST);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // show the entry form screen
                                showLocalSearchEntryForm();
                            }
                        });
                    }

                    break;

                // RESULT_CODE_NO_RESULT and RESULT_CODE_WHERE_STRING_NOT_RESOLVED fall through to the
                // same handling: return to the entry form with a no-results message.
                case ChromiumServer.RESULT_CODE_NO_RESULT:

                case ChromiumServer.RESULT_CODE_WHERE_STRING_NOT_RESOLVED:
                    // error
                    dismissDialog(DIALOG_LOCATION_REQUEST);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // show the entry form screen
                            showLocalSearchEntryForm();
                        }
                    });

                    break;

                // An ambiguous place name only closes the progress dialog; the current screen
                // stays and no message is shown.
                case ChromiumServer.RESULT_CODE_WHERE_STRING_AMBIGUOUS:
                    dismissDialog(DIALOG_LOCATION_REQUEST);
                    break;
                default:
                    SysLogFile.getInstance().saveLogs(
                            "unexpected result code: " + responseCode + " | result text: \"" + response.getResultText()
                                    + "\"");
                    dismissDialog(DIALOG_LOCATION_REQUEST);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // show the entry form screen
                            showLocalSearchEntryForm();
                        }
                    });
                    break;
            }
        } else {
            dismissDialog(DIALOG_LOCATION_REQUEST);
            runOnUiThread(new Runnable() {
                public void run() {
                    // show the entry form screen
                    showLocalSearchEntryForm();
                }
            });
        }
    }

    /**
     * Handle lrg/poiid/page response
     * 
     * @param response
     */
    private void handleLRGFinished(ServerResponse response) {
        // Unlike the list handler, this one closes the progress dialog once at the end, whatever
        // the outcome.
        synchronized (serverRequestsLock) {
            requestLSGalleryRequest = null;
        }
        if (response.getHttpError() == HTTPRequest.HTTP_ERROR_NONE) {
            int responseCode = response.getResultCode();
            switch (responseCode) {
                case ChromiumServer.RESULT_CODE_OK:

                    byte[] content = response.getRawData();
                    // readImageData updates totalImages and currentBmImg before the gallery is
                    // redrawn with them.
                    if (content != null && content.length != 0) {
                        // read the image from the response
                        readImageData(content);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // show the gallery screen
                                showGalleryScreen();

                            }
                        });
                    } else {// content is null
                        SysLogFile.getInstance().saveLogs("Current image null");
                        // A null bitmap leaves the image view empty at the next gallery redraw.
                        currentBmImg = null;

                    }

                    break;

                case ChromiumServer.RESULT_CODE_NO_RESULT:
                    // error

                    break;

                default:
                    SysLogFile.getInstance().saveLogs(
                            "unexpected result code: " + responseCode + " | result text: \"" + response.getResultText()
                                    + "\"");
                    break;
            }
        }

        dismissDialog(DIALOG_LOCATION_REQUEST);
    }

    /**
     * Handle lsc/poiid/page response
     * 
     * @param response
     */
    private void handleLSCRequestFinished(ServerResponse response) {
        synchronized (serverRequestsLock) {
            requestLSCommentsRequest = null;
        }
        if (response.getHttpError() == HTTPRequest.HTTP_ERROR_NONE) {
            int responseCode = response.getResultCode();
            switch (responseCode) {
                case ChromiumServer.RESULT_CODE_OK:
                    byte[] content = response.getRawData();
                    if (content != null) {// content is a byte array
                        // readComments returns null both on a parse error and when the reply holds
                        // no comments, so both cases only close the dialog.
                        final Comment[] localComments = readComments(content);
                        // When there are comments to show, the progress dialog is dismissed inside
                        // the UI runnable.
                        if (localComments != null && localComments.length > 0) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // dismiss the loading dialog
                                    dismissDialog(DIALOG_LOCATION_REQUEST);
                                    // show the comments screen
                                    showLocalSearchComments(localComments);

                                }
                            });
                        } else {
                            dismissDialog(DIALOG_LOCATION_REQUEST);
                        }
                    } else {
                        dismissDialog(DIALOG_LOCATION_REQUEST);
                    }
                    break;

                default:
                    dismissDialog(DIALOG_LOCATION_REQUEST);
                    SysLogFile.getInstance().saveLogs(
                            "unexpected result code: " + responseCode + " | result text: \"" + response.getResultText()
                                    + "\"");
                    break;
            }
        } else {
            dismissDialog(DIALOG_LOCATION_REQUEST);
        }
    }

    /**
     * Decodes the details image and draws it on the UI thread. This request shows no progress
     * dialog, so none is closed, and on any other outcome the image view keeps what it had.
     */
    private void handleDRRequestFinished(ServerResponse response) {
        synchronized (serverRequestsLock) {
            requestDownloadResourceRequest = null;
        }
        if (response.getHttpError() == HTTPRequest.HTTP_ERROR_NONE) {
            int responseCode = response.getResultCode();
            switch (responseCode) {
                case ChromiumServer.RESULT_CODE_OK:
                    byte[] content = response.getRawData();
                    if (content != null) {
                        final Image detailsImage = Image.createImage(content, 0, content.length);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) findViewById(R.id.poiImage)).setImageBitmap(detailsImage.getBitmap());
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * Return to the entry form and show a no-results message
     */
    private void showLocalSearchEntryForm() {
        // The form is reattached only when another screen is current; the no-results toast appears
        // in both cases, which makes this the shared fallback for failed searches.
        if (getCurrentView() != views[0]) {
            setContentView(views[0]);
            setCurrentView(views[0]);
        }
        Toast.makeText(workflow, R.string.noResultsMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Show POIs result list
     */
    public void showLocalSearchResultsScreen() {

        // Builds the results screen from serverLocations and keywords, so readResultsList must
        // have filled both first.
        setContentView(R.layout.localsearchresults);
        workflow = this;
        HorizontalScrollView keywordsScroll = (HorizontalScrollView) findViewById(R.id.horizontalContainer);

        final LinearLayout containerView = new LinearLayout(workflow);
        int results_no = serverLocations.length;
        TextView counter = (TextView) findViewById(R.id.addressResultCounter);
        // The singular label is used only for exactly one result; zero uses the plural label.
        if (results_no == 1) {
            counter.setText(results_no + " " + getResources().getString(R.string.resultLabel) + " ");
        } else {

            counter.setText(results_no + " " + getResources().getString(R.string.resultsLabel) + " ");
        }

        // One refinement button per keyword, placed in a row that scrolls horizontally.
        for (int i = 0; i < keywords.length; i++) {
            final Button button = new Button(workflow);
            button.setText(keywords[i]);
            button.setInputType(131072);
            button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The lower-cased keyword is stored as the tag, and the tag is what gets sent to the
            // server.
            button.setTag(keywords[i].toLowerCase());
            final LocalSearchWorkflow listener = this;
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A keyword is appended only if absent; adding ";" on both sides matches whole
                    // entries, e.g. list "bar;" and tag "ba" test ";bar;" for ";ba;", find no
                    // match and yield "bar;ba;".
                    if (keywordsToSent != null) {
                        if (!(";" + keywordsToSent.toString()).contains(";" + v.getTag().toString() + ";")) {
                            keywordsToSent.append(v.getTag().toString() + ";");
                        }
                    } else {
                        keywordsToSent = new StringBuffer();
                        keywordsToSent.append(v.getTag().toString() + ";");
                    }
                    // Each tap re-runs the search with all chosen keywords, choosing where text or
                    // stored coordinates by the same test as searchForResults.
                    showDialog(DIALOG_LOCATION_REQUEST);
                    if (!whereText.getText().toString().equals(getResources().getString(R.string.currentPositionLabel))
                            && whereText.getText().toString().trim().length() != 0) {
                        synchronized (serverRequestsLock) {
                            requestLSPoiListRequest = ChromiumServer.getInstance().requestLocalSearchPoiList(
                                    whatText.getText().toString(), whereText.getText().toString(), distance, MAX_RESULTS,
                                    sortingMethod, clickedCategory, keywordsToSent.toString(), listener);
                        }
                    } else {
                        synchronized (serverRequestsLock) {
                            requestLSPoiListRequest = ChromiumServer.getInstance().requestLocalSearchPoiList(
                                    whatText.getText().toString(),
                                    lastRawPosition.gpsinfo.longitude + ";" + lastRawPosition.gpsinfo.latitude, distance,
                                    MAX_RESULTS, sortingMethod, clickedCategory, keywordsToSent.toString(), listener);
                        }

                    }

                }
            });
            containerView.addView(button);
        }

        // The keyword row goes inside the horizontal scroller from the layout.
        keywordsScroll.addView(containerView);

        View resultsView = (LinearLayout) findViewById(R.id.localsearchresults);
        final ArrayList<View> list = new ArrayList<View>();
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
        }

        list.add(keywordsScroll);

        ListView listView = (ListView) findViewById(R.id.ListView01);
        list.add(listView);
        // The adapter shows rows in serverLocations order, which is why onItemClick can pass a row
        // position straight on as an index.
        LocalSearchResultAdapter adapter = new LocalSearchResultAdapter(workflow, serverLocations);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        resultsView.addTouchables(list);

        // Stored so back from the details screen can reattach this results view.
        views[1] = resultsView;
        setCurrentView(resultsView);

        // The dialog is closed here, after the screen is built, rather than in the reply handler.
        dismissDialog(DIALOG_LOCATION_REQUEST);
    }

    /**
     * Read results list
     * 
     * @param content
     */
    private void readResultsList(byte[] content) {

        Vector<LocalSearchPOI> locals = null;
        DataInputStream dis;

        // Reads the reply in stream order: version, keywords, an advertisement block, related
        // searches, a total count, a POI block, then a flagged last block. Only the last block's
        // non-advertisement POIs are kept in serverLocations; the earlier records are read to move
        // past them.
        try {
            locals = new Vector<LocalSearchPOI>();
            dis = new DataInputStream(new ByteArrayInputStream(content));

            // version
            dis.readUnsignedShort();
            // read the keywords
            keywords = StreamReader.readStringArray(dis, 1, 3);
            SysLogFile.getInstance().saveLogs("keywords " + keywords.length);
            LocalSearchPOI lsPoi = null;
            // Count of advertisement records, which readPOI reads with the advertisement field
            // layout.
            int size = dis.readInt();

            // Number of advertisment units. nPOIAds
            for (int i = 0; i < size; i++) {
                lsPoi = readPOI(dis, true);

            }
            // Related searches, each a long and a string, are read and discarded.
            int link = dis.readInt();
            size = link;
            // Number of related searches.
            for (int i = 0; i < size; i++) {
                dis.readLong();// LinkHealth

                StreamReader.readString(dis, 1);// searchText
            }
            dis.readInt();// number of POIs found even beyond search radius.

            // Count of the next block of POIs, read with the regular layout.
            size = dis.readInt();

            for (int i = 0; i < size; i++) {
                lsPoi = readPOI(dis, false);
            }

            // A positive flag announces the final block; otherwise the kept list stays empty and
            // serverLocations becomes a zero-length array.
            if (dis.readInt() > 0) {
                size = dis.readInt();
                for (int i = 0; i < size; i++) {
                    lsPoi = readPOI(dis, false);
                    SysLogFile.getInstance().saveLogs("IS ADVERTISMENT " + lsPoi.advertisment);
                    if (!lsPoi.advertisment)
                        locals.addElement(lsPoi);
                }
            }
            // The array is sized exactly to the kept POIs; e.g. three kept POIs give length 3.
            size = locals.size();
            LocalSearchPOI[] poiarray = new LocalSearchPOI[size];
            for (int i = 0; i < size; i++) {

                poiarray[i] = locals.elementAt(i);
            }
            // serverLocations is replaced only after the whole stream has parsed. On an
            // IOException it is set to null, while keywords may already hold the new
            // values.
            serverLocations = poiarray;

        } catch (IOException e) {

            SysLogFile.getInstance().saveLogs("IOException  " + e.getMessage());
            serverLocations = null;
        } finally {
            if (locals != null) {
                locals.removeAllElements();
            }

        }
    }

    /**
     * Read POI
     * 
     * @param dis
     * @param advertisment
     * @throws IOException
     */
    private LocalSearchPOI readPOI(DataInputStream dis, boolean advertisment) throws IOException {
        LocalSearchPOI poi = new LocalSearchPOI();
        // Fields are read in the fixed order below, and the advertisement flag decides which
        // optional fields are present; a flag that does not match the data shifts every later
        // read.
        poi.advertisment = advertisment;
        SysLogFile.getInstance().saveLogs("is advertisment " + poi.advertisment);
        Address address = new Address();
        long id = dis.readLong();
        poi.poiID = id;
        SysLogFile.getInstance().saveLogs("id is" + poi.poiID);

        // Distance as an int, stored on the POI as given.
        int d = dis.readInt();
        poi.distance = d;
        SysLogFile.getInstance().saveLogs("distance is " + poi.distance);
        String country = StreamReader.readString(dis, 1);
        address.country = country;

        SysLogFile.getInstance().saveLogs("address country " + address.country);
        String city = StreamReader.readString(dis, 1);
        address.city = city;
        SysLogFile.getInstance().saveLogs("address city " + address.city);

        String postalCode = StreamReader.readString(dis, 1);
        address.postalCode = postalCode;

        SysLogFile.getInstance().saveLogs("address postal code " + address.postalCode);
        String street = StreamReader.readString(dis, 1);
        address.street = street;

        SysLogFile.getInstance().saveLogs("address street " + address.street);
        String houseNumber = StreamReader.readString(dis, 1);
        address.houseNumber = houseNumber;

        SysLogFile.getInstance().saveLogs("address house number " + address.houseNumber);
        poi.address = address;

        long longitude = dis.readLong();
        SysLogFile.getInstance().saveLogs("longitude " + longitude);

        long latitude = dis.readLong();
        SysLogFile.getInstance().saveLogs("latitude is " + latitude);

        // Coordinates arrive as longs scaled by 100000, so 1340000 becomes 13.4; the product is
        // computed in float precision.
        poi.coordinates = new Coordinate(longitude * 1e-05F, latitude * 1e-05F);
        String name = StreamReader.readString(dis, 1);
        poi.poiName = name;

        SysLogFile.getInstance().saveLogs("poi name " + poi.poiName);

        String localSearchTitleLong = "";
        // Only advertisement records carry a long title.
        if (advertisment) {
            localSearchTitleLong = StreamReader.readString(dis, 1);
            poi.longTitle = localSearchTitleLong;
            SysLogFile.getInstance().saveLogs("title long " + poi.longTitle);
        }
        String textInfo1 = StreamReader.readString(dis, 1);

        poi.info1 = textInfo1;
        SysLogFile.getInstance().saveLogs("info 1 " + poi.info1);
        String textInfo2 = StreamReader.readString(dis, 1);
        poi.info2 = textInfo2;
        SysLogFile.getInstance().saveLogs("info 2 " + poi.info2);
        String openingHours = "";
        // Only regular records carry opening hours.
        if (!advertisment) {

            openingHours = StreamReader.readString(dis, 1);
            poi.openingHours = openingHours;
            SysLogFile.getInstance().saveLogs("opening hours " + poi.openingHours);
        }
        String fullText = "";
        // Only advertisement records carry a full text.
        if (advertisment) {

            fullText = StreamReader.readString(dis, 1);
            poi.fullText = fullText;

            SysLogFile.getInstance().saveLogs("full text " + poi.fullText);
        }

        String bmUrl = StreamReader.readString(dis, 1);

        poi.url = bmUrl;

        SysLogFile.getInstance().saveLogs("url is " + poi.url);
        String phoneNo = StreamReader.readString(dis, 1);
        poi.phoneNumber = phoneNo;
        SysLogFile.getInstance().saveLogs("phone number " + poi.phoneNumber);
        String faxNo = StreamReader.readString(dis, 1);
        poi.faxNumber = faxNo;

        SysLogFile.getInstance().saveLogs("fax number " + poi.faxNumber);
        String email = StreamReader.readString(dis, 1);
        poi.email = email;

        SysLogFile.getInstance().saveLogs("email " + poi.email);
        LDAPDate creationDate = null;
        LDAPDate registrationDate = null;
        // Advertisement records carry one date, which is decoded and logged but not stored on the
        // POI.
        if (advertisment) {

            creationDate = new LDAPDate(dis.readLong());

            SysLogFile.getInstance().saveLogs("registration date " + creationDate);
        }

        // Regular records carry two dates, of which the first is skipped, then tags, a rating
        // average scaled by 100, a rating count, a small image, the large image path and the
        // comment count.
        if (!advertisment) {
            // skip create time
            dis.readLong();
            registrationDate = new LDAPDate(dis.readLong());
            poi.registrationDate = registrationDate;

            SysLogFile.getInstance().saveLogs("registration date 1 " + poi.registrationDate);
            String[] tags = StreamReader.readStringArray(dis, 1, 3);
            poi.tags = tags;

            SysLogFile.getInstance().saveLogs("tags " + poi.tags);
            int ratingAverage = dis.readInt();
            poi.ratingAverage = ratingAverage;
            SysLogFile.getInstance().saveLogs("rating average " + poi.ratingAverage);

            int ratingCount = dis.readInt();

            poi.ratingCount = ratingCount;
            SysLogFile.getInstance().saveLogs("rating count " + poi.ratingCount);
            String croppedPicPath = "";

            Image image = null;

            image = StreamReader.readImage(dis, 3);
            poi.smallImage = image;
            SysLogFile.getInstance().saveLogs("small image  " + poi.smallImage);
            croppedPicPath = StreamReader.readString(dis, 1);
            poi.largeImagePath = croppedPicPath;

            SysLogFile.getInstance().saveLogs("Large image path is " + poi.largeImagePath);
            int nOfComments = dis.readInt();
            poi.numberOfComments = nOfComments;
            SysLogFile.getInstance().saveLogs("number of comments " + poi.numberOfComments);
        }

        return poi;
    }

    /**
     * Position updates are ignored; the search position is read from NavigationModel once
     * WaitForValidGPSWorkflow returns.
     */
    @Override
    public void notifyPositionChanged(Position position) {

    }

    @Override
    public void notifyPositionerClosed(int status, String statusMessage) {

    }

    /**
     * Read image data while navigation through gallery
     * 
     * @param content
     */
    private void readImageData(byte[] content) {
        // Reads version, total image count and a flag; the bitmap is replaced only when both count
        // and flag are positive, otherwise the previous one stays.
        DataInputStream dis;

        try {
            dis = new DataInputStream(new ByteArrayInputStream(content));

            dis.readUnsignedShort();

            totalImages = dis.readInt();

            if (totalImages > 0 && dis.readInt() > 0) {
                currentBmImg = StreamReader.readImage(dis, 3).getBitmap();
            }

        } catch (IOException e) {
            e.printStackTrace();
            SysLogFile.getInstance().saveLogs("IOException " + e.getMessage());
        }
    }

    /**
     * Show gallery screen
     */
    private void showGalleryScreen() {

        // A fresh gallery layout is inflated each time, so both arrows start visible and are
        // hidden at the ends; e.g. image 1 of 3 hides previous, 3 of 3 hides next, and 1 of 1
        // hides both.
        setContentView(R.layout.localsearchgallery);
        ImageView imageView = (ImageView) findViewById(R.id.ImageView01);

        imageView.setImageBitmap(currentBmImg);
        TextView galleryCounter = (TextView) findViewById(R.id.TextView01);
        galleryCounter.setText(currentImageNumber + "/" + totalImages);
        if (currentImageNumber == 1) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.previousButton);
            SysLogFile.getInstance().saveLogs(1 + "" + linearLayout);
            ((LinearLayout) findViewById(R.id.previousButton)).setVisibility(View.INVISIBLE);
            views[3] = findViewById(R.id.localsearchgallery);
            setCurrentView(views[3]);
        }
        if (currentImageNumber == totalImages) {
            ((LinearLayout) findViewById(R.id.nextButton)).setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Navigate through gallery
     * 
     * @param v
     */
    public void handleGalleryButton(View v) {
        // Moves the index, requests that image, and redraws at once with the old bitmap and the
        // new counter; the reply handler redraws again with the new image.
        switch (((LinearLayout) v).getId()) {
            case R.id.previousButton:
                currentImageNumber--;
                synchronized (serverRequestsLock) {
                    requestLSGalleryRequest = ChromiumServer.getInstance().requestPOIGalleryImage(poiDetails.poiID,
                            currentImageNumber, 1, this);
                }
                showGalleryScreen();
                break;
            case R.id.nextButton:
                currentImageNumber++;
                SysLogFile.getInstance().saveLogs("currentImageNumber " + currentImageNumber);
                synchronized (serverRequestsLock) {
                    requestLSGalleryRequest = ChromiumServer.getInstance().requestPOIGalleryImage(poiDetails.poiID,
                            currentImageNumber, 1, this);
                }
                showGalleryScreen();

                break;
        }
    }

    /**
     * Download the image when the gallery button on the POI details screen is clicked
     * 
     * @param v
     */
    public void handleGallery(View v) {
        // Requests image number currentImageNumber, which back from the gallery resets to 1, so
        // the gallery opens at the first image once the reply arrives.
        showDialog(DIALOG_LOCATION_REQUEST);
        synchronized (serverRequestsLock) {
            requestLSGalleryRequest = ChromiumServer.getInstance().requestPOIGalleryImage(poiDetails.poiID,
                    currentImageNumber, 1, this);
        }
    }

    /**
     * Read comments from server
     * 
     * @param content
     * @return the comments read, or null if there are none or reading failed
     */
    private Comment[] readComments(byte[] content) {
        // Reads version, a user table, then a flag and a comment table; the users field is
        // replaced even when no comments follow.
        Comment[] localComments = null;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(content));
            long userID;
            String username;
            Image profileImg;

            dis.readUnsignedShort();// version

            int userNumber = dis.readInt();// unumber
            // every user record starts with an 8 byte id
            if (userNumber < 0 || userNumber > dis.available() / 8) {
                throw new IOException("invalid user count: " + userNumber);
            }
            // The users field is replaced before the records are read, so the comment adapter
            // later pairs comments with this reply's users.
            users = new ComunityUser[userNumber];

            for (int i = 0; i < userNumber; i++) {
                ComunityUser user = new ComunityUser();

                userID = dis.readLong();
                user.userID = userID;

                username = StreamReader.readString(dis, 1);
                user.username = username;

                profileImg = StreamReader.readImage(dis, 3);// null if the user has
                                                            // no profile image

                if (profileImg == null) {
                    user.image = null;
                } else {
                    user.image = profileImg;
                }

                users[i] = user;

            }
            // A positive flag announces the comment table; otherwise the method returns null.
            if (dis.readInt() > 0) {

                int number = dis.readInt();

                // every comment record starts with an 8 byte id and an 8 byte timestamp
                if (number > dis.available() / 16) {
                    throw new IOException("invalid comment count: " + number);
                }

                if (number > 0) {

                    localComments = new Comment[number];
                    // Stored on the field as well, so setCurrentContentView can redraw the
                    // comments screen later.
                    this.comments = localComments;
                    for (int i = 0; i < number; i++) {
                        long commentID;
                        long timestamp;
                        String commentText;
                        String userName;

                        commentID = dis.readLong();

                        timestamp = dis.readLong();

                        commentText = StreamReader.readString(dis, 1);
                        userName = StreamReader.readString(dis, 1);
                        localComments[i] = new Comment(commentID, timestamp, userName, commentText);
                        // The timestamp is also copied into the date field of the comment.
                        localComments[i].date = timestamp;

                    }

                }

            }

        } catch (IOException e) {
            e.printStackTrace();
            SysLogFile.getInstance().saveLogs("IOException " + e.getMessage());
            // Any read error yields null, which the reply handler treats like an empty comment
            // list.
            localComments = null;
        }

        return localComments;
    }

    /**
     * Request the comments of the current POI
     * 
     * @param v
     */
    public void handleComments(View v) {
        Log.i(TAG, "handle comments");
        // The progress dialog opened here is closed by handleLSCRequestFinished on every path.
        showDialog(DIALOG_LOCATION_REQUEST);
        synchronized (serverRequestsLock) {
            requestLSCommentsRequest = ChromiumServer.getInstance()
                    .requestLocalSearchComments(poiDetails.poiID, 1, 10, this);
        }
    }

    /**
     * Show comments screen
     * 
     * @param comments
     */
    private void showLocalSearchComments(Comment[] comments) {

        setContentView(R.layout.localsearchcomment);
        ListView listView = (ListView) findViewById(R.id.TableLayout01);
        ArrayList<View> list = new ArrayList<View>();
        // The adapter gets the given comments and the users field from the same reply.
        LocalSearchCommentAdapter adapter = new LocalSearchCommentAdapter(this, comments, users);
        list.add(listView);
        listView.setAdapter(adapter);

        // The comments root becomes views[3], so setCurrentContentView and back handling recognise
        // this screen.
        views[3] = findViewById(R.id.localsearchcomments);
        setCurrentView(views[3]);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Redraws the current screen from the fields each time the activity comes to the front.
        setCurrentContentView();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener that a current-position search registered.
        Positioner.removePositionListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive exit button acts; the cancel button just closes the dialog.
        if (which == AlertDialog.BUTTON_POSITIVE) {
            Device.getInstance().suicide();
            restoreAudioStreamVolume();
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen is rebuilt from the fields on rotation, using the layout for the new
        // orientation.
        setCurrentContentView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids depend on the current screen, matching onPrepareOptionsMenu; the same id can
        // mean different actions, e.g. 1 is exit on the form and sort on the results.
        switch (getCurrentView().getId()) {
            case R.id.lsEntryForm:
                switch (item.getItemId()) {
                    case 0:
                        startActivityForResult(new Intent(this, SettingsWorkflow.class), ActivitiesReqCodes.SETTINGS_REQCODE);
                        break;
                    case 1:
                        Device.getInstance().suicide();
                        restoreAudioStreamVolume();
                        finish();
                        System.exit(0);
                        break;

                }
                break;
            case R.id.localsearchresults:
                switch (item.getItemId()) {
                    case 1:
                        showDialog(DIALOG_SORT);
                        break;
                }
                break;
            case R.id.localsearchPoiDetails:
                switch (item.getItemId()) {
                    case 0:
                        handlePoiDetailsItem(findViewById(R.id.phoneField));
                        break;
                    case 1:
                        handlePoiDetailsItem(findViewById(R.id.emailField));
                        break;
                    case 2:
                        handlePoiDetailsItem(findViewById(R.id.webField));
                        break;
                    case 3: {
                        // The navigation destination is built from the POI's coordinates and
                        // address.
                        Intent startNativationIntent = new Intent(LocalSearchWorkflow.this,
                                StartNavigationWorkflow.class);
                        Location poiLocation = new Location(new Coordinate(poiDetails.coordinates.longitude,
                                poiDetails.coordinates.latitude), poiDetails.address);
                        startNativationIntent.putExtra(StartNavigationWorkflow.BUNDLE_KEY_DESTINATION, poiLocation);
                        startActivityForResult(startNativationIntent, ActivitiesReqCodes.START_NAVIGATION_REQCODE);
                        break;
                    }
                    case 4: {
                        Intent intent = new Intent(LocalSearchWorkflow.this, SaveLocationWorkflow.class);
                        // Saving also passes the POI name, unlike navigation and the map.
                        Location poiLocation = new Location(new Coordinate(poiDetails.coordinates.longitude,
                                poiDetails.coordinates.latitude), poiDetails.address, poiDetails.poiName);
                        intent.putExtra(SaveLocationWorkflow.BUNDLE_KEY_SAVE_LOCATION, poiLocation);
                        startActivityForResult(intent, ActivitiesReqCodes.SAVE_ADDRESS_REQCODE);
                        break;
                    }
                    case 5: {
                        Intent intent = new Intent(LocalSearchWorkflow.this, ShowMapWorkflow.class);
                        Location poiLocation = new Location(new Coordinate(poiDetails.coordinates.longitude,
                                poiDetails.coordinates.latitude));
                        // The map receives only the POI coordinates as its centre.
                        intent.putExtra(ShowMapWorkflow.BUNDLE_KEY_CENTER_POSITION, poiLocation.coordinates);
                        startActivityForResult(intent, ActivitiesReqCodes.SHOW_MAP_REQCODE);

                        break;
                    }
                }
                break;
        }
        // Returns false in every case, including after handling an item.
        return false;
    }

    /**
     * Each contact action runs only when its field is not blank; the address row starts navigation
     * to the POI.
     */
    public void handlePoiDetailsItem(View v) {
        switch (v.getId()) {
            case R.id.phoneField: {
                if (poiDetails.phoneNumber.trim().length() != 0) {
                    final Uri uri = Uri.fromParts("tel", poiDetails.phoneNumber, null);
                    final Intent it = new Intent(Intent.ACTION_CALL, uri);
                    it.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(it);
                }
                break;
            }
            case R.id.emailField: {
                if (poiDetails.email.trim().length() != 0) {
                    final Intent i = new Intent(Intent.ACTION_SEND);
                    /* Fill it with Data */
                    i.setType("plain/text");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[] { poiDetails.email });
                    i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject));
                    i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.subject));
                    /* Send it off to the Activity-Chooser */
                    startActivity(Intent.createChooser(i, "Send mail..."));
                }
                break;
            }
            case R.id.webField: {
                if (poiDetails.url.trim().length() != 0) {
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    // The URL is trimmed before parsing, so surrounding spaces from the server do
                    // not reach the viewer.
                    i.setData(Uri.parse(poiDetails.url.trim()));
                    startActivity(i);
                }
                break;
            }
            case R.id.addressField:
                Intent intent = new Intent(this, StartNavigationWorkflow.class);
                Location poiLocation = new Location(new Coordinate(poiDetails.coordinates.longitude,
                        poiDetails.coordinates.latitude), poiDetails.address);
                intent.putExtra(StartNavigationWorkflow.BUNDLE_KEY_DESTINATION, poiLocation);
                startActivityForResult(intent, ActivitiesReqCodes.START_NAVIGATION_REQCODE);
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // called to define menu items and assign shortcuts to each item
        menu.clear();
        // The menu is cleared and rebuilt each time it opens, so its items always match the
        // current screen; any screen not listed here gets an empty menu.
        switch (getCurrentView().getId()) {
            // localsearch_entryform
            case R.id.lsEntryForm:
                menu.add(0, 0, 0, getResources().getString(R.string.settings_label)).setIcon(R.drawable.settings);
                menu.add(0, 1, 0, getResources().getString(R.string.exit_label)).setIcon(R.drawable.exit);
                break;

            // localsearch_results
            case R.id.localsearchresults:
                menu.add(0, 1, 0, getResources().getString(R.string.sortLabel)).setIcon(
                        android.R.drawable.ic_menu_sort_alphabetically);
                break;
            case R.id.localsearchPoiDetails:
                menu.add(0, 3, 0, getResources().getString(R.string.startNavigation)).setIcon(
                        android.R.drawable.ic_menu_directions);
                menu.add(0, 4, 0, getResources().getString(R.string.savePoi)).setIcon(android.R.drawable.ic_menu_save);
                menu.add(0, 5, 0, getResources().getString(R.string.showOnMap)).setIcon(
                        android.R.drawable.ic_menu_mapmode);
                break;
        }
        return true;
    }
}
