/*
 * Shows and stores the app's user settings: onCreate copies each stored value from the
 * UserPreferences singleton into its preference row, onSharedPreferenceChanged writes the user's
 * changes back and refreshes the row summaries, and onPreferenceClick sends taps on home address,
 * login, GPS settings, manual and FAQ to other activities or managed dialogs. The screen field
 * holds the key of the last tapped row. notifyPositionChanged fills the GPS rows only while screen
 * equals "gpsSettings", onPrepareDialog uses it to choose the manual or FAQ address, and every key
 * event sets it back to "settings". The activity joins the Positioner listeners in onCreate and
 * leaves in onDestroy, and it hears shared preference changes only between onResume and onPause.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zentatec.main.R;
import com.zentatec.main.core.Address;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.positioning.PositionListener;
import com.zentatec.main.core.positioning.Positioner;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.DisplayUtils;
import com.zentatec.main.ui.view.VolumeDialogPreference;
import com.zentatec.main.util.PreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 
 * Settings workflow uses the Android {@link PreferenceActivity} base class in order to manage the application user preferences.
 * 
 */
public class SettingsWorkflow extends PreferenceActivity
		implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PositionListener {
	
	/** constants **/
	private static final int DIALOG_LOGOUT = 1;
	/**
	 * Ids for showDialog, dismissDialog and removeDialog; onCreateDialog builds the dialog for
	 * each id, and onPrepareDialog reloads the web view dialog every time it is shown.
	 */
	private static final int DIALOG_LOGIN = 2;
	private static final int DIALOG_WEBVIEW_LOADER = 3;
	private static final int DIALOG_WEBVIEW = 4;
	// the user manual internet address
	private static String manualUrl = "http://docs.example/__live/mobile_fm/0/pub/?mid=manual";
	// the FAQ internet address
	private static String faqUrl = "http://docs.example/__live/mobile_fm/0/pub/?mid=faq";
	/** preference screen used to change user preferences **/
	private PreferenceScreen settingsPrefScr;
	/** list preference component for choosing the GPS mode **/
	private ListPreference gpsPref;
	/** list preference component for choosing the speed info mode **/
	private ListPreference speedModePref;
	/** list preference component for setting the speed limit for the 'internal' speed info mode **/
	private ListPreference speedInternalPref;
	/** list preference component for setting the speed limit for the 'external' speed info mode **/
	private ListPreference speedExternalPref;
	/** list preference component for choosing the route type to be calculated on the server **/
	private ListPreference routeTypePref;
	/** list preference component for choosing the time display format **/
	private ListPreference timePref;
	/** list preference component for choosing the distance display format **/
	private ListPreference distancePref;
	/** dialog preference component for choosing the volume **/
	private VolumeDialogPreference volumePref;
	/** web view whose loading is stopped when the loader dialog is cancelled **/
	private WebView webview;
	/** the dialog string identifier **/
	private String screen = "settings";
	/** the activity instance variable **/
	private SettingsWorkflow workflow;
	/** the query parameters appended to the manual and FAQ addresses **/
	private String urlParams = "";
	/** the build type **/
	String buildType = "production";
	
	/**
	 * Each stored integer is turned into a string value for its ListPreference, and the summary is
	 * taken from the entry that value selects; this needs every stored number to match an entry
	 * value in the settings layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the anonymous listeners and the inner dialog class can pass this activity as the
		// Context.
		workflow = this;
		// set this workflow as position listener:
		Positioner.addPositionListener(this);
		NavigationWorkflow.returnFromAnotherWorkflow = true;
		
		// Loads the preference hierarchy; every findPreference key used in this class must exist
		// in R.layout.settings.
		addPreferencesFromResource(R.layout.settings);
		UserPreferences usPref = UserPreferences.getInstance();
		// The singleton is given this activity as its context before any read; every method here
		// that uses it does the same first.
		usPref.setContext(this);
		// initialize components:
		settingsPrefScr = (PreferenceScreen) this.findPreference("settings");
		Preference loginName = this.findPreference("loginName");
		// When logged out, the layout's own title stays until setLoginField runs in onResume.
		if (usPref.getBooleanPreference("isUserLoggedIn")) {
			loginName.setTitle(this.getResources().getString(R.string.settingsLoginNameLabel) + " "
					+ usPref.getStringPreference("userLogin"));
			loginName.setDefaultValue(usPref.getStringPreference("userLogin"));
		}
		loginName.setOnPreferenceClickListener(this);
		
		Preference androidVersion = this.findPreference("androidVersion");
		androidVersion.setSummary(android.os.Build.VERSION.RELEASE);
		gpsPref = (ListPreference) this.findPreference("gpsMode");
		// The GPS list gets exactly one entry, labelled internal, whose value is the stored mode;
		// e.g. stored 0 gives labels ["Internal"] and values ["0"], so setValue("0") at the later
		// lookup selects it.
		gpsPref.setEntries(new String[] { this.getResources().getString(R.string.internalLabel) });
		gpsPref.setEntryValues(new String[] { String.valueOf(usPref.getIntPreference("gpsMode")) });
		gpsPref.setSummary(R.string.internalLabel);
		speedModePref = (ListPreference) this.findPreference("speedInfoMode");
		speedModePref.setValue(Integer.toString(usPref.getIntPreference("speedInfoMode")));
		speedModePref.setSummary(speedModePref.getEntry().toString());
		speedInternalPref = (ListPreference) this.findPreference("speedLimitInternal");
		// Only the labels switch between the mile and the default arrays; the entry values from
		// the layout stay the same, so the stored integer still selects the same position in the
		// list.
		if (usPref.getIntPreference("distanceFormat") == UserPreferences.DISTANCEFORMAT_MILEYARD) {
			speedInternalPref.setEntries(R.array.speedWarningsArrayMiles);
		} else {
			speedInternalPref.setEntries(R.array.speedWarningsArray);
		}
		speedInternalPref.setValue(Integer.toString(usPref.getIntPreference("speedLimitInternal")));
		speedInternalPref.setSummary(speedInternalPref.getEntry().toString());
		speedExternalPref = (ListPreference) this.findPreference("speedLimitExternal");
		if (usPref.getIntPreference("distanceFormat") == UserPreferences.DISTANCEFORMAT_MILEYARD) {
			speedExternalPref.setEntries(R.array.speedWarningsArrayMiles);
		} else {
			speedExternalPref.setEntries(R.array.speedWarningsArray);
		}
		speedExternalPref.setValue(Integer.toString(usPref.getIntPreference("speedLimitExternal")));
		speedExternalPref.setSummary(speedExternalPref.getEntry().toString());
		routeTypePref = (ListPreference) this.findPreference("routeProfileType");
		routeTypePref.setValue(Integer.toString(usPref.getIntPreference("routeProfileType")));
		routeTypePref.setSummary(routeTypePref.getEntry().toString());
		volumePref = (VolumeDialogPreference) this.findPreference("volume");
		// The volume row starts from the current music stream volume read from AudioManager, not
		// from the stored "volume" preference.
		AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		volumePref.setValue(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumePref.setSummary(volumePref.getEntry().toString());
		// initializing time and distance format with values from the user preferences
		timePref = (ListPreference) this.findPreference("timeFormat");
		timePref.setValue(Integer.toString(usPref.getIntPreference("timeFormat")));
		timePref.setSummary(timePref.getEntry().toString());
		distancePref = (ListPreference) this.findPreference("distanceFormat");
		distancePref.setValue(Integer.toString(usPref.getIntPreference("distanceFormat")));
		distancePref.setSummary(distancePref.getEntry().toString());
		
		PreferenceScreen gpsSettings = (PreferenceScreen) this.findPreference("gpsSettings");
		gpsSettings.setOnPreferenceClickListener(this);
		gpsPref = (ListPreference) this.findPreference("gpsMode");
		gpsPref.setValue(Integer.toString(usPref.getIntPreference("gpsMode")));
		gpsPref.setSummary(gpsPref.getEntry().toString());
		
		PreferenceScreen manual = (PreferenceScreen) this.findPreference("manual");
		manual.setOnPreferenceClickListener(this);
		PreferenceScreen faq = (PreferenceScreen) this.findPreference("faq");
		faq.setOnPreferenceClickListener(this);
		
		// building the query parameters appended to the manual and FAQ addresses:
		String login = "";
		
		// Login stays an empty string when no user login is stored, so the username parameter is
		// then empty.
		if (usPref.getStringPreference("userLogin") != null) {
			login = usPref.getStringPreference("userLogin");
		}
		// encodes the username field
		String encodedLogin = "";
		try { // for usernames with letters like ä,å,ž,ü
			// With ISO-8859-1 each byte is percent-encoded, e.g. "bär" becomes "b%E4r" and a space
			// becomes "+"; the fallback uses the one-argument encode, which uses the platform
			// default charset, and logs the login before and after.
			encodedLogin = URLEncoder.encode(login, "ISO-8859-1");
		} catch (UnsupportedEncodingException ex) {
			SysLogFile.getInstance().saveLogs("Cannot encode username= " + login + " using ISO-8859-1 encoding.");
			encodedLogin = URLEncoder.encode(login);
			SysLogFile.getInstance().saveLogs("The username was encoded to = " + encodedLogin);
		}
		// Each parameter begins with "&" because it is appended to a base address that already has
		// a query string; the result carries the app version, the locale language code, the
		// encoded login and "android_" followed by the OS release.
		String params = "&cl_vers=" + this.getResources().getString(R.string.softwareVersion) + "&cl_lang="
				+ getResources().getConfiguration().locale.getLanguage() + "&username=" + encodedLogin + "&cl_os=android_" + Build.VERSION.RELEASE;
		
		urlParams = params;
	}
	
	/**
	 * Pairs with the registration in onResume, so changes to shared preferences reach this
	 * activity only while it is in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * The home address title is rebuilt on every resume, so a value saved while TakeMeHomeWorkflow
	 * was in front appears on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// update button title to show address
		Preference homeAddress = this.findPreference("homeAddress");
		UserPreferences usPref = UserPreferences.getInstance();
		// The "not defined" title appears only when country and city are both null; if either is
		// set, an Address is built from all five stored fields and its toString is used as the
		// title.
		if (usPref.getStringPreference("country") == null && usPref.getStringPreference("city") == null) {
			homeAddress.setTitle(R.string.homeSettingsNotDefinedLabel);
			homeAddress.setDefaultValue(R.string.homeSettingsNotDefinedLabel);
		} else {
			Address address = new Address();
			address.country = usPref.getStringPreference("country");
			address.city = usPref.getStringPreference("city");
			address.postalCode = usPref.getStringPreference("postalCode");
			address.street = usPref.getStringPreference("street");
			address.houseNumber = usPref.getStringPreference("houseNumber");
			homeAddress.setTitle(address.toString());
			homeAddress.setDefaultValue(address.toString());
		}
		homeAddress.setOnPreferenceClickListener(this);
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Refreshes the login row, which may have changed after LoginWorkflow returns.
		setLoginField();
	}
	
	/**
	 * Managed dialogs are built here once per id and reused by later showDialog calls until
	 * removeDialog discards them; an unknown id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case DIALOG_LOGOUT:
				AlertDialog alert = new AlertDialog(this, R.style.skoDialogTheme) {
					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
					}
				};
				alert.setTitle(R.string.settingsLogoutLabel);
				// OK clears the session by writing the PreferencesUtil defaults for token, login
				// and trial device id, sets both flags to false, saves, and refreshes the login
				// row before opening LoginWorkflow.
				alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okLabel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								UserPreferences usPref = UserPreferences.getInstance();
								usPref.setContext(workflow);
								usPref.setPreference("userToken", PreferencesUtil.DEF_USER_TOKEN);
								usPref.setPreference("isUserLoggedIn", false);
								usPref.setPreference("userLogin", PreferencesUtil.DEF_USER_LOGIN);
								usPref.setPreference("isUserTrial", false);
								usPref.setPreference("trialDeviceID", PreferencesUtil.DEF_DEVICE_ID);
								usPref.savePreferences();
								// The result is handed to the caller of this activity only when
								// the activity finishes.
								setResult(RESULT_OK);
								setLoginField();
								
								startActivityForResult(new Intent(workflow, LoginWorkflow.class), 0);
							}
						});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancelLabel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				result = alert;
				break;
			
			case DIALOG_LOGIN:
				alert = new AlertDialog(this, R.style.skoDialogTheme) {
					
					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
					}
				};
				alert.setTitle(R.string.settingsLoginLabel);
				alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okLabel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Unlike logout, login changes no stored value here; the login row
								// is refreshed in onResume when LoginWorkflow returns.
								setResult(RESULT_OK);
								startActivityForResult(new Intent(workflow, LoginWorkflow.class), 0);
							}
						});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancelLabel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				result = alert;
				break;
			
			case DIALOG_WEBVIEW_LOADER:
				ProgressDialog loadingDialog = new ProgressDialog(this);
				loadingDialog.setTitle(getResources().getString(R.string.dataTransferMessage));
				loadingDialog.setMessage(getResources().getString(R.string.requestingLocations));
				loadingDialog.setIndeterminate(true);
				// The back key can cancel the loader; the cancel listener then stops the page load
				// through the outer webview field and closes both dialogs.
				loadingDialog.setCancelable(true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						if (webview != null)
							webview.stopLoading();
						dismissDialog(DIALOG_WEBVIEW_LOADER);
						dismissDialog(DIALOG_WEBVIEW);
						setResult(RESULT_OK);
					}
				});
				result = loadingDialog;
				break;
			
			case DIALOG_WEBVIEW:
				// The dialog's own onCreate builds the web view; the page is loaded only in
				// onPrepareDialog.
				result = new WebviewDialog(this, R.style.Theme);
				break;
			
		}
		return result;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_WEBVIEW:
				((WebviewDialog) dialog).loadUrl((screen.equals("manual") ? manualUrl : faqUrl) + urlParams);
				break;
		}
	}
	
	/**
	 * Back arrives as a down and an up event, and both pass through here; on the second one screen
	 * is already "settings", so the positioner is closed and the web dialog dismissed only once.
	 * Back returns true and any other key returns false, whatever super returned.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (screen.equals("gpsSettings")) {
				Positioner.closePositioner();
				// After closing Positioner, we have to reset the status for GPS
				clearGPSStatus();
			} else
				// close the opened dialog, whether is about manual or faq
				if (screen.equals("manual") || screen.equals("faq")) {
					dismissDialog(DIALOG_WEBVIEW);
			}
			// Every key event, not just back, resets screen, so any key press stops the live GPS
			// row updates in notifyPositionChanged.
			screen = "settings";
			super.dispatchKeyEvent(event);
			return true;
		}
		screen = "settings";
		super.dispatchKeyEvent(event);
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// Leaves the listener set before closing the positioner, so this activity gets no position
		// calls while it is being destroyed.
		Positioner.removePositionListener(this);
		Positioner.closePositioner();
		super.onDestroy();
	}
	
	/**
	 * Stores the preference values changed by the user and updates the shown summaries
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each branch parses the string value to an int, stores it in the singleton, saves, and
		// reads the summary from the entry now selected; e.g. picking the entry with value "2"
		// stores 2.
		UserPreferences usPref = UserPreferences.getInstance();
		usPref.setContext(this);
		
		if (key.equals("speedInfoMode")) {
			// The "0" default is used only when the key has no stored string.
			usPref.setPreference(key, Integer.parseInt(sharedPreferences.getString(key, Integer.toString(0))));
			usPref.savePreferences();
			speedModePref.setSummary(speedModePref.getEntry().toString());
		}
		if (key.equals("speedLimitInternal")) {
			usPref.setPreference(key, Integer.parseInt(sharedPreferences.getString(key, Integer.toString(0))));
			usPref.savePreferences();
			speedInternalPref.setSummary(speedInternalPref.getEntry().toString());
		}
		if (key.equals("speedLimitExternal")) {
			usPref.setPreference(key, Integer.parseInt(sharedPreferences.getString(key, Integer.toString(0))));
			usPref.savePreferences();
			speedExternalPref.setSummary(speedExternalPref.getEntry().toString());
		}
		if (key.equals("routeProfileType")) {
			usPref.setPreference(key, Integer.parseInt(sharedPreferences.getString(key, Integer.toString(0))));
			usPref.savePreferences();
			routeTypePref.setSummary(routeTypePref.getEntry().toString());
		}
		if (key.equals("timeFormat")) {
			usPref.setPreference(key, Integer.parseInt(sharedPreferences.getString(key, Integer.toString(0))));
			usPref.savePreferences();
			timePref.setSummary(timePref.getEntry().toString());
		}
		// Changing the distance format relabels both speed limit lists and rereads their
		// summaries, so the unit shown switches at once while the stored limits keep their values.
		if (key.equals("distanceFormat")) {
			usPref.setPreference(key, Integer.parseInt(sharedPreferences.getString(key, Integer.toString(0))));
			usPref.savePreferences();
			distancePref.setSummary(distancePref.getEntry().toString());
			// update speed warnings list entries
			if (usPref.getIntPreference("distanceFormat") == UserPreferences.DISTANCEFORMAT_MILEYARD) {
				speedInternalPref.setEntries(R.array.speedWarningsArrayMiles);
				speedExternalPref.setEntries(R.array.speedWarningsArrayMiles);
				speedInternalPref.setSummary(speedInternalPref.getEntry().toString());
				speedExternalPref.setSummary(speedExternalPref.getEntry().toString());
			} else {
				speedInternalPref.setEntries(R.array.speedWarningsArray);
				speedExternalPref.setEntries(R.array.speedWarningsArray);
				speedInternalPref.setSummary(speedInternalPref.getEntry().toString());
				speedExternalPref.setSummary(speedExternalPref.getEntry().toString());
			}
		}
		if (key.equals("volume")) {
			// Volume is stored as an int and falls back to 80 when none is stored.
			usPref.setPreference(key, sharedPreferences.getInt(key, 80));
			usPref.savePreferences();
			volumePref.setSummary(volumePref.getEntry().toString());
		}
		// A new GPS mode restarts positioning: the old positioner is closed, the status rows are
		// reset, and StartPositionerWorkflow is started with its request code.
		if (key.equals("gpsMode")) {
			usPref.setPreference(key, Integer.parseInt(sharedPreferences.getString(key, Integer.toString(0))));
			usPref.savePreferences();
			gpsPref.setSummary(gpsPref.getEntry().toString());
			Positioner.closePositioner();
			clearGPSStatus();
			startActivityForResult(new Intent(this, StartPositionerWorkflow.class), ActivitiesReqCodes.START_POSITIONER_REQCODE);
		}
		
	}
	
	/**
	 * Reactions to options selection
	 */
	// this method always returns false
	public boolean onPreferenceClick(Preference preference) {
		
		// Only the home address, login, GPS settings, manual and FAQ rows have this listener, so
		// screen takes one of those five keys.
		screen = preference.getKey();
		
		if (preference.getKey().equals("homeAddress")) {
			Intent intentToTakeMeHomeWorkflow = new Intent(SettingsWorkflow.this, TakeMeHomeWorkflow.class);
			
			// The flag is passed as the string "true", not as a boolean extra.
			intentToTakeMeHomeWorkflow.putExtra(TakeMeHomeWorkflow.BUNDLE_SET_ANOTHER_HOME_ADDRESS, "true");
			startActivity(intentToTakeMeHomeWorkflow);
		}
		
		if (preference.getKey().equals("loginName")) {
			UserPreferences usPref = UserPreferences.getInstance();
			usPref.setContext(this);
			
			// The same row opens a logout dialog when a user is logged in and a login dialog
			// otherwise.
			if (usPref.getBooleanPreference("isUserLoggedIn")) {
				showDialog(DIALOG_LOGOUT);
			} else {
				showDialog(DIALOG_LOGIN);
			}
		}
		
		// Setting screen to "gpsSettings" above is what lets notifyPositionChanged fill the GPS
		// rows after the positioner restarts.
		if (preference.getKey().equals("gpsSettings")) {
			Positioner.closePositioner();
			// After closing Positioner, we have to reset the status for GPS
			clearGPSStatus();
			startActivityForResult(new Intent(this, StartPositionerWorkflow.class), ActivitiesReqCodes.START_POSITIONER_REQCODE);
		}
		if (preference.getKey().equals("manual")) {
			// The web dialog is shown first and the loader second, so the progress indicator sits
			// on top until onPageFinished or onReceivedError removes it.
			showDialog(DIALOG_WEBVIEW);
			showDialog(DIALOG_WEBVIEW_LOADER);
		}
		if (preference.getKey().equals("faq")) {
			showDialog(DIALOG_WEBVIEW);
			showDialog(DIALOG_WEBVIEW_LOADER);
		}
		
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == ActivitiesReqCodes.START_POSITIONER_REQCODE) {
			switch (resultCode) {
			
				default:
					break;
			}
		}
		
	}
	
	/**
	 * Sets the text for the field which shows the Login
	 */
	private void setLoginField() {
		UserPreferences usPref = UserPreferences.getInstance();
		usPref.setContext(this);
		Preference loginName = this.findPreference("loginName");
		if (usPref.getBooleanPreference("isUserLoggedIn")) {
			loginName.setTitle(this.getResources().getString(R.string.settingsLoginNameLabel) + " "
					+ usPref.getStringPreference("userLogin"));
			loginName.setDefaultValue(usPref.getStringPreference("userLogin"));
		} else {
			loginName.setTitle(R.string.settingsNoLogin);
		}
		loginName.setOnPreferenceClickListener(this);
	}
	
	/**
	 * Initializes the GPS Status
	 */
	private void clearGPSStatus() {
		// Clears the values for the GPS info
		String gpsStatus = "";
		// The status row reflects Positioner.isActive, and the five measurement rows are blanked
		// until the next position arrives.
		if (Positioner.isActive())
			gpsStatus = getResources().getString(R.string.gpsConnectedStatus);
		else
			gpsStatus = getResources().getString(R.string.gpsDisconnectedStatus);
		this.findPreference("gpsStatus").setSummary(gpsStatus);
		this.findPreference("gpsSatellites").setSummary("");
		this.findPreference("gpsSpeed").setSummary("");
		this.findPreference("gpsPosition").setSummary("");
		this.findPreference("gpsAltitude").setSummary("");
		this.findPreference("gpsAccuracy").setSummary("");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyPositionChanged(final Position position) {
		// Updates happen only while the GPS settings screen is open. The rows are looked up on the
		// calling thread and their summaries set through runOnUiThread, so the caller's thread
		// does not matter.
		if (screen.equals("gpsSettings")) {
			final Preference gpsStatus = this.findPreference("gpsStatus");
			final Preference gpsSatellites = this.findPreference("gpsSatellites");
			final Preference gpsSpeed = this.findPreference("gpsSpeed");
			final Preference gpsPosition = this.findPreference("gpsPosition");
			final Preference gpsAltitude = this.findPreference("gpsAltitude");
			final Preference gpsAccuracy = this.findPreference("gpsAccuracy");
			
			runOnUiThread(new Runnable() {
				
				public void run() {
					
					String gpsStatusString = "";
					if (Positioner.isActive())
						gpsStatusString = getResources().getString(R.string.gpsConnectedStatus);
					else
						gpsStatusString = getResources().getString(R.string.gpsDisconnectedStatus);
					gpsStatus.setSummary(gpsStatusString);
					// Satellites are shown as a plain integer, speed is formatted from km/h by
					// DisplayUtils, and altitude and dilution go through getMeterYard.
					gpsSatellites.setSummary(Integer.toString(position.gpsinfo.satellites));
					gpsSpeed.setSummary(DisplayUtils.getSpeed(position.gpsinfo.speedInKmh, true, getResources()));
					gpsPosition.setSummary(position.toNauticString(0));
					gpsAltitude.setSummary(DisplayUtils.getMeterYard(position.gpsinfo.altitude, 2, true, getResources()));
					gpsAccuracy.setSummary(DisplayUtils.getMeterYard((float) position.gpsinfo.dilution, 2, true, getResources()));
					
				}
			});
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyPositionerClosed(int cause, String errorMessage) {
		
	}
	
	/**
	 * The web view is built in onCreate and copied into the outer webview field, which lets the
	 * loader's cancel listener stop the load.
	 */
	private class WebviewDialog extends Dialog {
		private WebView webview;
		
		public WebviewDialog(Context context) {
			super(context);
		}
		
		public WebviewDialog(Context context, int theme) {
			super(context, theme);
		}
		
		public void loadUrl(String url) {
			// Blanks the previous page, so switching between manual and FAQ does not briefly show
			// the old content.
			webview.clearView();
			webview.loadUrl(url);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			loadWebView();
		}
		
		public void loadWebView() {
			setContentView(R.layout.locationswebview);
			
			webview = (WebView) findViewById(R.id.webview);
			SettingsWorkflow.this.webview = webview;
			// JavaScript is on, and the cache is bypassed so each opening fetches the page again.
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webview.setClickable(true);
			webview.setFocusable(true);
			WebViewClient wc = new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					// removeDialog discards the loader, so the next showDialog builds a new one
					// with a fresh cancel listener.
					workflow.removeDialog(DIALOG_WEBVIEW_LOADER);
					// A finished mailto URL opens a send chooser; everything after the
					// seven-character prefix becomes the only recipient, and R.string.subject is
					// used for both subject and text.
					if (url.startsWith("mailto:")) {
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("plain/text");
						intent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { url.substring("mailto:".length()) });
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject));
						intent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.subject));
						workflow.startActivity(Intent.createChooser(intent, "Send mail..."));
					}
				}
				
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// On a load error the error code and description are logged, both dialogs are
					// closed, and a short toast says the service cannot be reached.
					SysLogFile.getInstance().saveLogs("errorCode is: " + errorCode + " descriptions is: " + description);
					workflow.removeDialog(DIALOG_WEBVIEW_LOADER);
					workflow.dismissDialog(DIALOG_WEBVIEW);
					Toast toast = Toast.makeText(SettingsWorkflow.this, getResources().getString(R.string.serviceNotReachable), Toast.LENGTH_SHORT);
					toast.show();
				}
				
			};
			webview.setWebViewClient(wc);
		}
	}
	
}
