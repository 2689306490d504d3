/*
 * Lets the user pick a country and type a city or postal code, street and house number, sends that
 * address to the location server, and shows the matches as a list. The search runs in the
 * background: validateInputs stores the outgoing request under serverRequestLock,
 * serverRequestFinished accepts only the response to that stored request, and handleAddressRequest
 * posts every screen change back to the UI thread. The entry form and the results list share one
 * activity, and the current view decides what the back key does. A tapped result is returned to a
 * home-address caller, passed on for saving, or opened for navigation, while a long press offers
 * navigate, map or save options.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.main.R;
import com.zentatec.main.core.Address;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.server.ChromiumServer;
import com.zentatec.main.core.server.HTTPRequest;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.server.ServerRequestListener;
import com.zentatec.main.core.server.ServerResponse;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.adapter.LocationListAdapter;
import com.zentatec.main.util.CountryListBuilder;
import com.zentatec.main.util.ZentatecUtils;
import com.zentatec.main.util.StringUtils;

/**
 * Address entry view - Address screen.
 *
 */
public class EnterAddressWorkflow extends ActivityWorkflow
		implements
			ActivityHandler,
			ServerRequestListener,
			AdapterView.OnItemClickListener,
			AdapterView.OnItemLongClickListener {



	/* Dialogs IDs */
	private static final int DIALOG_SEARCH_ADDRESS = 1;
	private static final int DIALOG_OPTIONS = 2;

	/* Country list */
	private String[] countryLabelList; // data is bound to the list component

	/* Views */
	private View[] views = new View[2];
	/**
	 * Spinner whose positions index both countryLabelList and countryCodes; its selection listener
	 * sets countryCode and selectedCountryIndex.
	 */
	private Spinner countries;

	/* Variables */
	private String[] countryCodes; // internal used
	/**
	 * ISO code sent as address.countryISO; set by the spinner listener or restored from the saved
	 * index in onCreate.
	 */
	private String countryCode;
	/**
	 * -1 means no country chosen; the value is saved as the "countryName" preference and, when not
	 * -1, restores the spinner in onCreate.
	 */
	private int selectedCountryIndex = -1;
	/**
	 * Decoded search results; list positions from the adapter index straight into this array in
	 * both click handlers.
	 */
	private Location[] serverLocations;
	/**
	 * Set by a long press before DIALOG_OPTIONS is shown; the dialog title and handleOptions read
	 * it.
	 */
	private Location selectedLocation;

	/* Services */
	private Object serverRequestLock;

	/**
	 * The request whose response is awaited; compared by identity in serverRequestFinished and
	 * cleared once handled, always under serverRequestLock because the response arrives through
	 * the listener callback.
	 */
	private ServerRequest addressHTTPRequest;
	
	private ActivityWorkflow workflow;


	/**
	 * Kept so a new message cancels the one still showing instead of queuing behind it.
	 */
	private Toast messageToast;

	/**
	 * Constructs this Workflow.
	 */
	public EnterAddressWorkflow() {
		super();
	}
	
	/**
	 * @param localeCode
	 * @param codes
	 * @return The index corresponding to the local on the codes list, or 0 if
	 *         it is not in the list
	 */
	private int findCountryCodeByLocale(final String localeCode,
			final String[] codes) {
		// Returns the index of the first code matching ignoring case, or 0 when none does, so an
		// unknown country selects the first entry. With codes {"DE","AT","CH"}, "at" gives 1 and
		// "FR" gives 0, the same as a match on "DE".
		int result = 0;

		for (final String code : codes) {
			if (code.equalsIgnoreCase(localeCode)) {
				return result;
			}
			++result;
		}

		return 0;
	}
	

	private void handleAddressRequest(ServerResponse result) {
		// The progress dialog is removed on the UI thread first, so it closes whatever the
		// outcome.
		runOnUiThread(new Runnable() {
			public void run() {
				removeDialog(DIALOG_SEARCH_ADDRESS);
			}
		});
		synchronized (serverRequestLock) {
			// With the field cleared, a second response for the same request no longer matches in
			// serverRequestFinished and is only logged.
			this.addressHTTPRequest = null; // just clear it
		}

		// Transport failures are checked first; the server's result code is only read when the
		// HTTP exchange succeeded.
		if (result.getHttpError() != HTTPRequest.HTTP_ERROR_NONE) {
			SysLogFile.getInstance().saveLogs(
							new StringBuilder(" ENTER ADDRESS WORKFLOW: HTTP ERROR \n").append(result.getHttpErrorMessage()).toString());
			
			runOnUiThread(new Runnable() {
			      
			      public void run() {
			        Toast.makeText(EnterAddressWorkflow.this, 
				  					getResources().getString(R.string.serviceNotReachable),
				  					Toast.LENGTH_LONG).show();
			      }
			});
			
		} else {
			switch (result.getResultCode()) {
			case ChromiumServer.RESULT_CODE_NO_RESULT: {
				runOnUiThread(new Runnable() {
				      
				      public void run() {
				        // Cancelling the previous toast lets repeated empty searches replace the
				        // message rather than stack.
				        if (messageToast != null) {
				        	messageToast.cancel();
				        }
				        messageToast = Toast.makeText(getApplicationContext(),
				        		getResources().getString(
										R.string.infoSettings)
										+ "\n"
										+ getResources().getString(
												R.string.noResultsMessage),
										Toast.LENGTH_LONG);
				        messageToast.show();
				      }
				});
			} break;
			
			case ChromiumServer.RESULT_CODE_INACCURATE_RESULTS: {
				runOnUiThread(new Runnable() {
				      
				      public void run() {
				        Toast.makeText(EnterAddressWorkflow.this, R.string.messageInnacurateResults, Toast.LENGTH_LONG)
								.show();
				      }
				});
			} break;
			
			// RESULT_CODE_OK and RESULT_CODE_TOO_MANY_RESULTS carry results. With no data or a zero
			// count, nothing is shown and no message appears.
			case ChromiumServer.RESULT_CODE_OK:
			case ChromiumServer.RESULT_CODE_TOO_MANY_RESULTS:

				byte[] tmpData = result.getRawData();
				int numValues = result.getResultCount();

				if (tmpData != null && numValues > 0) {
					// Decoding runs on the thread that delivered the response; only the screen
					// switch is posted to the UI thread, which then reads serverLocations.
					serverLocations = ZentatecUtils.decodeLocationList(
							numValues, tmpData, result.getEncoding());
					
					runOnUiThread(new Runnable() {		      
					      public void run() {
					    	  showSearchResultsScreen();
					      }
					});
					
				} 
				break;

			// Service unavailable - on web service
			case ChromiumServer.RESULT_CODE_SERVICE_UNAVAILABLE:
				runOnUiThread(new Runnable() {
				      public void run() {
				        Toast.makeText(EnterAddressWorkflow.this, R.string.messageServiceUnavailable, Toast.LENGTH_LONG)
								.show();
				      }
				});
				
				break;

			default:
				// Unknown codes are logged with their text and shown to the user as a generic
				// address error.
				SysLogFile.getInstance().saveLogs(new StringBuilder("unexpected result code: ").append(result.getResultCode())
						.append(" | result text: \"").append(result.getResultText()).append('"').toString());
				
				runOnUiThread(new Runnable() {
				      public void run() {
				        Toast.makeText(EnterAddressWorkflow.this, R.string.addressErrorDefaultMessage, Toast.LENGTH_LONG)
								.show();
				      }
				});
				break;
			}
		}
	}

	/**
	 * methodId is the row position in the lastDestinationsOptions list: 0 starts navigation, 1
	 * shows the map, 2 saves the location. START_NAVIGATION_REQCODE and SAVE_ADDRESS_REQCODE are
	 * acted on in onActivityResult; SHOW_MAP_REQCODE is not handled there.
	 */
	private void handleOptions(int methodId) {
		Intent intent;
		switch (methodId) {
			case 0:
				intent = new Intent(this, StartNavigationWorkflow.class);
				// The destination gets a new Coordinate built from the selected one, while its
				// address object is passed on as is.
				Location location = new Location(new Coordinate(selectedLocation.coordinates.longitude, selectedLocation.coordinates.latitude), selectedLocation.address);
				intent.putExtra(StartNavigationWorkflow.BUNDLE_KEY_DESTINATION, location);
				this.startActivityForResult(intent, ActivitiesReqCodes.START_NAVIGATION_REQCODE);
				break;
			case 1:
				// The map screen is started only after these NavigationModel singleton settings
				// are in place.
				NavigationModel navigationModel = NavigationModel.getInstance();
				navigationModel.setNavigationMode(NavigationModel.MODE_NORMAL);
				navigationModel.setUsePoiPositionMarker(true);
				intent = new Intent(this, ShowMapWorkflow.class);
				intent.putExtra(ShowMapWorkflow.BUNDLE_KEY_CENTER_POSITION,	selectedLocation.coordinates);
				this.startActivityForResult(intent, ActivitiesReqCodes.SHOW_MAP_REQCODE);
				break;
			case 2:
				intent = new Intent(this, SaveLocationWorkflow.class);
				intent.putExtra(SaveLocationWorkflow.BUNDLE_KEY_SAVE_LOCATION, selectedLocation);
				this.startActivityForResult(intent, ActivitiesReqCodes.SAVE_ADDRESS_REQCODE);
				break;
			default: throw new RuntimeException("unexpected option method : " + methodId);
			}
		
		// Removing the dialog rather than dismissing it makes onCreateDialog build it anew on the
		// next long press, so its title follows the new selectedLocation. An unknown row throws
		// before reaching this line.
		this.removeDialog(DIALOG_OPTIONS);
	}

	/**
	 * Selects the location based on the currents country locale
	 */
	private void setCurrentCountryFromLocale(String[] codes) {
		// select locales' country
		int localSelection = this.findCountryCodeByLocale(getResources()
				.getConfiguration().locale.getCountry(), codes);
		// The device locale's country is looked up in codes; a country not in the list selects
		// index 0.
		countries.setSelection(localSelection);
	}
	
	
	private void showSearchResultsScreen() {
		// Replaces the content with the results layout; the entry form survives in views[0] so
		// back can restore it with its typed text.
		setContentView(R.layout.addressresults);
		
		((TextView) this.findViewById(R.id.addressResultTitle)).setVisibility(View.GONE);
		((LinearLayout) this.findViewById(R.id.addressResultHeader)).setVisibility(View.VISIBLE);
		
		TextView counterView = (TextView) EnterAddressWorkflow.this
				.findViewById(R.id.addressResultCounter);
		
		// Picks the plural label for more than one match: three matches show "3 " plus
		// resultsLabel, a single one "1 " plus resultLabel.
		if (serverLocations.length > 1) {
			counterView.setText(serverLocations.length
					+ " "
					+ getResources()
							.getString(R.string.resultsLabel));
		} else {
			counterView.setText(serverLocations.length
					+ " "
					+ getResources()
							.getString(R.string.resultLabel));
		}
		LocationListAdapter adapter = new LocationListAdapter(
				EnterAddressWorkflow.this, serverLocations);
		ListView resultList = (ListView) EnterAddressWorkflow.this
				.findViewById(R.id.addressResultList);
		resultList.setAdapter(adapter);
		// Both listeners are this activity: a tap goes to onItemClick, a long press to
		// onItemLongClick.
		resultList.setOnItemClickListener(EnterAddressWorkflow.this);
		resultList.setOnItemLongClickListener(EnterAddressWorkflow.this);

		// Making the results container the current view is what lets handleBackCommand return to
		// the form instead of finishing.
		EnterAddressWorkflow.this.setCurrentView(EnterAddressWorkflow.this.findViewById(R.id.addressResults));
	}

	/**
	 * Set on each search from whether a house number was entered, and passed with the following
	 * result picks.
	 */
	boolean houseNumberEntered = false;

	/**
	 * Validation of the input data
	 */
	private void validateInputs() {
		// Hides the keyboard so the progress dialog and results are not covered.
		InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		input.hideSoftInputFromWindow(((EditText) this
				.findViewById(R.id.cityPC)).getWindowToken(), 0);
		// Clears the static flag so the next onCreate no longer resets the saved country because
		// of a locale change.
		SoundfilesDownloadWorkflow.localeChanged = false;
		UserPreferences prefs = UserPreferences.getInstance();
		prefs.setContext(this);
		Address address = new Address();
		address.city = ((EditText) this.findViewById(R.id.cityPC))
				.getText().toString();
		address.street = ((EditText) this.findViewById(R.id.street))
				.getText().toString();
		address.houseNumber = ((EditText) this.findViewById(R.id.houseNumber))
				.getText().toString();

		// check if house number was entered
		houseNumberEntered = false;
		if (address.houseNumber != null && address.houseNumber.length() > 0) {
			houseNumberEntered = true;
		}
		address.countryISO = this.countryCode;
		// The country index and the raw city field text are saved before any postal code split, so
		// onCreate restores the text exactly as typed.
		prefs.setPreference("countryName",
				selectedCountryIndex);
		prefs.setPreference("cityName", address.city);
		prefs.savePreferences();
		// create a location instance, which contains the preferences info that
		// were
		// filled by the user

		Location lastLocation = new Location();
		// Rebuilds the previously stored home address from preferences to compare with what was
		// typed.
		lastLocation.address.country = prefs
				.getStringPreference("country");
		lastLocation.address.city = prefs
				.getStringPreference("city");
		lastLocation.address.postalCode = prefs
				.getStringPreference("postalCode");
		lastLocation.address.street = prefs
				.getStringPreference("street");
		lastLocation.address.houseNumber = prefs
				.getStringPreference("houseNumber");

		// this is from TakeMeHomeWorkflow
		if (this.getCallingActivity() != null
				&& this.getCallingActivity().getClassName()
						.equals(TakeMeHomeWorkflow.class.getName())
				&& address.equals(lastLocation.address)) {
			// When a home-address caller gets back its own unchanged address, the stored fields
			// are set as the result; the method still goes on to validate and search.
			Bundle bundle = new Bundle();
			bundle.putString("country",
					lastLocation.address.country);
			bundle.putString("city",
					lastLocation.address.city);
			bundle.putString("postalCode",
					lastLocation.address.postalCode);
			bundle.putString("street",
					lastLocation.address.street);
			bundle.putString("houseNumber",
					lastLocation.address.houseNumber);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			this.setResult(RESULT_OK, intent);
		}
		// if it's not form take me home
		else {
			// city field could be a postal code
			if (StringUtils.containsNumber(address.city)) {
				// When StringUtils finds a number in the field it is taken as a postal code:
				// "10115" becomes postalCode "10115" with an empty city, while "Berlin" stays the
				// city with an empty postalCode.
				address.postalCode = address.city.trim();
				prefs.setPreference("zip",
						address.postalCode);
				address.city = "";
			} else {
				address.postalCode = "";
				address.city = address.city.trim() == null ? "" : address.city
						.trim();
			}
		}

		// check if data is correct
		if (2 > address.countryISO.length()
				|| (2 > address.city.length() && 2 > address.postalCode
						.length())) {
			// Input passes only with a country code of at least two characters and a city or
			// postal code of at least two; city "B" with no postal code shows the
			// insufficient-input toast.
			if (messageToast != null) {
	        	messageToast.cancel();
	        }
	        messageToast = Toast.makeText(getApplicationContext(),
	        		getResources().getString(R.string.infoSettings)
							+ "\n"
							+ getResources().getString(
									R.string.insufficientInputError),
							Toast.LENGTH_SHORT);
	        messageToast.show();

		} else { // request locations from the server
			// The progress dialog is shown before the request starts; handleAddressRequest removes
			// it when the response arrives.
			this.showDialog(DIALOG_SEARCH_ADDRESS);
			synchronized (serverRequestLock) {
				// Passing this as listener routes the response to serverRequestFinished; the
				// returned request is stored under the lock so that callback can match it.
				this.addressHTTPRequest = ChromiumServer.getInstance()
						.requestNamesList(address, true, 20, 3, this);
			}
		}
	}

	

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Logs every key code with the id of the current view.
		SysLogFile.getInstance().saveLogs(
				new StringBuilder("dispatch key event ").append(event.getKeyCode())
						.append(" 1 ").append(this.getCurrentView().getId())
						.append(" 2131427419").toString());
		boolean dispatched = false;
		// Only the back key's press is consumed and routed to handleBackCommand, returning true;
		// other events go to the superclass and this method returns false for them.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			handleBackCommand();
			dispatched = true;
		} else {
			super.dispatchKeyEvent(event);
		}
		return dispatched;
	}

	@Override
	public void handleBackCommand() {
		// Views other than the entry form and the results list ignore back.
		switch (getCurrentView().getId()) {
		case R.id.enteraddress: {
			// Leaving from the form reports RESULT_OK without data.
			this.setResult(RESULT_OK);
			finish();
		}
			break;

		case R.id.addressResults:
			// Reinstalls the saved form view so city, street and house number keep their text.
			this.setCurrentView(views[0]);
			this.setContentView(getCurrentView());
			break;
		}

	}

	public void handleCommand(View source) {
		switch (source.getId()) {
		// Only the search button is handled here; it starts validation and the request.
		case R.id.searchButton:
			validateInputs();
			break;
		}

	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// After navigation returns, the entry form is shown again rather than the results
			// list.
			case ActivitiesReqCodes.START_NAVIGATION_REQCODE:
				this.setCurrentView(views[0]);
				this.setContentView(getCurrentView());
				break;
			case ActivitiesReqCodes.SAVE_ADDRESS_REQCODE:
				// A saved location ends this screen, reporting RESULT_OK.
				this.setResult(RESULT_OK);
				finish();
				break;
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets a static flag on NavigationWorkflow that is shared across screens.
		NavigationWorkflow.returnFromAnotherWorkflow = true;
		this.setContentView(R.layout.enteraddress);

		// The lock is created here and nulled in onDestroy; serverRequestFinished checks for null
		// to drop responses arriving after that.
		serverRequestLock = new Object();
		workflow = this;
		
		countries = (Spinner) this.findViewById(R.id.countries);
		final Configuration config = getResources().getConfiguration();

		final String osCurrentLanguage = config.locale.getLanguage(); 

		UserPreferences prefs = UserPreferences.getInstance();
		selectedCountryIndex = prefs
				.getIntPreference("countryName");

		// Codes and labels come from the same builder and are indexed in parallel by spinner
		// position.
		countryCodes = CountryListBuilder.getInstance().getCountryCodesList();
		countryLabelList = CountryListBuilder.getInstance().getCountryList();

		// (context, layout, data)
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countryLabelList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		countries.setAdapter(adapter);

		// The country is reset from the device locale when none was saved, when the language
		// differs from the stored "english" preference, or after a locale change; the saved
		// country, city and zip are then cleared too.
		if (selectedCountryIndex == -1 || !osCurrentLanguage.equalsIgnoreCase(prefs.getStringPreference("english")) ||SoundfilesDownloadWorkflow.localeChanged ) {
			setCurrentCountryFromLocale(countryCodes);

			prefs.setPreference("countryName",
					-1);
			prefs.setPreference("cityName", null);
			prefs.setPreference("zip", null);
			prefs.savePreferences();
		} else {
			countries.setSelection(selectedCountryIndex);
			// A saved index is used directly for both the spinner and countryCode, so it has to
			// lie within countryCodes.
			countryCode = countryCodes[selectedCountryIndex];

			String cityName = prefs
					.getStringPreference("cityName");

			// The saved city text wins; the zip preference fills the field only when no city is
			// stored.
			if (cityName != null) {
				((EditText) this.findViewById(R.id.cityPC))
						.setText(cityName);
			} else {
				String zip = prefs.getStringPreference("zip");
				if (zip != null) {
					((EditText) this.findViewById(R.id.cityPC)).setText(zip);
				}
			}
		}

		// set listener on item selected

		countries
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Re-reads the code list with the application context on every selection,
						// then takes the code at the chosen position.
						CountryListBuilder.getInstance().setContext(
								applicationContext);
						String[] countryIsoTemp = CountryListBuilder
								.getInstance().getCountryCodesList();
						countryCode = countryIsoTemp[position];
						selectedCountryIndex = position;
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Keeps the form view so the results screen can later be swapped back to it.
		views[0] = this.findViewById(R.id.enteraddress);
		this.setTitle(R.string.enteraddress_label);
		this.setCurrentView(views[0]);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_SEARCH_ADDRESS:
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setTitle(getResources().getString(R.string.dataTransferMessage));
				progress.setMessage(getResources().getString(R.string.requestingLocations));
				progress.setIndeterminate(true);
				// Cancelling only removes the dialog; the request stays stored and its response is
				// still handled.
				progress.setCancelable(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						EnterAddressWorkflow.this.removeDialog(DIALOG_SEARCH_ADDRESS);
					}
				});

				return progress;

			case DIALOG_OPTIONS:
				final AlertDialog dia = new AlertDialog(this, R.style.skoDialogTheme) 
				{

					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
					}

				};
				dia.setIcon(R.drawable.alert_dialog_icon);
				dia.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						EnterAddressWorkflow.this.removeDialog(DIALOG_OPTIONS);
					}
				});
				// The title needs selectedLocation with non-null street, city and postal code, set
				// by onItemLongClick before showDialog.
				dia.setTitle(new StringBuilder(selectedLocation.address.street.toString())
						.append("\n").append(selectedLocation.address.city.toString()).append("\n")
						.append(selectedLocation.address.postalCode.toString()).toString());

				dia.setButton(AlertDialog.BUTTON_NEGATIVE,

				this.getResources().getString(R.string.cancelLabel),

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Removing rather than dismissing makes the next showDialog rebuild the
						// dialog for the new selection.
						EnterAddressWorkflow.this.removeDialog(DIALOG_OPTIONS);
					}
				});
				ListView listView = new ListView(dia.getContext());

				// Rows come from the lastDestinationsOptions array; the row position is what
				// handleOptions switches on.
				listView.setAdapter(new ArrayAdapter<String>(this,
						R.layout.simple_list_item_single_choice, getResources()
								.getStringArray(
										R.array.lastDestinationsOptions)));
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int which, long itemId) {
						handleOptions(which);
					}
				});
				dia.setView(listView);
				return dia;
			default:
				return null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// clear fields
		views = null;
		serverLocations = null;
		countryCode = null;
		addressHTTPRequest = null;
		countries = null;
		// Nulling the lock makes later server callbacks return without touching the destroyed
		// activity.
		serverRequestLock = null;
		workflow = null;
		messageToast = null;
	}


	/**
	 * Method is called when item from list is clicked
	 * 
	 * @param parent
	 *            - the adapter view which was clicked
	 * @param view
	 *            - the selected view
	 * @param position
	 *            - the position of the list item clicked
	 * @param id
	 *            - the id of the selected item
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The caller decides the outcome: a home-address caller gets the picked address and
		// coordinates back, a favorites caller goes on to saving, any other caller starts
		// navigation.
		if (this.getCallingActivity() != null
				&& this.getCallingActivity().getClassName()
						.equals(TakeMeHomeWorkflow.class.getName())) {
			Bundle bundle = new Bundle();
			bundle.putString("country",
					serverLocations[position].address.country);
			bundle.putString("city",
					serverLocations[position].address.city);
			bundle.putString("postalCode",
					serverLocations[position].address.postalCode);
			bundle.putString("street",
					serverLocations[position].address.street);
			bundle.putString("houseNumber",
					serverLocations[position].address.houseNumber);
			// Coordinates travel as decimal strings built by StringBuilder, unlike the address
			// fields.
			bundle.putString("longitude",
					new StringBuilder().append(serverLocations[position].coordinates.longitude).toString());
			bundle.putString("latitude",
					new StringBuilder().append(serverLocations[position].coordinates.latitude).toString());
			Intent intent = new Intent();
			intent.putExtras(bundle);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
		// this is called from the favorites selection
		else if (this.getCallingActivity() != null
				&& this.getCallingActivity().getClassName()
						.equals(SelectFavoritesWorkflow.class.getName())) {

			Intent intent = new Intent(this, SaveLocationWorkflow.class);
			Location location = new Location(new Coordinate(serverLocations[position].coordinates.longitude, serverLocations[position].coordinates.latitude), serverLocations[position].address);
			intent.putExtra(SaveLocationWorkflow.BUNDLE_KEY_SAVE_LOCATION, location);

			this.startActivityForResult(intent, ActivitiesReqCodes.SAVE_ADDRESS_REQCODE);
			// This activity finishes right away, so SAVE_ADDRESS_REQCODE never reaches its
			// onActivityResult from this path.
			this.finish();
		}

		else {
			Intent intent = new Intent(this, StartNavigationWorkflow.class);
			Location location = new Location(new Coordinate(serverLocations[position].coordinates.longitude, serverLocations[position].coordinates.latitude), serverLocations[position].address);
			// houseNumberEntered from the last search marks whether the destination is a full
			// address.
			location.isAddress = houseNumberEntered;
			intent.putExtra(StartNavigationWorkflow.BUNDLE_KEY_DESTINATION, location);
			intent.putExtra("isDestination", houseNumberEntered);
			this.startActivityForResult(intent, ActivitiesReqCodes.START_NAVIGATION_REQCODE);
		}

	}

	/**
	 * Method is called when item from list is long clicked
	 * 
	 * @param parent
	 *            - the adapter view which was clicked
	 * @param view
	 *            - the selected view
	 * @param position
	 *            - the position of the list item clicked
	 * @param id
	 *            - the id of the selected item
	 * @return True if the callback consumed the long click, false otherwise.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view,
			int position, long id) {
		SysLogFile.getInstance().saveLogs(new StringBuilder("Index of selected location is ").append(position).toString());

		// Remembers the match for the dialog; returning true consumes the long press so
		// onItemClick does not also fire.
		selectedLocation = serverLocations[position];
		this.showDialog(DIALOG_OPTIONS);
		return true;
	}

	@Override
	public void serverRequestFinished(ServerResponse result) {
		ServerRequest request = result.getServerRequest();
		ServerRequest currentAddressRequest;

		// Reads the lock into a local once, since onDestroy can null the field.
		Object lock = serverRequestLock;
		if (lock == null) {
			return;
		}
		synchronized (lock) {
			currentAddressRequest = this.addressHTTPRequest;
		}

		// Identity comparison drops responses to older or already cleared requests; they are only
		// logged.
		if (request == currentAddressRequest) {
			handleAddressRequest(result);
		} else {
			SysLogFile.getInstance().saveLogs(new StringBuilder("unexpected server request: ").append(request).toString());
		}
	}

	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("com.zentatec.main.ui.workflow.EnterAdressWorkflow");
		strBuilder.append('[');
		strBuilder.append(applicationContext);
		strBuilder.append(applicationContext == null ? "=null" : "applicationContext" + applicationContext.toString());
		return strBuilder.toString();
	}
}
