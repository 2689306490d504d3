/*
 * Runs the steps before navigation as an activity: it handles the sound files step when needed,
 * restarts the positioner, waits for a valid GPS fix, checks the air distance to the destination,
 * and lets the user pick car or pedestrian mode and confirm the legal screen. It then requests an
 * ad and, once that answer arrives, a route, before opening the map. Each step is a child activity
 * started with startActivityForResult, and onActivityResult dispatches on the request code to the
 * next step, so the sequence of request codes is the control path. Server answers arrive through
 * serverRequestFinished, which matches the finished request by identity against fields guarded by
 * serverRequestsLock. State passes between steps through the destination from the launch extras,
 * the NavigationModel and UserPreferences singletons and the static ad bitmap.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.Address;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.LocationBook;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.RouteProfile;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.advisor.Advisor;
import com.zentatec.main.core.advisor.TAdvisorContext;
import com.zentatec.main.core.advisor.TDistanceUnit;
import com.zentatec.main.core.positioning.Positioner;
import com.zentatec.main.core.positioning.RawPositionHistory;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.core.server.ChromiumServer;
import com.zentatec.main.core.server.HTTPRequest;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.server.ServerRequestListener;
import com.zentatec.main.core.server.ServerResponse;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.recordstore.RecordStoreException;
import com.zentatec.main.util.SphereGeo;
import com.zentatec.main.util.StreamReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Workflow that starts navigation with all required checks.
 */
public class StartNavigationWorkflow extends ActivityWorkflow implements ServerRequestListener {
  
	/**
	 * Static, so every instance shares it; the static initializer sets it to true, and it is
	 * checked before the legal info layout is shown.
	 */
	private static boolean showLegalInfoScreen;
	/**
	 * Ad image decoded from the last ads response; it is static and read by onCreateDialog when
	 * the starting-route dialog is built.
	 */
	public static Bitmap addsBmImg;
	/**
	 * Extras key under which onCreate reads the destination Location; when the activity is started
	 * without extras it finishes at once.
	 */
	public static String BUNDLE_KEY_DESTINATION = "destination";
	
	public static final String IS_DESTINATION_POI = "isDestination";
	/**
	 * Progress dialog created by showPleaseWait and dismissed when the ads response is handled; it
	 * is null until the first ads request.
	 */
	private ProgressDialog pleaseWaitDlg;
	/**
	 * Ad link read from the ads response; it is passed to the map as the addUrl extra and opened
	 * when the ad image is tapped.
	 */
	private String urlAds;

	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; the starting-route
	 * dialog shows the ad while the route is being requested.
	 */
	private static final int STARTING_ROUTE_DIALOG = 0;
	private static final int DIALOG_SHOW_ERROR = 1;
	private static final int DIALOG_SHOW_ERROR_BEFORE_NAV = 2;
	/**
	 * Air-distance limits in meters under which the mode choice screen is offered; the
	 * distanceFormat preference decides which one applies.
	 */
	private static final double PEDESTRIAN_MODE_LIMIT_KM = 5000;  //5000m
	private static final double PEDESTRIAN_MODE_LIMIT_MI = 4828.032; //3miles in meters 
	/**
	 * Air distance under which start and destination count as identical; the test is strictly less
	 * than, so 20 m gives the identical-points error while 31 m passes on.
	 */
	private final int MIN_DISTANCE_BETWEEN_START_AND_DEST = 31;
	/**
	 * Destination from the launch extras; it is stored as the last destination, placed at index 1
	 * of the route destinations, and used for the distance check and the ads request.
	 */
	private Location destination;
	/**
	 * Separate lock created in onCreate; in this class it is only taken around the assignment of
	 * reverseAddressRequest.
	 */
	private Object serverRequestLock;
	/**
	 * Reverse-address request started after the GPS fix; serverRequestFinished recognizes its
	 * answer and does nothing with it.
	 */
	private ServerRequest reverseAddressRequest;

	private ServerRequest addsRequest; // the last active add request
	private ServerRequest requestRouteRequest; // the last active RRR
	// synchronizes access to requestRouteRequest
	private final Object serverRequestsLock;

	/**
	 * Route response bytes as text, or null when the response had no raw data; passed to the map
	 * as the osmUrl extra.
	 */
	private String osmServerReuest;

	// shown error title, if any
	private String navigationErrorTitle;

	// shown error message, if any
	private String navigationErrorMessage;

	// Workflows
	private ActivityWorkflow waitForValidGPSPositionWorkflow;
	private ActivityWorkflow showMapWorkflow;
	private ActivityWorkflow pedestrianNavigationWorkflow;
	private ActivityWorkflow startPositionerWorkflow;
	
	/**
	 * The final lock must be assigned here; all other state is set up in onCreate and the later
	 * steps.
	 */
	public StartNavigationWorkflow() {
	    serverRequestsLock = new Object();
	}

	static {
		// Runs once, when the class is first used, so the native library is loaded before any
		// instance exists.
		System.loadLibrary("skobblergl");
		showLegalInfoScreen = true;
	}
	
	/**
	 * Entry point of the workflow.
	 */
	void doWorkflow() {
		/* Start workflow with check of GPS module */
		checkGPSModule();
	}
	
	/**
	 * Delegates to restartGPSWithCellIDUsage with false; the workflow continues when
	 * START_POSITIONER_REQCODE comes back.
	 */
	private void checkGPSModule(){
		restartGPSWithCellIDUsage(false);
	}
	
	/**
	 * If the check for GPS has been successfully finished the workflow
	 * continues with the check if the positioning is valid or a timeout
	 * occurred
	 */
	private void doWorkflowFurther() {
		// The destination is recorded and persisted in the location book before any later step can
		// fail.
		LocationBook.getInstance().addLastDestination(destination);
		LocationBook.save();
		// Placeholder start entry named GPS; requestRoute later fills its coordinates from the
		// last raw position, while index 1 holds the destination.
		Location startLocation = new Location();
		startLocation.category = 9;
		startLocation.names = new String[] { "GPS" };
		NavigationModel.getInstance().setDestinations(new Location[] { startLocation, destination });
		// initialize Advisor with user preferences
		UserPreferences preferences = UserPreferences.getInstance();
		preferences.setContext(StartNavigationWorkflow.this);
		// The advisor context is rebuilt from the distanceFormat preference: the mile/yard value
		// selects one distance unit, and every other value selects the other.
		TAdvisorContext advisorContext = new TAdvisorContext();
		if (UserPreferences.DISTANCEFORMAT_MILEYARD == preferences.getIntPreference("distanceFormat")) {
		  advisorContext.iDistanceUnit = new TDistanceUnit(1, 7);
		} else {
		  advisorContext.iDistanceUnit = new TDistanceUnit(0, 6);
		}
		Address address = destination.address;
		advisorContext.iDestPOI = destination.isAddress;
		// A destination not marked as an address counts as a POI when it has neither address nor
		// POI name, an address with a non-empty house number or cross street, or a non-empty POI
		// name; for example, an address with an empty house number, no cross street and a null POI
		// name gives false.
		if (!advisorContext.iDestPOI) {
			// Destination should be address or POI.
			// Treat it as POI if it has the name.
			advisorContext.iDestPOI = (address == null && destination.poiName == null)
			    || (address != null && ((address.houseNumber != null && address.houseNumber.length() != 0) || (address.crossStreet != null && address.crossStreet
			        .length() != 0))) || (destination.poiName != null && destination.poiName.length() != 0);
		}
		Advisor.getInstance().setContext(advisorContext);
		UserPreferences.getInstance().setContext(StartNavigationWorkflow.this);
		SysLogFile.getInstance().saveLogs("Start wait for GPS");
		Intent intent = new Intent(this, WaitForValidGPSWorkflow.class);
		// WAIT_VALID_GPS_REQCODE: the GPS result is handled in onActivityResult.
		startActivityForResult(intent, ActivitiesReqCodes.WAIT_VALID_GPS_REQCODE);
	}
	
	/**
	 * The log line is written on every call, but the layout is set only while the static flag
	 * holds; the layout's OK button continues in handleItemClick.
	 */
	private void showLegalInfoScreen() {
	  	SysLogFile.getInstance().saveLogs("The LEGAL INFO SCREEN IS SHOWN");
	  	if(showLegalInfoScreen)
	  		setContentView(R.layout.legalinfo);
	}

	/**
	 * Handles the finished ads request.
	 */
	private void handleAddsRequestFinished(ServerResponse response) {
		// Clearing the field under the lock first means this finished request no longer matches
		// the ads branch in serverRequestFinished.
		synchronized (serverRequestsLock) {
			addsRequest = null;
		}
		/* Remove last information dialogue */
		if(pleaseWaitDlg != null)
			pleaseWaitDlg.dismiss();
		// On an HTTP error or any result other than RESULT_CODE_OK no ad dialog is shown, but
		// routing still proceeds from serverRequestFinished.
		if (response.getHttpError() == HTTPRequest.HTTP_ERROR_NONE) { // no HTTP error
			switch (response.getResultCode()) {
			case ChromiumServer.RESULT_CODE_OK: 			
				byte rawData[] = response.getRawData();
				// Missing data shows the default error, yet serverRequestFinished still goes on to
				// call requestRoute after this method returns.
				if (rawData == null) {
					showErrorScreen(getResources().getString(R.string.navigationErrorDefaultTitle), getResources().getString(R.string.navigationErrorDefaultMessage));
					break;
				}
				try {
					// The buffer is read big-endian: an unsigned short version and two ints are
					// skipped, then the ad URL string and the ad image follow. A buffer too short
					// for this header throws EOFException, which is an IOException and is only
					// logged, so no ad dialog appears.
					DataInputStream dataInputStreamBigEndian = new DataInputStream(new ByteArrayInputStream(rawData));
					/* version */
					dataInputStreamBigEndian.readUnsignedShort();
					/* serverResponse length */
					dataInputStreamBigEndian.readInt();
					/* ad size */
					dataInputStreamBigEndian.readInt();	
					urlAds =  StreamReader.readString(dataInputStreamBigEndian, 1);
					addsBmImg = (StreamReader.readImage(dataInputStreamBigEndian, 3)).getBitmap();
					// showDialog has to run on the UI thread. handleRRRFinished removes this
					// dialog after every route result, so each new showDialog rebuilds it with the
					// current bitmap.
					this.runOnUiThread(new Runnable() {				  
					  @Override
					  public void run () {
					    showDialog(STARTING_ROUTE_DIALOG);
					  }
					});
					
				} catch (IOException exc) {
					exc.printStackTrace();
					SysLogFile.getInstance().saveLogs("IOException  "+exc.getMessage());

				}
				break;
			}
		} 
	}

	/**
	 * Handles the finished route request. Continues the
	 * workflow on OK result and shows error messages otherwise.
	 * 
	 * @param response the server's response
	 */
	private void handleRRRFinished(ServerResponse response) {
		synchronized (serverRequestsLock) {
			requestRouteRequest = null;
		}
		// Any HTTP error shows the default title with an empty message, whatever the result code
		// says.
		if (response.getHttpError() != HTTPRequest.HTTP_ERROR_NONE) {
				removeDialog(STARTING_ROUTE_DIALOG);
				showErrorScreen(getResources().getString(R.string.navigationErrorDefaultTitle), "");
		} else {
			int resultCode = response.getResultCode();
			switch (resultCode) {
			case ChromiumServer.RESULT_CODE_OK: 
				byte[] rawData = response.getRawData();
				if (rawData == null) {
					osmServerReuest = null;
				} else {
					// The String constructor turns the bytes into text with the platform default
					// charset.
					osmServerReuest = new String(rawData);
				}

				SysLogFile.getInstance().saveLogs("Route server request finished " + NavigationModel.getInstance().getNavigationMode());
				// The response's geo atom and route counts go to the route array manager before
				// the map is opened.
				RouteArrayManager.getInstance().setRouteArrayInformation(response.getGeoAtomsCount(), response.getRoutesCount());
				NavigationModel navigationModel = NavigationModel.getInstance();

				switch (navigationModel.getNavigationMode()) {
				case NavigationModel.MODE_NORMAL: // car navigation
					SysLogFile.getInstance().saveLogs("CAR NAVIGATION ");
					// Car mode turns the POI position marker off; the pedestrian case leaves that
					// setting as it was.
					navigationModel.setUsePoiPositionMarker(false);
					break;
				case NavigationModel.MODE_PEDESTRIAN: // pedestrian navigation
					SysLogFile.getInstance().saveLogs("PEDESTRIAN  NAVIGATION ");
					break;
				default:
					// The only modes set in this class are normal and pedestrian; any other value
					// throws here.
					throw new RuntimeException("unexpected case: " + navigationModel.getNavigationMode());
				}

                // The map screen receives the navigation mode, the route text and the ad link as
                // extras.
                Intent showNavMap=new Intent(this,ShowMapWorkflow.class);
				showNavMap.putExtra("navMode",NavigationModel.getInstance().getNavigationMode());
				showNavMap.putExtra("osmUrl",osmServerReuest);
				showNavMap.putExtra("addUrl",urlAds);
				// SHOW_MAP_REQCODE makes onActivityResult finish this workflow when the map screen
				// returns, whatever its result.
				startActivityForResult(showNavMap, ActivitiesReqCodes.SHOW_MAP_REQCODE);
				break;
			case ChromiumServer.RESULT_CODE_NO_ROUTE: 
				removeDialog(STARTING_ROUTE_DIALOG);
				showErrorScreen(getResources().getString(R.string.navigationErrorNoRouteTitle), getResources().getString(R.string.navigationErrorNoRouteMessage));
				break;
			case ChromiumServer.RESULT_CODE_INVALID_START_POINT: 
				removeDialog(STARTING_ROUTE_DIALOG);
				showErrorScreen(getResources().getString(R.string.navigationErrorInvalidStartTitle), getResources().getString(R.string.navigationErrorInvalidStartMessage));
				break;
			case ChromiumServer.RESULT_CODE_INVALID_DESTINATION_POINT: 
				removeDialog(STARTING_ROUTE_DIALOG);
				showErrorScreen(getResources().getString(R.string.navigationErrorInvalidDestinationTitle), getResources().getString(R.string.navigationErrorInvalidDestinationMessage));
				break;
			case ChromiumServer.RESULT_CODE_SAME_POINT: 
				removeDialog(STARTING_ROUTE_DIALOG);
				showErrorScreen(getResources().getString(R.string.navigationErrorIdenticalTitle), getResources().getString(R.string.navigationErrorIdenticalMessage));
				break;
			case ChromiumServer.RESULT_CODE_ZERO_SPEED_ON_START: 
				removeDialog(STARTING_ROUTE_DIALOG);
				showErrorScreen(getResources().getString(R.string.navigationErrorZeroSpeedStartTitle), getResources().getString(R.string.navigationErrorZeroSpeedStartMessage));
				break;
			case ChromiumServer.RESULT_CODE_ZERO_SPEED_ON_DESTINATION: 
				removeDialog(STARTING_ROUTE_DIALOG);
				showErrorScreen(getResources().getString(R.string.navigationErrorZeroSpeedDestTitle), getResources().getString(R.string.navigationErrorZeroSpeedDestMessage));
				break;
			case ChromiumServer.RESULT_CODE_ISOLATED_START_AREA: 
				showErrorScreen(getResources().getString(R.string.navigationErrorIsolatedStartTitle), getResources().getString(R.string.navigationErrorIsolatedStartMessage));
				break;
			case ChromiumServer.RESULT_CODE_ISOLATED_DESTINATION_AREA: 
				showErrorScreen(getResources().getString(R.string.navigationErrorIsolatedDestTitle), getResources().getString(R.string.navigationErrorIsolatedDestMessage));
				break;
			default:
				// Unknown codes are logged together with the server's result text and then shown
				// as the default error.
				SysLogFile.getInstance().saveLogs("unexpected result code: " + resultCode + " | result text: \""+response.getResultText()+ "\"");
				removeDialog(STARTING_ROUTE_DIALOG);
				showErrorScreen(getResources().getString(R.string.navigationErrorDefaultTitle), getResources().getString(R.string.navigationErrorDefaultMessage));
				break;
			}
		}
		// This final dismiss runs on every path, including RESULT_CODE_ISOLATED_START_AREA and
		// RESULT_CODE_ISOLATED_DESTINATION_AREA, which do not dismiss inside the switch. The dialog
		// is removed, which also does nothing when it was never shown (no ad).
		removeDialog(STARTING_ROUTE_DIALOG);
	}

	private void restartGPSWithCellIDUsage(boolean useCellId) {
		// The positioner is closed first so it starts afresh; START_POSITIONER_REQCODE continues in
		// doWorkflowFurther.
		Positioner.closePositioner();
		startActivityForResult(new Intent(this, StartPositionerWorkflow.class), ActivitiesReqCodes.START_POSITIONER_REQCODE);
	}

	/**
	 * Moves each child activity's result on to the next step by request code; request codes not
	 * listed here are ignored after the superclass call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ActivitiesReqCodes.START_POSITIONER_REQCODE: // positioner started
			
			// This path does not check resultCode, so the workflow moves on to waiting for GPS
			// whatever the positioner step returned.
			doWorkflowFurther();
			break;		
		case ActivitiesReqCodes.WAIT_VALID_GPS_REQCODE: // waiting for a valid GPS position finished
			if (resultCode == RESULT_OK) {
			  NavigationModel navModel = NavigationModel.getInstance();
	          UserPreferences prefs = UserPreferences.getInstance();
	          prefs.setContext(StartNavigationWorkflow.this);
	          // The reverse-address request uses the current raw position; its answer is matched
	          // and dropped in serverRequestFinished.
	          synchronized (serverRequestLock) 
	           {
	                reverseAddressRequest = ChromiumServer.getInstance().requestReverseAddressRequest(
	                    NavigationModel.getInstance().getRawPosition().longitude,
	                    NavigationModel.getInstance().getRawPosition().latitude, StartNavigationWorkflow.this);
	           }
	          
	            // Air distance between the last raw history position and the destination, compared
	            // with limits that the log text gives in meters.
	            double airDistance = SphereGeo.DistanceBetween(navModel.getRawPositionHistory().getLast(), destination.coordinates);
	            
	            double pedestrianModeLimitMeters;

	            // Only the km/meter format selects 5000; every other value, including mile/yard,
	            // selects 4828.032.
	            if (UserPreferences.getInstance().getIntPreference("distanceFormat") == UserPreferences.DISTANCEFORMAT_KMMETER) {
	            	pedestrianModeLimitMeters = PEDESTRIAN_MODE_LIMIT_KM;
	            } else {
	            	pedestrianModeLimitMeters = PEDESTRIAN_MODE_LIMIT_MI;
	            }
	            
	            SysLogFile.getInstance().saveLogs("Pedestrian mode limit " + pedestrianModeLimitMeters);
	            SysLogFile.getInstance().saveLogs("airDistance " + airDistance);

	            // For example, with the km format an air distance of 20 shows the identical-points
	            // error, 3000 shows the mode choice because 5000 > 3000, and 6000 goes to the
	            // legal info screen.
	            if (airDistance < MIN_DISTANCE_BETWEEN_START_AND_DEST) {
	  				SysLogFile.getInstance().saveLogs("Showing Error Screen with the message: " + getResources().getString(R.string.navigationErrorIdenticalMessage)
	  								+ ". Between Start and Destination Points is " + airDistance + " meters, less than " + MIN_DISTANCE_BETWEEN_START_AND_DEST + " meters. ");
	  				
	  				showErrorScreenBeforeNav(getResources().getString(R.string.navigationErrorIdenticalTitle),
	  								getResources().getString(R.string.navigationErrorIdenticalMessage));
	            } else if (pedestrianModeLimitMeters > airDistance) {
	                    SysLogFile.getInstance().saveLogs("SHOULD SHOW NAVIGATION MODE SELECTION");
	                    setContentView(R.layout.choosenavigation); 	                    
	                    TextView pedestrianModeMsg = (TextView) findViewById(R.id.chooseNavModeTV);	                    
	                    UserPreferences.getInstance();
						String msg;
						int pedestrianDistanceLimit = 0;
						String distanceInstruction = "";
	            		
		                if (prefs.getIntPreference("distanceFormat") == UserPreferences.DISTANCEFORMAT_KMMETER) {
		                	distanceInstruction = getResources().getString( R.string.distanceFormatKmLabel );
		                	pedestrianDistanceLimit = 5;
		                } else {
		                	distanceInstruction = getResources().getString( R.string.distanceFormatMilesLabel);
		                	pedestrianDistanceLimit = 3;
		                }		                
		                // The instruction text gets the limit in whole units, 5 for km or 3 for
		                // miles, followed by the matching unit label.
		                msg = String.format(getResources().getString(R.string.messagePedestrianModeInstruction),new Object[]{ pedestrianDistanceLimit, distanceInstruction});
		                pedestrianModeMsg.setText(msg);

	                    // Presetting car mode means a mode is defined even before the user presses
	                    // a button.
	                    navModel.setNavigationMode(NavigationModel.MODE_NORMAL); // default selection: car navigation
	            } else {
	            	showLegalInfoScreen();
	            }
			} else if (resultCode == RESULT_CANCELED) {
				SysLogFile.getInstance().saveLogs("ActivitiesReqCodes.WAIT_VALID_GPS_REQCODE, result canceled >>FINISH");
				finish();
			}

			break;

		case ActivitiesReqCodes.SHOW_MAP_REQCODE: // map screen closed
			SysLogFile.getInstance().saveLogs("ActivitiesReqCodes.SHOW_MAP_REQCODE, result canceled >>FINISH");
			finish();
			break;

		case ActivitiesReqCodes.SELECT_DOWNLOAD_SOUND: // sound files download finished
			// A cancelled download passes RESULT_CANCELED to the caller and finishes; OK restarts
			// at the GPS check. The locale-changed flag is cleared in every case.
			if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();
			}
			else if (resultCode==RESULT_OK){
				doWorkflow();
			}
			SoundfilesDownloadWorkflow.localeChanged = false;
			break;
		}
		
	}
	
	/**
	 * Pedestrian mode skips the legal screen and goes straight to the ads request. Car mode first
	 * shows the legal screen, whose OK button sets car mode again and requests ads. Each ads
	 * request is followed by the route request in serverRequestFinished.
	 */
	public void handleItemClick(View v) {
		switch(v.getId()) {	
		case R.id.pedestrianBT:
			NavigationModel.getInstance().setNavigationMode(NavigationModel.MODE_PEDESTRIAN);
			synchronized (serverRequestsLock) {
				// The request is stored under the lock so that serverRequestFinished can recognize
				// its answer.
				addsRequest = ChromiumServer.getInstance().requestAds(destination.coordinates, null, null, this);
			}
			showPleaseWait();
			break;
		case R.id.carBT:
			NavigationModel.getInstance().setNavigationMode(NavigationModel.MODE_NORMAL);
			// Check if the legal info screen should be shown 
			showLegalInfoScreen();		
			break;
		case R.id.legalInfoOK:
			 SysLogFile.getInstance().saveLogs("LEGAL INFO OK ");
			 NavigationModel.getInstance().setNavigationMode(NavigationModel.MODE_NORMAL);
			 synchronized (serverRequestsLock) {
		           addsRequest = ChromiumServer.getInstance().requestAds(destination.coordinates, null, null, this);
		         }
			 showPleaseWait();
		     break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// get extras
		final Bundle extras = getIntent().getExtras();
		// This lock has to exist before the GPS result arrives, because onActivityResult
		// synchronizes on it.
		serverRequestLock = new Object();
		// Keeps the screen on for as long as this activity is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (extras != null) {
			destination =  (Location) extras.get(BUNDLE_KEY_DESTINATION);	
			applicationContext = getApplicationContext(); 	
			UserPreferences prefs = UserPreferences.getInstance();
			prefs.setContext(StartNavigationWorkflow.this);
			String language = getResources().getConfiguration().locale.getLanguage();		
			// Languages that have sound files. Matching uses indexOf on this string, so for
			// example de is kept and pt falls back to en.
			String availableSoundLang = "en de es fr it";
			String currentLang = language;
			if (availableSoundLang.indexOf(currentLang) == -1)
				currentLang = "en";		
			
			// Sound files count as ready only when installed and stored for the current language.
			// Otherwise they are downloaded first, and SELECT_DOWNLOAD_SOUND resumes at doWorkflow.
			if (prefs.getBooleanPreference("soundfilesInstalled") && currentLang.equalsIgnoreCase((prefs.getStringPreference("english")))) {				
				doWorkflow();	
			} else {
				startActivityForResult(new Intent(this, SoundfilesDownloadWorkflow.class), ActivitiesReqCodes.SELECT_DOWNLOAD_SOUND);		
			}						
		} else {
			SysLogFile.getInstance().saveLogs(">> START NAVIGATION WORKFLOW << ELSE FINISH ");
			finish();
		}
	}
	// this listener is used when the user presses the cancel button from 'connecting' dialogue
	private DialogInterface.OnCancelListener startRouteDialogCancelLstn = new DialogInterface.OnCancelListener() {		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the ad dialog dismisses it and asks the server to cancel its requests.
			SysLogFile.getInstance().saveLogs("CANCEL STARTING_ROUTE_DIALOG");
			dismissDialog(STARTING_ROUTE_DIALOG);
			ChromiumServer.getInstance().cancelRequests();
		}
	};

	/**
	 * Each dialog is built once and cached by the activity until removeDialog is called. The ad
	 * dialog therefore reads addsBmImg only when it is created, and onPrepareDialog refreshes the
	 * error text.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		final Dialog dialog;
		switch (id) {
		case STARTING_ROUTE_DIALOG:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.ads_destination_dialog);
			dialog.setTitle(R.string.dataTransferMessage);		
			dialog.setOnCancelListener(startRouteDialogCancelLstn);
			
			ImageView adv = (ImageView) dialog.findViewById(R.id.adv);
			adv.setImageBitmap(addsBmImg);
			adv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					// The link is read when the image is tapped, not when the dialog is built, and
					// it opens in a viewer activity only when the trimmed link is non-empty.
					if(urlAds.trim().length()!=0){
						Intent myIntent = new Intent(Intent.ACTION_VIEW);
						myIntent.setData(Uri.parse(urlAds.trim()));
						startActivity(myIntent);
					}
				}
			});		
			break;

		// Both error dialogs finish the activity when their cancel button is pressed or when the
		// dialog itself is cancelled.
		case DIALOG_SHOW_ERROR:
			final AlertDialog showErrorDialog = new AlertDialog(this, R.style.skoDialogTheme) {

				@Override
				protected void onCreate(Bundle savedInstanceState) {		
					super.onCreate(savedInstanceState);
				}
			};
			dialog = showErrorDialog;
			showErrorDialog.setTitle(navigationErrorTitle);
			showErrorDialog.setIcon(android.R.drawable.ic_dialog_alert);
			showErrorDialog.setMessage(navigationErrorMessage);
			showErrorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancelLabel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			
			showErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					showErrorDialog.dismiss();
					finish();
					
				}
			});
			break;

		case DIALOG_SHOW_ERROR_BEFORE_NAV:
			final AlertDialog showErrorDialogBeforeNav = new AlertDialog(this, R.style.skoDialogTheme) {

				@Override
				protected void onCreate(Bundle savedInstanceState) {		
					super.onCreate(savedInstanceState);
				}
			};
			dialog = showErrorDialogBeforeNav;
			showErrorDialogBeforeNav.setTitle(navigationErrorTitle);
			showErrorDialogBeforeNav.setIcon(android.R.drawable.ic_dialog_alert);
			showErrorDialogBeforeNav.setMessage(navigationErrorMessage);
			showErrorDialogBeforeNav.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancelLabel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			
			showErrorDialogBeforeNav.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					showErrorDialogBeforeNav.dismiss();
					finish();
					
				}
			});
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Runs before each showing of a cached dialog; only DIALOG_SHOW_ERROR gets the latest title
	 * and message, so a second, different error reuses the same dialog with new text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_SHOW_ERROR:
			final AlertDialog showErrorDialog = (AlertDialog) dialog;
			showErrorDialog.setTitle(navigationErrorTitle);
			showErrorDialog.setMessage(navigationErrorMessage);
			break;
		default:
		}
	}

	/**
	 * Shows a 'please wait' dialog.
	 */
	private void showPleaseWait() {
		// Each call creates a new progress dialog and replaces the field; cancelling it asks the
		// server to cancel requests while holding the requests lock.
		pleaseWaitDlg = new ProgressDialog(StartNavigationWorkflow.this, R.style.skoDialogTheme);
		pleaseWaitDlg.setTitle(R.string.dataTransferMessage);
		pleaseWaitDlg.setIndeterminate(true);
		pleaseWaitDlg.setCancelable(true);
		pleaseWaitDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				synchronized (serverRequestsLock) {
					ChromiumServer.getInstance().cancelRequests();
				}
			}
		});
		pleaseWaitDlg.show();
	}

	/**
	 * Requests a route from the current position to the destination using
	 * the profile of the selected navigation mode.
	 */
	private void requestRoute() {
		SysLogFile.getInstance().saveLogs("REQUEST ROUTE ");

		NavigationModel navigationModel = NavigationModel.getInstance();
		// Expects the two-entry array set in doWorkflowFurther, with the GPS placeholder at index
		// 0 and the destination at index 1.
		Location[] destinations = navigationModel.getDestinations();

		Coordinate startCoord = NavigationModel.getInstance().getRawPositionHistory().getLast();
		Coordinate initialStartCoord = NavigationModel.getInstance().getRawPositionHistory().getLast() ;
		Coordinate destCoord = destinations[1].coordinates;

		UserPreferences prefs = UserPreferences.getInstance();
		prefs.setContext(StartNavigationWorkflow.this);
		int distanceFormat = prefs.getIntPreference("distanceFormat");
		int type = prefs.getIntPreference("routeProfileType");

		RouteProfile profile;
		// Car mode uses the saved route profile, with the routeProfileType preference as its type;
		// pedestrian mode uses a new profile with fixed values.
		switch (navigationModel.getNavigationMode()) {
		case NavigationModel.MODE_NORMAL: // car navigation
			profile = prefs.getRouteProfile();
			profile.type = type;
			profile.profile = 13;
			break;
		case NavigationModel.MODE_PEDESTRIAN: // pedestrian navigation
			profile = new RouteProfile();
			profile.type = 1;
			profile.profile = 12;
			break;
		default:
			throw new RuntimeException("unexpected case: " + navigationModel.getNavigationMode());
		}
		// The chosen vehicle profile is saved to preferences before the request is sent.
		prefs.setPreference("routeProfileVehicle", profile.profile);
		prefs.savePreferences();
		// The placeholder start receives the last raw position before the history is scanned.
		destinations[0].coordinates = startCoord;
        RawPositionHistory hist = NavigationModel.getInstance().getRawPositionHistory();
        // Visits every history entry except the last two, so with fewer than three entries the
        // body never runs. Entry i becomes the start only when startCoord differs from
        // initialStartCoord in both longitude and latitude, and the scan then stops.
        for (int i = 0; i < hist.getHistory().length-2; i++) {
			Position position = hist.getHistory()[i];
			if (startCoord.longitude != initialStartCoord.longitude && startCoord.latitude != initialStartCoord.latitude) {
					SysLogFile.getInstance().saveLogs("raw position history size" + hist.getHistory().length + " index " + i);
					startCoord = position;
                    break;
			}
		}
		
		// Stored under the lock so that serverRequestFinished can recognize the answer; the
		// initial start coordinate is sent along with the chosen start.
		synchronized (serverRequestsLock) {
			requestRouteRequest = ChromiumServer.getInstance().requestRoute(startCoord, destCoord, profile.type,
					profile.profile, 3, 2000,
					distanceFormat, initialStartCoord, this);
		}
	}

	/**
	 * Copies all three request fields under the lock, then compares them by identity with the
	 * finished request, so each answer goes to at most one handler. The ads answer is handled on
	 * the calling thread, with only its dialog posted, and is always followed by requestRoute
	 * whatever its outcome.
	 */
	@Override
	public void serverRequestFinished(final ServerResponse response) {
		ServerRequest finishedServerRequest = response.getServerRequest();
		
		ServerRequest requestRouteRequest;
		ServerRequest reverseAddressRequest;
	    ServerRequest adsRequest;

		synchronized (serverRequestsLock) {
		  requestRouteRequest = this.requestRouteRequest;
		  reverseAddressRequest = this.reverseAddressRequest;
		  adsRequest = this.addsRequest;
		}

	    if (finishedServerRequest == requestRouteRequest) {
			// On the UI thread, after the posted showDialog(STARTING_ROUTE_DIALOG) it dismisses.
			runOnUiThread(new Runnable() {
				public void run() {
					handleRRRFinished(response);
				}
			});
		} else if (finishedServerRequest == reverseAddressRequest) { // ignored
	    } else if (finishedServerRequest == adsRequest) {
	    	handleAddsRequestFinished(response);
	      requestRoute();
	    } else {
			SysLogFile.getInstance().saveLogs("unexpected server request: " + finishedServerRequest);
		}
	}

	/**
	 * Stores title and message first, because onCreateDialog and onPrepareDialog read them, then
	 * posts showDialog so this method can be called from any thread.
	 */
	private void showErrorScreen(String title, String message) {
		navigationErrorMessage = message;
		navigationErrorTitle = title;
		SysLogFile.getInstance().saveLogs(" SHOW ERROR SCREEN: \n"+message);
		
		this.runOnUiThread(new Runnable() {
		  
		  @Override
		  public void run () {
			showDialog(DIALOG_SHOW_ERROR);
		  }
		});
		
	}
	
	/**
	 * Same as showErrorScreen, but for the dialog shown before navigation starts; onPrepareDialog
	 * does not refresh this dialog's cached text.
	 */
	private void showErrorScreenBeforeNav(String title, String message) {
		navigationErrorMessage = message;
		navigationErrorTitle = title;
		SysLogFile.getInstance().saveLogs(" SHOW ERROR SCREEN: \n"+message);
		
		this.runOnUiThread(new Runnable() {
		  
		  @Override
		  public void run () {
			showDialog(DIALOG_SHOW_ERROR_BEFORE_NAV);
		  }
		});
		
	}

	/**
	 * Only the route request is read under the lock; the other fields are read directly.
	 */
	@Override
	public String toString() {
		String toRet = "com.navigon.mn.ui.workflow.NavigationWorkflow[commOK, commCancel";
		toRet += ", showLegalInfoScreen=" + showLegalInfoScreen;
		toRet += ", destination=" + destination;
		toRet += ", navigationModeSelectionScreen";
		
		ServerRequest requestRouteRequest;
		synchronized (serverRequestsLock) {
		  requestRouteRequest = this.requestRouteRequest;
		}
		
		toRet += ", serverRequestsLock=" + serverRequestsLock; 
		toRet += ", requestRouteRequest=" + requestRouteRequest;
		toRet += ", waitForValidGPSPositionWorkflow=" + waitForValidGPSPositionWorkflow; 
		toRet += ", showMapWorkflow=" + showMapWorkflow; 
		toRet += ", pedestrianNavigationWorkflow=" + pedestrianNavigationWorkflow;
		toRet += "]";
		return toRet;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		SysLogFile.getInstance().saveLogs("<<<<<On destroy StartNavigationWorkflow>>>>>");
	}

	/**
	 * Back finishes the workflow and is consumed; any other key returns false without calling the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		boolean isConsumed = false;
		SysLogFile.getInstance().saveLogs("Key code is " + keyCode + "; event code is "+KeyEvent.KEYCODE_BACK );
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SysLogFile.getInstance().saveLogs("<<<<<Back on onKeyDown>>>>>");
		
			finish();
			isConsumed = true;
		} 		
		return isConsumed;
	}
	
	/**
	 * Speed limits and SOA are reloaded on every resume; a RecordStoreException is only printed,
	 * and super.onResume runs last.
	 */
	@Override
	protected void onResume() {
	  NavigationModel.getInstance().setSpeedLimits();
	  try {
	    SysLogFile.getInstance().saveLogs("Load SOA");
	    Advisor.getInstance().loadSOA();
	    } catch (RecordStoreException exception) {
            exception.printStackTrace();
    }
	  
		super.onResume();
	} 
}
