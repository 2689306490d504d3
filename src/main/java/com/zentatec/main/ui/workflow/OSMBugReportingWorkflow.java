/*
 * Runs two flows in one activity: reporting a map bug at a location passed in the intent, and
 * browsing bugs already reported by the logged-in user. With extras, a type dialog sets the key,
 * title and prefilled text, then a text dialog sends the report. Without extras, a login gate
 * leads to a bug list request, a list screen, and on a tap a details request whose binary reply
 * fills the tapped OsmBug. Replies arrive through serverRequestFinished, which routes them by
 * comparing the request object against three fields guarded by serverRequestLock; handlers post
 * all UI work back with runOnUiThread. Dialogs are built lazily by onCreateDialog from their ids
 * and read fields that must be set before showDialog.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.Address;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.OsmBug;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.server.ChromiumServer;
import com.zentatec.main.core.server.HTTPRequest;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.server.ServerRequestListener;
import com.zentatec.main.core.server.ServerResponse;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.adapter.BugResultsAdapter;
import com.zentatec.main.util.StreamReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Acts as its own server listener and list click listener, so every reply enters through
 * serverRequestFinished and every tap on the bug list through onItemClick.
 */
public class OSMBugReportingWorkflow extends ActivityWorkflow implements ServerRequestListener, OnItemClickListener {

	/**
	 * Intent extra key for the OsmBug describing where the bug is reported; its presence selects
	 * the reporting flow in onCreate.
	 */
	public static final String BUNDLE_BUG_LOCATION = "bug_location";

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog; each must be distinct
	 * because Activity caches one dialog per id.
	 */
	private static final int DIALOG_SELECT_BUG_TYPE = 0;

	private static final int DIALOG_REPORT_BUG = 1;

	private static final int DIALOG_REPORTED_BUG_SUCCESSFULLY = 2;

	private static final int DIALOG_REPORTED_BUG_ERROR_SCREEN = 3;

	private static final int DIALOG_BUGS_REQUEST = 4;

	private static final int DIALOG_ERROR = 5;

	private static final int DIALOG_LOGIN_FIRST = 6;

	private static final int DIALOG_LOAD_BUG_DETAILS = 7;

	private static final int DIALOG_PARAMETER_MISSING = 8;

	/**
	 * Guards the three request handles below, which serverRequestFinished reads on the callback
	 * path and the handlers clear.
	 */
	private Object serverRequestLock;

	/**
	 * Handle of the outstanding list request; serverRequestFinished matches replies to it by
	 * reference, and its handler sets it back to null.
	 */
	private ServerRequest bugListRequest;

	private ServerRequest bugDetailsRequest;

	private ServerRequest bugReportRequest;

	/**
	 * Server keys of the bug types, in the same order as the bugTypeOptions resource array. An
	 * index chosen in the dialog or found in a reply is used in both arrays, so reordering one
	 * without the other mislabels bugs.
	 */
	private String[] keyTypesBug = { "wrong_turn", "bad_routing", "oneway_road", "blocked_street", "missing_street",
			"wrong_roundabout", "missing_speedlimit", "other" };

	/**
	 * Key, title and prefilled text of the chosen type, set by handleSelectedBugType before the
	 * report dialog is built from them.
	 */
	private String keyValueBug;

	private String dialogTitle;

	private String defaultMessage;

	/**
	 * Bug location and device data from the intent; the report button sets its defaultText and
	 * reads point, route info and request data from it.
	 */
	private OsmBug locationBug;

	/**
	 * Index of the chosen type; index 5, the roundabout type, switches the label in the report
	 * dialog.
	 */
	private int selectedIndex;

	/**
	 * Outcome of the last details parse, read on the callback thread right after
	 * readResultBugDetails returns.
	 */
	private boolean bugDetailsReadFailed;

	/**
	 * Slot 0 holds the list or empty-list view, slot 1 the details view; handleBackCommand
	 * restores slot 0 when leaving details.
	 */
	private final View[] views = new View[2];

	/**
	 * Back leaves the activity with RESULT_OK from everywhere except the details screen. From
	 * details it swaps back to the saved list view without a new request, so the sorted list and
	 * its positions stay as they were.
	 */
	private void handleBackCommand() {
		if (getCurrentView() == null) {

			setResult(RESULT_OK);
			finish();

		} else {

			switch (getCurrentView().getId()) {
				case R.id.osmbugdetails: // go back to search results
					// Both calls are needed: setContentView shows the saved view, and
					// setCurrentView records it so the next back press finishes.
					setContentView(views[0]);
					setCurrentView(views[0]);
					break;

				default:
					setResult(RESULT_OK);
					finish();
			}
		}
	}

	/**
	 * Handles a details reply. Nothing is shown unless the HTTP exchange succeeded. On OK with
	 * data it parses into osmBugDetails and shows the details screen; if parsing failed or no data
	 * came, it shows the generic error dialog instead.
	 */
	private void handleBugDetailstRequest(ServerResponse response) {
		// Removed before any check, so the progress dialog closes on every outcome.
		removeDialog(DIALOG_LOAD_BUG_DETAILS);

		synchronized (serverRequestLock) {
			// Cleared under the lock so serverRequestFinished no longer routes replies to this
			// handler.
			bugDetailsRequest = null;
		}

		if (response.getHttpError() == HTTPRequest.HTTP_ERROR_NONE) {
			int statusCode = response.getResultCode();

			switch (statusCode) {

				case ChromiumServer.RESULT_CODE_OK:
					byte[] data = response.getRawData();
					if (data != null && data.length != 0) {

						readResultBugDetails(data);
						// Copied to a final local so the posted runnable uses the outcome of this
						// parse and not a later one.
						final boolean detailsRead = !bugDetailsReadFailed;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (detailsRead) {
									showBugDetailsScreen();
								} else {
									showDialog(DIALOG_ERROR);
								}
							}
						});

					} else {
						SysLogFile.getInstance().saveLogs("NO DATA RECEIVED FROM THE SERVER");
						removeDialog(DIALOG_BUGS_REQUEST);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showDialog(DIALOG_ERROR);
							}
						});
					}
					break;

				case ChromiumServer.RESULT_CODE_NO_RESULT:
					// No result: the progress dialog is already gone, and no screen or message
					// follows.
					break;

				default: // unexpected server response
					SysLogFile.getInstance().saveLogs("unexpected result code: " + statusCode + " | result text: \"" + response.getResultText()
							+ "\"");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialog(DIALOG_ERROR);
						}
					});
					break;
			}
		}
	}

	/**
	 * Handles the list reply: parses the records into serverRetreiveBugs, then chooses between the
	 * list screen, the empty-list screen and the error dialog.
	 */
	private void handleBugListRequest(ServerResponse response) {

		synchronized (serverRequestLock) {
			bugListRequest = null;
		}

		if (response.getHttpError() == HTTPRequest.HTTP_ERROR_NONE) {
			int statusCode = response.getResultCode();
			// The progress dialog is removed only when the HTTP exchange succeeded; the switch
			// then picks the screen.
			removeDialog(DIALOG_BUGS_REQUEST);

			switch (statusCode) {

				case ChromiumServer.RESULT_CODE_OK:
					byte[] data = response.getRawData();
					if (data != null && data.length != 0) {
						readResultBugList(data);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// serverRetreiveBugs stays null when the very first parse threw,
								// which leads to the error dialog. A reply with a count of 0 gives
								// an empty, non-null array and so the list screen with no rows.
								if (serverRetreiveBugs != null) {
									showBugListScreen();
								} else {
									showDialog(DIALOG_REPORTED_BUG_ERROR_SCREEN);
								}
							}
						});

					} else {
						SysLogFile.getInstance().saveLogs("NO DATA RECEIVED FROM THE SERVER");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showEmptyBugListScreen();
							}
						});
					}
					break;

				// NO_RESULT and OK with empty data both end on the empty-list screen.
				case ChromiumServer.RESULT_CODE_NO_RESULT:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showEmptyBugListScreen();
						}
					});
					break;
				default: // unexpected server response
					SysLogFile.getInstance().saveLogs("unexpected result code: " + statusCode + " | result text: \"" + response.getResultText()
							+ "\"");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialog(DIALOG_REPORTED_BUG_ERROR_SCREEN);
						}
					});
					break;
			}
		}
	}

	/**
	 * Handles the report reply: OK shows the success dialog, and any other result code shows the
	 * report error dialog. Both dialogs finish the activity when confirmed.
	 */
	private void handleBugReportRequest(ServerResponse response) {
		synchronized (serverRequestLock) {
			bugReportRequest = null;
		}

		if (response.getHttpError() == HTTPRequest.HTTP_ERROR_NONE) {
			int statusCode = response.getResultCode();

			switch (statusCode) {
				case ChromiumServer.RESULT_CODE_OK:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialog(DIALOG_REPORTED_BUG_SUCCESSFULLY);

						}
					});

					break;

				default: // unexpected server response
					SysLogFile.getInstance().saveLogs("unexpected result code: " + statusCode + " | result text: \"" + response.getResultText()
							+ "\"");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialog(DIALOG_REPORTED_BUG_ERROR_SCREEN);
						}
					});
					break;
			}
		}
	}

	/**
	 * Called from the type list with the tapped position, which indexes the resource titles,
	 * keyTypesBug and the default messages alike. For example, position 2 gives key oneway_road,
	 * the third title of bugTypeOptions and oneWayMessage. All three fields must be set before
	 * showDialog, because onCreateDialog reads them when it builds the report dialog.
	 */
	private void handleSelectedBugType(int which) {
		dialogTitle = getResources().getStringArray(R.array.bugTypeOptions)[which];
		keyValueBug = keyTypesBug[which];
		selectedIndex = which;

		switch (which) {
			case 0:
				defaultMessage = getResources().getString(R.string.wrongTurnMessage);
				break;
			case 1:
				defaultMessage = getResources().getString(R.string.badRoutingMessage);
				break;
			case 2:
				defaultMessage = getResources().getString(R.string.oneWayMessage);
				break;
			case 3:
				defaultMessage = getResources().getString(R.string.blockedStreetMessage);
				break;
			case 4:
				defaultMessage = getResources().getString(R.string.missingStreetMessage);
				break;
			case 5:
				defaultMessage = getResources().getString(R.string.roundaboutIssueMessage);
				break;
			case 6:
				defaultMessage = getResources().getString(R.string.missingSpeedInfoMessage);
				break;
			case 7:
				defaultMessage = getResources().getString(R.string.otherTypeMessage);
				break;
		}
		// removeDialog discards the type dialog rather than just hiding it, so a later showDialog
		// of that id builds a fresh one.
		removeDialog(DIALOG_SELECT_BUG_TYPE);
		showDialog(DIALOG_REPORT_BUG);
		keyTypesBug = null;
	}

	/**
	 * One list record: id, date in epoch millis, type key, then country, countryISO, city,
	 * postalCode, street, houseNumber. An unknown key leaves type unset. An IOException is passed
	 * on, so a cut record fails the whole list.
	 */
	private OsmBug readOsmBug(DataInputStream dis) throws IOException {
		OsmBug osmBug = new OsmBug();
		try {
			osmBug.id = dis.readLong();
			osmBug.date = new Date(dis.readLong());
			String key = StreamReader.readString(dis, 1);

			// Matching ignores case and does not stop at the first hit; the matching index picks
			// the display title from bugTypeOptions.
			for (int j = 0; j < keyTypesBug.length; j++) {
				if (keyTypesBug[j].equalsIgnoreCase(key)) {
					osmBug.type = getResources().getStringArray(R.array.bugTypeOptions)[j];
				}
			}

			Address address = new Address();
			address.country = StreamReader.readString(dis, 1);
			address.countryISO = StreamReader.readString(dis, 1);
			address.city = StreamReader.readString(dis, 1);
			address.postalCode = StreamReader.readString(dis, 1);
			address.street = StreamReader.readString(dis, 1);
			address.houseNumber = StreamReader.readString(dis, 1);
			osmBug.address = address;

		} catch (IOException e) {
			e.printStackTrace();
			SysLogFile.getInstance().saveLogs("IOException when reading the messages  " + e.getMessage());
			// Rethrown after logging so that readResultBugList drops the whole list instead of
			// keeping a partial record.
			throw e;
		}
		
		return osmBug;
	}

	/**
	 * Parses a details reply into osmBugDetails in place. That object is the element of
	 * serverRetreiveBugs the user tapped, so the list entry gains the details too. Field order: a
	 * skipped unsigned short, id, type key, status, six address strings, date, latitude and
	 * longitude ints, description, then the last comment's user, date and text. On IOException,
	 * fields read before the failure stay set and bugDetailsReadFailed becomes true.
	 */
	private void readResultBugDetails(byte[] data) {
		bugDetailsReadFailed = false;
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

			SysLogFile.getInstance().saveLogs("read dis " + dis);

			// The leading two bytes are read and ignored, as in readResultBugList.
			dis.readUnsignedShort();
			osmBugDetails.id = dis.readLong();
			String key = StreamReader.readString(dis, 1);

			for (int j = 0; j < keyTypesBug.length; j++) {
				if (keyTypesBug[j].equalsIgnoreCase(key)) {
					osmBugDetails.type = getResources().getStringArray(R.array.bugTypeOptions)[j];
				}
			}
			osmBugDetails.status = StreamReader.readString(dis, 1);
			Address address = new Address();
			address.country = StreamReader.readString(dis, 1);
			address.countryISO = StreamReader.readString(dis, 1);
			address.city = StreamReader.readString(dis, 1);
			address.postalCode = StreamReader.readString(dis, 1);
			address.street = StreamReader.readString(dis, 1);
			address.houseNumber = StreamReader.readString(dis, 1);
			osmBugDetails.address = address;

			osmBugDetails.date = new Date(dis.readLong());

			int latitude = dis.readInt();
			int longitude = dis.readInt();
			// The ints are scaled by 1e-5 into floats, so 4851234 becomes about 48.51234.
			Coordinate point = new Coordinate(latitude * 1e-5F, longitude * 1e-5F);
			osmBugDetails.point = point;
			osmBugDetails.description = StreamReader.readString(dis, 1);
			osmBugDetails.lastCommentUserName = StreamReader.readString(dis, 1);
			long lastCommentDate = dis.readLong();
			// A zero date means no last comment. lastCommentDate then keeps its earlier value, and
			// the details screen shows the comment block only when that value is non-null.
			if (lastCommentDate != 0) {
				osmBugDetails.lastCommentDate = new Date(lastCommentDate);
			}
			osmBugDetails.lastComment = StreamReader.readString(dis, 1);

		} catch (IOException e) {
			e.printStackTrace();
			SysLogFile.getInstance().saveLogs("IOException " + e.getMessage());
			bugDetailsReadFailed = true;
		}
	}

	/**
	 * Reads a two-byte header that is ignored, an int record count, then that many records through
	 * readOsmBug. A count of zero or below gives an empty array. Any IOException, including one
	 * from a cut record, leaves serverRetreiveBugs as it was.
	 */
	private void readResultBugList(byte[] data) {
		Vector vector = null;
		try {
			vector = new Vector<OsmBug>();
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			dis.readUnsignedShort();
			/* number of bugs */
			int nrMessages = dis.readInt();
			if (nrMessages > 0) {
				for (int i = 0; i < nrMessages; i++) {
					vector.addElement(readOsmBug(dis));
				}
			}

			// Copies the Vector into an array; the finally block then empties the Vector, which
			// nothing else references.
			int count = vector.size();
			OsmBug[] osmBugs = new OsmBug[count];
			for (int j = 0; j < count; j++) {
				osmBugs[j] = (OsmBug) vector.elementAt(j);
			}
			serverRetreiveBugs = osmBugs;
		} catch (IOException e) {
			e.printStackTrace();
			SysLogFile.getInstance().saveLogs("IOException  " + e.getMessage());
		} finally {
			if (vector != null) {
				vector.removeAllElements();
			}
		}
	}

	/**
	 * Bugs from the last successful list parse; showBugListScreen sorts them in place and
	 * onItemClick indexes them.
	 */
	public OsmBug[] serverRetreiveBugs;

	/** 2nd step: shows Details screen */
	private void showBugDetailsScreen() {

		// Builds the details view fresh on every call and stores it in slot 1; the list view in
		// slot 0 is kept for back navigation.
		setContentView(R.layout.osmbugdetails);
		views[1] = findViewById(R.id.osmbugdetails);

		TextView tv = (TextView) views[1].findViewById(R.id.bugDetailsId);
		tv.setText("#" + String.valueOf(osmBugDetails.id) + " ");

		tv = (TextView) views[1].findViewById(R.id.bugDetailsType);
		tv.setText(osmBugDetails.type);

		tv = (TextView) views[1].findViewById(R.id.bugDetailsStatus);
		tv.setText(osmBugDetails.status);

		tv = (TextView) views[1].findViewById(R.id.bugDetailsAddress);
		// Parts that are null or empty are skipped along with their separator. Street A, number 5,
		// postal code 100 and city B give "A 5, 100 B"; with only the number and city set, the
		// result is " 5 B".
		StringBuffer displayBugAddress = new StringBuffer();
		if (osmBugDetails.address.street != null && osmBugDetails.address.street.length() > 0) {
			displayBugAddress.append(osmBugDetails.address.street);
		}
		if (osmBugDetails.address.houseNumber != null && osmBugDetails.address.houseNumber.length() > 0) {
			displayBugAddress.append(" ").append(osmBugDetails.address.houseNumber);
		}
		if (osmBugDetails.address.postalCode != null && osmBugDetails.address.postalCode.length() > 0) {
			displayBugAddress.append(", ").append(osmBugDetails.address.postalCode);
		}
		if (osmBugDetails.address.city != null && osmBugDetails.address.city.length() > 0) {
			displayBugAddress.append(" ").append(osmBugDetails.address.city);
		}
		tv.setText(displayBugAddress.toString());

		tv = (TextView) views[1].findViewById(R.id.bugDetailsDateLabel);
		tv.setText(getResources().getString(R.string.dateLabel));
		tv = (TextView) views[1].findViewById(R.id.bugDetailsDate);
		// Day, month and two-digit year separated by dots; the same formatter also formats the
		// last comment date.
		DateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy");
		tv.setText(dateFormatter.format(osmBugDetails.date));

		tv = (TextView) views[1].findViewById(R.id.bugDetailsLocationLabel);
		tv.setText(getResources().getString(R.string.locationLable));
		tv = (TextView) views[1].findViewById(R.id.bugDetailsLocation);
		tv.setText(osmBugDetails.address.toString() + "\n" + osmBugDetails.point.toString());
		tv = (TextView) views[1].findViewById(R.id.bugDetailsNoteLabel);
		tv.setText(getResources().getString(R.string.noteLabel));
		tv = (TextView) views[1].findViewById(R.id.bugDetailsNote);
		tv.setText(osmBugDetails.description);

		// The comment block is shown only when the details reply carried a non-zero comment date.
		if (osmBugDetails.lastCommentDate != null) {
			findViewById(R.id.lastCommentDetails).setVisibility(View.VISIBLE);
			tv = (TextView) views[1].findViewById(R.id.bugDetailsLastCommentLabel);
			tv.setText(getResources().getString(R.string.latestComment));
			tv = (TextView) views[1].findViewById(R.id.bugDetailsLastCommentUser);
			tv.setText(osmBugDetails.lastCommentUserName);
			tv = (TextView) views[1].findViewById(R.id.bugDetailsLastCommentDate);
			tv.setText(dateFormatter.format(osmBugDetails.lastCommentDate));
			tv = (TextView) views[1].findViewById(R.id.bugDetailsLastComment);
			tv.setText(osmBugDetails.lastComment);
		}

		setCurrentView(views[1]);
	}

	/**
	 * The array is sorted in place before the adapter receives it, so list positions equal array
	 * indexes, which onItemClick relies on.
	 */
	private void showBugListScreen() {

		setContentView(R.layout.osmbugresults);
		Arrays.sort(serverRetreiveBugs, new OsmBugsSortedByDate());
		ListView listView = (ListView) findViewById(R.id.ListView02);
		listView.setAdapter(new BugResultsAdapter(this, serverRetreiveBugs));
		listView.setOnItemClickListener(this);

		views[0] = findViewById(R.id.osmbugresults);
		setCurrentView(views[0]);

	}

	/**
	 * Reuses the address results layout with bug texts. Its root is stored as views[0], and
	 * because its id is not the details id, back from here finishes.
	 */
	private void showEmptyBugListScreen() {
		setContentView(R.layout.addressresults);
		TextView titleView = (TextView) findViewById(R.id.addressResultTitle);
		titleView.setText(R.string.reportedBugsLabel);
		TextView tv = (TextView) findViewById(R.id.addressResultNoResultText);
		tv.setText(R.string.bugListEmpty);
		tv.setVisibility(View.VISIBLE);

		views[0] = findViewById(R.id.addressResults);
		setCurrentView(views[0]);
	}

	/**
	 * LOGIN_REQCODE matches startActivityForResult in DIALOG_LOGIN_FIRST. Login state is read
	 * from preferences, not from resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

			case ActivitiesReqCodes.LOGIN_REQCODE: // returning from the login screen
				boolean loggedIn = UserPreferences.getInstance().getBooleanPreference("isUserLoggedIn");
				// When logged in, this starts the same way as onCreate: progress dialog first,
				// then the list request. Otherwise the activity is left.
				if (loggedIn) {
					showDialog(DIALOG_BUGS_REQUEST);
					bugListRequest = ChromiumServer.getInstance().requestOsmBugList(MAX_RESULTS, 1, this);
				} else {
					setResult(RESULT_OK);
					finish();
				}
				break;
			default:
				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created first, before any showDialog or request below can lead to a callback that locks
		// on it.
		serverRequestLock = new Object();

		Bundle extras = getIntent().getExtras();
		UserPreferences preferences = UserPreferences.getInstance();
		// Extras mean the reporting flow, which starts with the type dialog and has no login
		// check. No extras mean the list flow, gated on the stored login flag.
		if (extras != null) {
			locationBug = (OsmBug) extras.get(BUNDLE_BUG_LOCATION);
			showDialog(DIALOG_SELECT_BUG_TYPE);
		} else {
			boolean loggedIn = preferences.getBooleanPreference("isUserLoggedIn");
			if (loggedIn) {
				showDialog(DIALOG_BUGS_REQUEST);
				bugListRequest = ChromiumServer.getInstance().requestOsmBugList(MAX_RESULTS, 1, this);
			} else {
				showDialog(DIALOG_LOGIN_FIRST);
			}
		}

		NavigationWorkflow.returnFromAnotherWorkflow = true;
		applicationContext = getApplicationContext();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog alertDialog = null;

		switch (id) {
			// Type picker: a single-choice list of bugTypeOptions inside an AlertDialog. The
			// tapped position goes straight to handleSelectedBugType; both the cancel button and
			// back finish the activity.
			case DIALOG_SELECT_BUG_TYPE:
				alertDialog = new AlertDialog(this, R.style.skoDialogTheme) {

					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
					}
				};
				alertDialog.setIcon(R.drawable.alert_dialog_icon);
				alertDialog.setTitle(R.string.selectTypeTitle);
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancelLabel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setResult(RESULT_OK);
								finish();
							}
						});
				final ListView optionsList = new ListView(alertDialog.getContext());
				BaseAdapter arrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice,
						getResources().getStringArray(R.array.bugTypeOptions));
				optionsList.setAdapter(arrayAdapter);
				optionsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				optionsList.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						optionsList.setItemChecked(position, true);
						handleSelectedBugType(position);
					}
				});

				alertDialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_OK);
						finish();
					}
				});
				alertDialog.setView(optionsList);
				optionsList.requestFocus();
				// Row 0 starts checked, matching the first type.
				optionsList.setItemChecked(0, true);
				dialog = alertDialog;

				break;

			// Report dialog, built from defaultMessage, dialogTitle and selectedIndex as they are
			// when it is first shown. Later showDialog calls reuse this instance, since this id is
			// never removed.
			case DIALOG_REPORT_BUG:
				LayoutInflater inflater = LayoutInflater.from(this);
				View textEntryView = inflater.inflate(R.layout.save_location_dialog, null);
				final EditText messageField = (EditText) textEntryView.findViewById(R.id.locationName_edit);
				messageField.setText(defaultMessage);
				TextView locationLable = (TextView) textEntryView.findViewById(R.id.location_view);
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(messageField, InputMethodManager.SHOW_IMPLICIT);

				// Index 5 is the roundabout type; it asks the user to specify the bug instead of
				// adding a note.
				if (selectedIndex != 5) {
					locationLable.setText(getResources().getString(R.string.addNote));
				} else {
					locationLable.setText(getResources().getString(R.string.specifyBug));
				}
				final AlertDialog reportDialog = new AlertDialog(this, R.style.skoDialogTheme) {

					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
					}
				};
				reportDialog.setTitle(dialogTitle);
				reportDialog.setIcon(android.R.drawable.ic_dialog_alert);
				reportDialog.setView(textEntryView);

				reportDialog.setButton(getResources().getString(R.string.reportLabel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// defaultText records whether the user sent the prefilled message
						// unchanged; it is set before the emptiness check below.
						if (messageField.getText().toString().equals(defaultMessage)) {
							locationBug.defaultText = true;
						} else {
							locationBug.defaultText = false;
						}

						// An empty message shows the missing-parameter dialog, whose OK button
						// reopens this dialog. Otherwise the report is sent with the type key, the
						// text, and the location, route, device and request data from locationBug.
						if (messageField.getText().toString().length() == 0) {
							showDialog(DIALOG_PARAMETER_MISSING);
						} else {

							bugReportRequest = ChromiumServer.getInstance().requestBugOsmReport(keyValueBug, locationBug.point, messageField.getText().toString(),
									locationBug.actualRouteInfo.toString(), locationBug.gpsSource, locationBug.phoneModel, locationBug.phoneType,
									locationBug.serverRequests.toString(), locationBug.defaultText, OSMBugReportingWorkflow.this);
						}

					}
				});

				reportDialog.setButton2(getResources().getString(R.string.cancelLabel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						finish();
					}
				});

				reportDialog.show();
				dialog = reportDialog;
				break;

			case DIALOG_REPORTED_BUG_SUCCESSFULLY:

				alertDialog = new AlertDialog(this, R.style.skoDialogTheme) {

					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
					}
				};
				alertDialog.setTitle(getResources().getString(R.string.osmBugSaved));
				alertDialog.setIcon(android.R.drawable.ic_dialog_info);
				alertDialog.setMessage(getResources().getString(R.string.successReportedMessage));

				alertDialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(DIALOG_REPORTED_BUG_SUCCESSFULLY);
						setResult(RESULT_OK);
						finish();
					}
				});

				alertDialog.setButton(getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						finish();
					}
				});
				alertDialog.show();
				dialog = alertDialog;
				break;

			case DIALOG_REPORTED_BUG_ERROR_SCREEN:

				alertDialog = new AlertDialog(this, R.style.skoDialogTheme) {

					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
					}
				};
				alertDialog.setTitle(getResources().getString(R.string.errorLabel));
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.setMessage(getResources().getString(R.string.errorReportedMessage));
				alertDialog.setButton(getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						finish();
					}
				});
				alertDialog.show();
				dialog = alertDialog;
				break;

			case DIALOG_BUGS_REQUEST:

				// Progress dialog for the list request. Cancelling it cancels the requests on the
				// ChromiumServer instance and leaves the activity.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setTitle(getResources().getString(R.string.dataTransferMessage));
				((ProgressDialog) dialog).setMessage(getResources().getString(R.string.requestingLocations));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setCancelable(true);
				dialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						removeDialog(DIALOG_BUGS_REQUEST);
						ChromiumServer.getInstance().cancelRequests();
						setResult(RESULT_OK);
						finish();
					}
				});
				break;

			case DIALOG_ERROR:

				alertDialog = new AlertDialog(this, R.style.skoDialogTheme) {

					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
					}
				};
				alertDialog.setTitle(getResources().getString(R.string.accessDeniedError));
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.setMessage(getResources().getString(R.string.serviceNotReachable));
				alertDialog.setButton(getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						finish();
					}
				});
				alertDialog.show();
				dialog = alertDialog;
				break;

			case DIALOG_LOGIN_FIRST:

				alertDialog = new AlertDialog(this, R.style.skoDialogTheme) {

					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
					}
				};
				alertDialog.setTitle(getResources().getString(R.string.msgtitleLoginNeeded));
				alertDialog.setIcon(android.R.drawable.ic_input_add);
				alertDialog.setMessage(getResources().getString(R.string.msgtextLoginNeeded));

				// Starts LoginWorkflow with LOGIN_REQCODE, handled in onActivityResult.
				alertDialog.setButton(getResources().getString(R.string.login_label), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent loginIntent = new Intent(OSMBugReportingWorkflow.this, LoginWorkflow.class);
						startActivityForResult(loginIntent, ActivitiesReqCodes.LOGIN_REQCODE);
					}
				});

				alertDialog.setButton2(getResources().getString(R.string.backLabel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog(DIALOG_LOGIN_FIRST);
						setResult(RESULT_OK);
						finish();
					}
				});

				// Back on the login dialog goes through handleBackCommand, which finishes with
				// RESULT_OK unless the details screen is current.
				alertDialog.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(DIALOG_LOGIN_FIRST);
						handleBackCommand();
					}
				});
				alertDialog.show();
				dialog = alertDialog;
				break;

			case DIALOG_LOAD_BUG_DETAILS:

				// Progress dialog for details. Cancelling only removes it, so bugDetailsRequest
				// stays set and a reply that still arrives is handled as usual.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setTitle(getResources().getString(R.string.dataTransferMessage));
				((ProgressDialog) dialog).setMessage(getResources().getString(R.string.requestingLocations));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setCancelable(true);
				dialog.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(DIALOG_LOAD_BUG_DETAILS);
					}
				});
				break;

			case DIALOG_PARAMETER_MISSING:

				alertDialog = new AlertDialog(this, R.style.skoDialogTheme) {

					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
					}
				};
				alertDialog.setTitle(getResources().getString(R.string.errorLabel));
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.setMessage(getResources().getString(R.string.incorrectFieldParameter));
				alertDialog.setButton(getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reopens the cached report dialog so the user can enter a message.
						showDialog(DIALOG_REPORT_BUG);
					}
				});
				alertDialog.show();
				dialog = alertDialog;
				break;

			default:
				break;
		}
		return dialog;
	}

	/**
	 * The progress dialog is shown before the request is sent, so it is up before any reply can
	 * arrive. position indexes serverRetreiveBugs directly: the third row is element 2 of the
	 * sorted array, and that object becomes the target of the details parse.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showDialog(DIALOG_LOAD_BUG_DETAILS);
		osmBugDetails = serverRetreiveBugs[position];
		bugDetailsRequest = ChromiumServer.getInstance().requestOsmBugDetails(osmBugDetails.id, this);

	}

	private OsmBug osmBugDetails;

	/**
	 * Consumes back and routes it through handleBackCommand; other keys return false without
	 * calling the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		SysLogFile.getInstance().saveLogs("Key code is " + keyCode + "; event code is " + KeyEvent.KEYCODE_BACK);
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackCommand();
			handled = true;
		}
		return handled;
	}

	/**
	 * Reply callback for all three request kinds. The handles are copied under the lock and
	 * compared by reference, so a reply reaches a handler only while its field still holds the
	 * same request, and each handler nulls its own field. Replies that match none are logged and
	 * dropped.
	 */
	@Override
	public void serverRequestFinished(ServerResponse response) {
		ServerRequest request = response.getServerRequest();
		ServerRequest requestBug;
		ServerRequest requestBugList;
		ServerRequest requestBugDetails;

		synchronized (serverRequestLock) {
			requestBug = bugReportRequest;
			requestBugList = bugListRequest;
			requestBugDetails = bugDetailsRequest;
		}

		if (request == requestBug) {
			handleBugReportRequest(response);
		} else if (request == requestBugList) {
			handleBugListRequest(response);
		} else if (request == requestBugDetails) {
			handleBugDetailstRequest(response);
		} else {
			SysLogFile.getInstance().saveLogs("unexpected server request: " + request);
		}

	}

}
