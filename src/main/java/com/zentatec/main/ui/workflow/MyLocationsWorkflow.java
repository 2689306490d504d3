/*
 * Shows the logged-in user's saved locations in a WebView. The page address is built from the
 * host, a fixed path, the stored user login and the phone language. If the user is not logged in,
 * a dialog offers the login screen, and that screen's result decides whether the page loads or the
 * activity closes. Each time a page finishes loading, two element contents go through a JavaScript
 * bridge into CommandJavaScriptHandler. The handler parses semicolon-separated commands: it starts
 * the navigation, map or save screens, or it stores three relative URLs that the options menu
 * later loads.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zentatec.main.R;
import com.zentatec.main.core.Address;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.simulation.SysLogFile;

import java.util.Locale;

/**
 * 
 * The webview MyLocations activity
 * 
 */
public class MyLocationsWorkflow extends ActivityWorkflow {
	
	private static final String baseUrl = "account/mobilefavs";
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog; DIALOG_LOCATIONS_REQUEST is
	 * the progress dialog that onPageFinished dismisses.
	 */
	private static final int DIALOG_LOCATIONS_REQUEST = 1;
	private static final int DIALOG_LOGIN_FIRST = 2;
	
	/**
	 * Values matched, after trimming, against the first semicolon-separated field of a page
	 * message in showHTML to choose the action.
	 */
	private static final String NAVIGATE_COMMAND = "navigate";
	private static final String MAP_COMMAND = "map";
	private static final String SAVE_COMMAND = "save";
	private static final String URL_COMMAND = "urls";
	/**
	 * Created in onCreate before showLocationsWebView registers it as the page bridge, and set to
	 * null in onDestroy.
	 */
	private CommandJavaScriptHandler instanceCommandJavaScriptHandler;
	private WebView webview;
	String buildType = "production";
	final Context myApp = this;
	public static final String hostUrl = "http://beta.mapservice.example";
	/**
	 * Needs instanceCommandJavaScriptHandler to exist already, because it is registered as the
	 * bridge object; with login user1 and a German phone the request path is
	 * /account/mobilefavs/user1/de after the host.
	 */
	private void showLocationsWebView() {
		setContentView(R.layout.locationswebview);
		String userLogin = UserPreferences.getInstance().getStringPreference("userLogin");
		// get current phone language
		String language = this.getResources().getConfiguration().locale.getLanguage();
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setClickable(true);
		webview.setFocusable(true);
		
		// Page scripts reach the handler as window.HTMLOUT, and the two loadUrl calls in
		// onPageFinished depend on this exact name.
		webview.addJavascriptInterface(instanceCommandJavaScriptHandler, "HTMLOUT");
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On a load error, the activity steps back in WebView history or finishes, and
				// shows a service-not-reachable toast.
				SysLogFile.getInstance().saveLogs("errorCode is: " + errorCode + " descriptions is: " + description);			
				handleBackCommand();
				Toast.makeText(MyLocationsWorkflow.this, getResources().getString(R.string.serviceNotReachable), Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Closes the progress dialog shown before loading; this runs for every finished
				// page, including pages reached through links or menu items.
				dismissDialog(DIALOG_LOCATIONS_REQUEST);
				
				// Each script passes the innerHTML of one page element to showHTML; one carries an
				// action command and the other the urls line that fills urlNavigate, urlMap and
				// urlSave.
				webview.loadUrl("javascript:window.HTMLOUT.showHTML(" + "document.getElementById('sko_mobile_favs_resp').innerHTML" + ");"); 
				webview.loadUrl("javascript:window.HTMLOUT.showHTML(" + "document.getElementById('sko_mobile_favs_details_act_uris').innerHTML" + ");"); 
				SysLogFile.getInstance().saveLogs("LOADING URL IS " + webview.getUrl());			
			}
		});
		webview.loadUrl(hostUrl + "/" + baseUrl + "/" + userLogin + "/" + language);
	}
	
	/**
	 * Back moves one step through WebView history while that is possible; otherwise it reports
	 * RESULT_OK and closes. It is also used after load errors and unrecognised commands.
	 */
	protected void handleBackCommand() {
		if (webview != null && webview.canGoBack()) {
			webview.goBack();
		} else {
			setResult(RESULT_OK);
			finish();			
		}			
	}

	/**
	 * Only the login result is handled: after a successful login the progress dialog is shown and
	 * the page loads, otherwise the activity closes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ActivitiesReqCodes.LOGIN_REQCODE:
			if (UserPreferences.getInstance().getBooleanPreference("isUserLoggedIn")) {
				// On the UI thread, runOnUiThread runs the action at once, so the progress dialog
				// is up before the page request starts.
				runOnUiThread(new Runnable() {					
					public void run() {
						showDialog(DIALOG_LOCATIONS_REQUEST);							
					}
				});
				showLocationsWebView();
			} else {
				setResult(RESULT_OK);
				finish();			
			}				
			break;
		default:
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the shared static flag on NavigationWorkflow whenever this activity is created.
		NavigationWorkflow.returnFromAnotherWorkflow = true;
		applicationContext = this.getApplicationContext();	
		
		// Must exist before showLocationsWebView, which hands this object to the WebView.
		instanceCommandJavaScriptHandler = new CommandJavaScriptHandler();
		
		if (UserPreferences.getInstance().getBooleanPreference("isUserLoggedIn")) {
			runOnUiThread(new Runnable() {					
				public void run() {
					showDialog(DIALOG_LOCATIONS_REQUEST);							
				}
			});
			showLocationsWebView();
		} else {
			showDialog(DIALOG_LOGIN_FIRST);
		}			
	}

	/**
	 * Cancelling the progress dialog closes the whole activity. In the login dialog, the first
	 * button starts LoginWorkflow with LOGIN_REQCODE, and its result comes back through
	 * onActivityResult; the second button and cancelling both finish with RESULT_OK.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_LOCATIONS_REQUEST:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;			
			progressDialog.setTitle(getResources().getString(R.string.dataTransferMessage));
			progressDialog.setMessage(getResources().getString(R.string.requestingLocations));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				public void onCancel(DialogInterface dialog) {
					setResult(RESULT_OK);
					finish();									
				}
			});	
			break;
		case DIALOG_LOGIN_FIRST:
			dialog = new AlertDialog(this, R.style.skoDialogTheme) {
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);					
				}
			};					
			dialog.setTitle(R.string.msgtitleLoginNeeded);
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setMessage(getResources().getString(R.string.msgtextLoginNeeded));
			dialog.setButton(getResources().getString(R.string.login_label), new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int which) {
					startActivityForResult(new Intent(MyLocationsWorkflow.this, LoginWorkflow.class), ActivitiesReqCodes.LOGIN_REQCODE);										
				}				
			});
			dialog.setButton2(getResources().getString(R.string.backLabel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_LOGIN_FIRST);
					setResult(RESULT_OK);
					finish();						
				}								
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_LOGIN_FIRST);
					setResult(RESULT_OK);
					finish();							
				}
			});
			dialog.show();
			break;
		}
		return dialog;
	}
	
	/**
	 * Releases the WebView's resources when the activity goes away and drops the bridge handler.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (webview != null) {
			webview.destroy();
		}
		instanceCommandJavaScriptHandler = null;      
	}
	
	/**
	 * Every back press is routed to handleBackCommand and reported as consumed, so history
	 * navigation takes priority over closing; other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean pressConsumed = false;
		SysLogFile.getInstance().saveLogs("Key code is " + keyCode + "; event code is " + KeyEvent.KEYCODE_BACK);			
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackCommand();
			pressConsumed = true;
		} else {
			pressConsumed = super.onKeyDown(keyCode, event);
		}
		return pressConsumed;
	}
	
	/**
	 * Item ids 0, 1 and 2 match those added in onPrepareOptionsMenu. Each one loads the host
	 * followed by the relative URL saved by the last urls command.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case 0:
			webview.loadUrl(hostUrl + instanceCommandJavaScriptHandler.urlNavigate);
			break;
		case 1:
			webview.loadUrl(hostUrl + instanceCommandJavaScriptHandler.urlMap);
			break;
		case 2:
			webview.loadUrl(hostUrl + instanceCommandJavaScriptHandler.urlSave);
			break;
		}
		return false;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every opening, and clearing it first stops items from piling up.
		menu.clear();
		// Items appear only while the current page URL contains poidetails; on other pages the
		// menu is empty.
		if (webview.getUrl().contains("poidetails")) {
			menu.add(0, 0, 0, getResources().getString(R.string.startNavigation)).setIcon(android.R.drawable.ic_menu_directions);
			menu.add(0, 2, 0, getResources().getString(R.string.savePoi)).setIcon(android.R.drawable.ic_menu_save);
			menu.add(0, 1, 0, getResources().getString(R.string.showOnMap)).setIcon(android.R.drawable.ic_menu_mapmode);
		}
		return true;
	}
	
	/**
	 * Bridge object that page JavaScript calls through the HTMLOUT name.
	 */
	class CommandJavaScriptHandler {
		String urlNavigate, urlMap, urlSave;
		
		@SuppressWarnings("unused")
		public void showHTML(String html) { 
			html = html.toString().replaceAll("\n", " ");
			if (html != null && html.length() != 0) {
				String[] splitReturns = html.split(";");
				if (splitReturns[0].trim().equals(NAVIGATE_COMMAND)) {
					Intent navigationIntent = new Intent(MyLocationsWorkflow.this, StartNavigationWorkflow.class);
					Location destinationLocation = new Location();
					Address destinationAddress = new Address();
					try {
						// Navigate fields in order: 1 latitude, 2 longitude, 3 street, 4 house
						// number, 5 area, 6 postal code, 7 city, 8 state, 9 country ISO code.
						// Coordinate takes longitude first.
						float lat = Float.parseFloat(splitReturns[1].substring(splitReturns[1].indexOf(":")+1));
						float lon = Float.parseFloat(splitReturns[2].substring(splitReturns[2].indexOf(":")+1));
						destinationLocation.coordinates = new Coordinate(lon, lat);
						destinationAddress.street = splitReturns[3].substring(splitReturns[3].indexOf(":")+1);
						SysLogFile.getInstance().saveLogs("street " + destinationAddress.street);
						destinationAddress.houseNumber = splitReturns[4].substring(splitReturns[4].indexOf(":")+1);
						destinationAddress.area = splitReturns[5].substring(splitReturns[5].indexOf(":")+1);
						destinationAddress.postalCode = splitReturns[6].substring(splitReturns[6].indexOf(":")+1);
						destinationAddress.city = splitReturns[7].substring(splitReturns[7].indexOf(":")+1);
						destinationAddress.state = splitReturns[8].substring(splitReturns[8].indexOf(":")+1);
						destinationAddress.countryISO = splitReturns[9].substring(splitReturns[9].indexOf(":")+1);
						// The country name comes from a Locale built from the default display
						// language and the ISO code.
						destinationAddress.country = new Locale(Locale.getDefault().getDisplayLanguage(), destinationAddress.countryISO).getDisplayCountry();
						destinationLocation.address = destinationAddress;
						// start navigation screen with a valid destination POI
						navigationIntent.putExtra(StartNavigationWorkflow.BUNDLE_KEY_DESTINATION, destinationLocation);
						MyLocationsWorkflow.this.startActivityForResult(navigationIntent, ActivitiesReqCodes.START_NAVIGATION_REQCODE);
						// After the new screen starts, the WebView returns to the previous page,
						// so the command page is left behind.
						MyLocationsWorkflow.this.webview.goBack();
					} catch (NumberFormatException e) {
						e.printStackTrace();
						Toast.makeText(MyLocationsWorkflow.this, getResources().getString(R.string.errorLabel) + ":" + getResources().getString(R.string.failedActivationError), Toast.LENGTH_LONG).show();						
					}
				} else if (splitReturns[0].trim().equals(SAVE_COMMAND)) {
					// Save fields in order: 1 to 7 are street, house number, area, postal code,
					// city, state and country ISO code, then 8 is latitude and 9 is longitude.
					Location poi = new Location();
					Address address = new Address();
					try {
						address.street = splitReturns[1].substring(splitReturns[1].indexOf(":")+1);
						SysLogFile.getInstance().saveLogs("street " + address.street);
						address.houseNumber = splitReturns[2].substring(splitReturns[2].indexOf(":")+1);
						address.area = splitReturns[3].substring(splitReturns[3].indexOf(":")+1);
						address.postalCode = splitReturns[4].substring(splitReturns[4].indexOf(":")+1);
						address.city = splitReturns[5].substring(splitReturns[5].indexOf(":")+1);
						address.state = splitReturns[6].substring(splitReturns[6].indexOf(":")+1);
						address.countryISO = splitReturns[7].substring(splitReturns[7].indexOf(":")+1);
						address.country = new Locale(Locale.getDefault().getDisplayLanguage(), address.countryISO).getDisplayCountry();
						poi.address = address;
						// Field 9 (longitude) is passed first and field 8 second, keeping the lon,
						// lat order used for navigate.
						poi.coordinates = new Coordinate(Float.parseFloat(splitReturns[9].substring(splitReturns[9].indexOf(":")+1)), Float.parseFloat(splitReturns[8].substring(splitReturns[8].indexOf(":")+1)));
						
						Intent intent = new Intent(MyLocationsWorkflow.this, SaveLocationWorkflow.class);				
						intent.putExtra(SaveLocationWorkflow.BUNDLE_KEY_SAVE_LOCATION, poi);				
						MyLocationsWorkflow.this.startActivityForResult(intent, ActivitiesReqCodes.SAVE_ADDRESS_REQCODE);
						MyLocationsWorkflow.this.webview.goBack();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(MyLocationsWorkflow.this, getResources().getString(R.string.errorLabel) + ":" + getResources().getString(R.string.failedActivationError), Toast.LENGTH_LONG).show();						
					}					
				} else if (splitReturns[0].trim().equals(MAP_COMMAND)) {
					try {
						// Map uses only field 1 as latitude and field 2 as longitude, and passes
						// just the coordinate to ShowMapWorkflow.
						float lat = Float.parseFloat(splitReturns[1].substring(splitReturns[1].indexOf(":")+1));
						float lon = Float.parseFloat(splitReturns[2].substring(splitReturns[2].indexOf(":")+1));					
						Location destinationLocation = new Location(new Coordinate(lon, lat));
						
						Intent mapIntent = new Intent(MyLocationsWorkflow.this, ShowMapWorkflow.class);
						mapIntent.putExtra(ShowMapWorkflow.BUNDLE_KEY_CENTER_POSITION, destinationLocation.coordinates);
						MyLocationsWorkflow.this.startActivityForResult(mapIntent, ActivitiesReqCodes.SHOW_MAP_REQCODE);
						MyLocationsWorkflow.this.webview.goBack();
					} catch (NumberFormatException e) {
						e.printStackTrace();
						Toast.makeText(MyLocationsWorkflow.this, getResources().getString(R.string.errorLabel) + ":" + getResources().getString(R.string.failedActivationError), Toast.LENGTH_LONG).show();						
					}					
				} else if (splitReturns[0].trim().equals(URL_COMMAND)) {
					// The three fields are stored whole, without key stripping, and
					// onOptionsItemSelected appends them directly to the host.
					urlNavigate = splitReturns[1];
					urlMap = splitReturns[2];
					urlSave = splitReturns[3];
				} else {
					// Any other first field leaves the page through handleBackCommand and shows an
					// error toast; an empty message is skipped without any action.
					handleBackCommand();
					Toast.makeText(MyLocationsWorkflow.this, getResources().getString(R.string.errorLabel) + ":" + getResources().getString(R.string.failedActivationError), Toast.LENGTH_LONG).show();
				}
			}
		} 
	}
}
