/*
 * Main menu activity. Layout buttons open the other workflows through startActivityForResult with
 * request codes, and the options menu offers settings or exit. Back on the main layout asks for
 * confirmation before exiting. Both exit paths, the menu item and the dialog's positive button,
 * call Device suicide, restore the audio stream volume and finish. Position updates are only
 * logged, and results from the settings and take-me-home screens rebuild the main layout.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zentatec.main.R;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.positioning.PositionListener;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.server.ServerRequestListener;
import com.zentatec.main.core.server.ServerResponse;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.Device;

/**
 * The Navigation activity ("MAIN MENU") of the application
 * 
 */
public class NavigationWorkflow extends ActivityWorkflow implements ActivityHandler, PositionListener,
		ServerRequestListener, DialogInterface.OnClickListener {
	
	public static final String logManagerUrl = "http://logs.mapservice.example/Logmanager/index.php?p=upload&keycode=KEYCODE_PLACEHOLDER";
	public static String keycodeVlaue = "keycode=KEYCODE_PLACEHOLDER";
	/**
	 * MyLocationsWorkflow sets this shared flag to true when it is created.
	 */
	public static boolean returnFromAnotherWorkflow = false;
	private ServerRequest logUploadRequest;
	private Object serverRequestLock = new Object();

	/**
	 * Called when a view from a layout has been pressed
	 * 
	 * @param view The pressed view
	 */
	public void handleItem(View view) {
		
		// Dispatches on the pressed button's id. The favourites screen is started with request
		// code 6, which onActivityResult here does not handle.
		switch (((Button) view).getId()) {
		case R.id.enteraddress:			
			startActivityForResult(new Intent(this, EnterAddressWorkflow.class), ActivitiesReqCodes.START_ADDRESS_REQCODE);
			break;
		case R.id.destinations:
			startActivityForResult(new Intent(this, SelectPrevDestinationsWorkflow.class), ActivitiesReqCodes.SELECT_PREV_DESTINATION_REQCODE);
			break;
		case R.id.favourites:
			startActivityForResult(new Intent(this, SelectFavoritesWorkflow.class), 6);
			break;
		case R.id.myLocations: 
			startActivityForResult(new Intent(this, MyLocationsWorkflow.class), ActivitiesReqCodes.LOCATIONS_REQCODE);
			break;
		case R.id.takemehome:
			startActivityForResult(new Intent(this, TakeMeHomeWorkflow.class), ActivitiesReqCodes.TAKE_ME_HOME_REQCODE);
			break;
		case R.id.reportedBugs:
			startActivityForResult(new Intent(this, OSMBugReportingWorkflow.class), ActivitiesReqCodes.REPORT_BUG_LOCATION_REQCODE);
			break;
		}
	}
	
	public void handleBackCommand() {
	}

	public void notifyPositionChanged(Position position) {
		SysLogFile.getInstance().saveLogs("New Position Received in NAVIGATION WKF: \n" + position.toStringLong());
	}
	
	public void notifyPositionerClosed(int positionerStatus, String additionalMsg) {
	}
	
	/**
	 * The result of the valid-position wait is only logged. Take-me-home and settings results
	 * reload the navigation layout and reset the current view, so that onKeyDown sees
	 * navigationLayout again.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case ActivitiesReqCodes.WAIT_VALID_GPS_REQCODE:
				if(resultCode == RESULT_OK) {
					System.out.println("Wait for valid Position ended successfully");
					SysLogFile.getInstance().saveLogs("Last Position in NavigationModel: " + NavigationModel.getInstance().getRawPosition());
				} else {
					SysLogFile.getInstance().saveLogs("Wait for valid Position unsuccessful");
				}
				break;
			case ActivitiesReqCodes.TAKE_ME_HOME_REQCODE:
			case ActivitiesReqCodes.SETTINGS_REQCODE:
				setContentView(R.layout.navigation);
				setCurrentView(this.findViewById(R.id.navigationLayout));
				break;
		}
	}
	
	/**
	 * Shared by both exit dialog buttons; only the positive (Exit) button acts, and the cancel
	 * button just lets the dialog close.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Device.getInstance().suicide();
			restoreAudioStreamVolume();
			finish();
		} 
	}
	
	/** 
	 * Called on NavigationWorkflow creation
	 * 
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.navigation);
		// The recorded current view is what onKeyDown compares with navigationLayout to decide
		// whether to offer the exit dialog.
		setCurrentView(this.findViewById(R.id.navigationLayout));
				
		LinearLayout bottomBarLayout = (LinearLayout) this.findViewById(R.id.bottomBarLayout);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {	
		
		menu.add(0, 0, 0, getResources().getString(R.string.settings_label)).setIcon(R.drawable.settings);
		menu.add(0, 1, 0, getResources().getString(R.string.exit_label)).setIcon(R.drawable.exit);
		return true;
	}
	
	/**
	 * Back is always consumed, and the exit confirmation appears only when the current view is the
	 * main navigation layout.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		boolean pressConsumed;		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (getCurrentView().getId() == R.id.navigationLayout) {
				final AlertDialog cust_dialog = new AlertDialog(this, R.style.skoDialogTheme) {
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
						
					}
				};
				cust_dialog.setTitle(R.string.exit_label);
				cust_dialog.setIcon(android.R.drawable.ic_dialog_alert);
				cust_dialog.setMessage(getResources().getString(R.string.messageQuitConfirm));
				// Both buttons use this activity as their listener, so their clicks arrive in
				// onClick.
				cust_dialog.setButton(getResources().getString(R.string.exit_label), this);
				cust_dialog.setButton2(getResources().getString(R.string.cancelLabel), this);
				cust_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cust_dialog.dismiss();						
					}					
				});
				cust_dialog.show();					
			}
			pressConsumed = true;
		} else {
			pressConsumed = super.onKeyDown(keyCode, event);
		}
		return pressConsumed;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		
		
		
		// Ids match onCreateOptionsMenu: 0 opens settings, and 1 exits the same way the confirmed
		// exit dialog does.
		switch (item.getItemId()) {
		case 0:						
			startActivityForResult(new Intent(this, SettingsWorkflow.class), ActivitiesReqCodes.SETTINGS_REQCODE);
			break;
		case 1:						
			Device.getInstance().suicide();
			restoreAudioStreamVolume();
			finish();			
			break;
		}
		return false;
	}
	
	public void serverRequestFinished(ServerResponse response) {
		ServerRequest serverRequest = response.getServerRequest();
		
	}
	
	
	/**
	 * Choosing search closes this activity and then starts LocalSearchWorkflow in its place.
	 */
	public void switchWorkflow(View view) {
		switch(view.getId()){
			 case R.id.search:
				finish();
				startActivity(new Intent(this, LocalSearchWorkflow.class));	
				break;
		}
		
		
	}
}
