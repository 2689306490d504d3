/*
 * Starts the AGPS positioner and reports the outcome as the activity result, returning RESULT_OK
 * at once if a positioner is already active. The network flag comes from the starting intent's
 * extras under SHOULD_USE_NETW_POS.
 */
package com.zentatec.main.ui.workflow;

import android.content.Intent;
import android.os.Bundle;

import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.positioning.AGPSPositioner;
import com.zentatec.main.core.positioning.Positioner;
import com.zentatec.main.core.simulation.SysLogFile;

/**
 * 
 * This class starts the AGPS positioner unless a positioner is already
 * active.
 * 
 */
public class StartPositionerWorkflow extends ActivityWorkflow {

	public static final String SHOULD_USE_NETW_POS = "shouldUseNetwork";

	/**
	 * Set true in doWorkflow, so a failed start finishes with RESULT_CANCELED instead of reaching
	 * the empty screen method.
	 */
	private boolean restartOnFail;

	private boolean shouldUseNetwork;

	public StartPositionerWorkflow() {
		shouldUseNetwork = false;
	}

	private void showUnableToConnectScreen() {
	}

	/**
	 * The positioner is registered only after start succeeds. Any exception closes the positioner
	 * before the failure is reported.
	 */
	private void startAGPSPositioner() {
		try {
			AGPSPositioner locator = new AGPSPositioner(getApplicationContext());
			locator.setShouldUseNetwork(shouldUseNetwork);
			locator.start();
			Positioner.setPositioner(locator);
			setResult(RESULT_OK);
			finish();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}

		Positioner.closePositioner();

		if (restartOnFail) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			showUnableToConnectScreen();
		}
	}

	/**
	 * Starts the positioning process.
	 */
	public void doWorkflow() {
		restartOnFail = true;

		if (true == Positioner.isActive()) {
			setResult(RESULT_OK);
			finish();
			return;
		}

		// AGPS is the only gpsMode handled; any other stored value throws and stops the workflow.
		switch (UserPreferences.getInstance().getIntPreference("gpsMode")) {

		case Positioner.GPSMODE_AGPS:
			startAGPSPositioner();
			break;
		default:
			throw new RuntimeException(
					"unexpected case: "
							+ UserPreferences.getInstance().getIntPreference(
									"gpsMode"));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing intent or missing extras leave the constructor default of false.
		Intent i = getIntent();
		if (i != null && i.getExtras() != null) {
			shouldUseNetwork = i.getExtras().getBoolean(SHOULD_USE_NETW_POS);
		}

		doWorkflow();

	}

	public void onDestroy() {
		super.onDestroy();
		SysLogFile.getInstance().saveLogs("<<<Destroy StartPositionerWorkflow>>>");
	}

	public String toString() {
		return "com.navigon.mn.ui.workflow.StartPositionerWorkflow";
	}

}
