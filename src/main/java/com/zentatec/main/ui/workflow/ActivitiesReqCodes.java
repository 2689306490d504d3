package com.zentatec.main.ui.workflow;

/**
 * Interface used for keeping the activity request codes
 * to be used for communication between activities
 * 
 */
public interface ActivitiesReqCodes {

	/**
	 * Keep every code distinct, because a returned result is matched to its request by this number
	 * alone.
	 */
	int START_POSITIONER_REQCODE = 1;
	int WAIT_VALID_GPS_REQCODE = 2;
	int SHOW_MAP_REQCODE = 3;
	int START_NAVIGATION_REQCODE = 4;
	int START_ADDRESS_REQCODE = 5;
	int SAVE_ADDRESS_REQCODE = 6;
	int SELECT_PREV_DESTINATION_REQCODE = 7;
	int SELECT_DOWNLOAD_SOUND = 8;
    int REPORT_BUG_LOCATION_REQCODE = 9;
    int LOGIN_REQCODE = 10;
    int TAKE_ME_HOME_REQCODE = 11;
    int SETTINGS_REQCODE = 12;
    int LOCATIONS_REQCODE = 13;
	
}
