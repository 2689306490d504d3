/*
 * Gives every stored preference a fixed string key and, for most of them, a default value, and
 * writes those defaults into the shared UserPreferences singleton. setDefaultPreferences is the
 * only method: it sets each defaulted key in turn, takes the device ID from the Device singleton
 * instead of its constant, marks the preferences as initialized, logs, and then saves once. The
 * keys and defaults are matched by name (K_X with DEF_X), so adding a preference means adding both
 * constants and a setPreference line. The ActivityWorkflow argument is not read by the shown body.
 */
package com.zentatec.main.util;

import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.Device;
import com.zentatec.main.ui.workflow.ActivityWorkflow;

/**
 * This class contains all keys and default values for the preferences used in the application
 *
 */
public class PreferencesUtil {

    /**
     * Keys for preferences
     */
    public static final String K_USER_LOGIN = "userLogin";

    public static final String K_USER_TOKEN = "userToken";

    public static final String K_IS_USER_LOGGEDIN = "isUserLoggedIn";

    public static final String K_IS_USER_TRIAL = "isUserTrial";

    public static final String K_DEVICE_ID = "trialDeviceID";

    public static final String K_SOUNDS_INSTALLED = "soundfilesInstalled";

    public static final String K_DOWNLOADED_SOUND_FILES = "numberOfDownloadedSoundFiles";

    public static final String K_OVERALL_NO_SOUND_FILES = "overallNumberOfSoundFiles";

    public static final String K_SOUND_STREAM_VERSION = "soundStreamVersionNumber";

    public static final String K_OVERWRITE_SOUNDS = "overwriteSoundFiles";

    /**
     * The key string stored here is "english", not "locale", so any code that reads or writes this
     * preference must use the constant rather than a literal.
     */
    public static final String K_LOCALE = "english";

    public static final String K_RESOURCES_URL_DOWNLOADED = "resourcesURLDownloaded";

    public static final String K_SOUNDSTREAM_URL = "soundstreamURL";

    public static final String K_ADVISOR_URL = "advisorURL";

    /**
     * This key, like K_LATITUDE, K_LONGITUDE, K_STREET, K_CITY, K_POSTAL_CODE and K_HOUSE_NUMBER
     * below, has no DEF_ constant and is not written by setDefaultPreferences, so resetting
     * defaults leaves its stored value untouched.
     */
    public static final String K_COUNTRY = "country";

    /**
     * The key string is "countryName", but the matching default is the int -1, so the value kept
     * under this key is an integer id, not a name.
     */
    public static final String K_LAST_ADDRESS_INPUT_COUNTRY_ID = "countryName";//used to retrieve the current selected country

    public static final String K_LATITUDE = "latitude";

    public static final String K_LONGITUDE = "longitude";

    public static final String K_STREET = "street";

    public static final String K_CITY = "city";

    public static final String K_POSTAL_CODE = "postalCode";

    public static final String K_HOUSE_NUMBER = "houseNumber";

    public static final String K_LAST_ADDRESS_INPUT_CITY = "cityName";//used to retrieve the current selected city

    /**
     * The key string "zip" pairs with a String default of null, unlike the int defaults used for
     * most numeric-looking keys.
     */
    public static final String K_LAST_ADDRESS_INPUT_CITY_CODE = "zip";

    public static final String K_ADVISOR_FILES_INSTALLED = "advisorfilesInstalled";

    public static final String K_STORED_BUILD_NUMBER = "storedBuildNumber";

    public static final String K_VOLUME = "volume";

    public static final String K_TIME_FORMAT = "timeFormat";

    public static final String K_DISTANCE_FORMAT = "distanceFormat";

    public static final String K_SHOW_POI_ON_MAP = "showPoiOnMap";

    public static final String K_SIGN_POSTS_INFO_ENABLED = "signPostInfoEnabled";

    public static final String K_SPEED_INFO_MODE = "speedInfoMode";

    public static final String K_SPEED_LIMIT_INTERNAL = "speedLimitInternal";

    public static final String K_SPEED_LIMIT_EXTERNAL = "speedLimitExternal";

    public static final String K_ROUTE_PROFILE_TYPE = "routeProfileType";

    public static final String K_ROUTE_PROFILE_MOTORWAYS = "routeProfileMotorways";

    public static final String K_ROUTE_PROFILE_FERRIES = "routeProfileFerries";

    public static final String K_ROUTE_PROFILE_TOLLROADS = "routeProfileTollRoads";

    public static final String K_GPS_MODE = "gpsMode";

    public static final String K_PREFS_INITIALIZED = "prefsInitialized";

    public static final String K_ROUTE_PROFILE_VEHICLE = "routeProfileVehicle";

    /**
     * Default values for preferences
     */
    public static final String DEF_USER_LOGIN = null;

    public static final String DEF_USER_TOKEN = null;

    public static final boolean DEF_IS_USER_LOGGEDIN = false;

    public static final boolean DEF_IS_USER_TRIAL = false;

    public static final String DEF_DEVICE_ID = null;

    public static final boolean DEF_SOUNDS_INSTALLED = false;

    public static final int DEF_DOWNLOADED_SOUND_FILES = 0;

    /**
     * The overall count starts at -1 while the downloaded count starts at 0, so the stored total
     * cannot equal any real number of files until something overwrites it.
     */
    public static final int DEF_OVERALL_NO_SOUND_FILES = -1;

    public static final int DEF_SOUND_STREAM_VERSION = -1;

    public static final boolean DEF_OVERWRITE_SOUNDS = false;

    public static final String DEF_LOCALE = null;

    public static final boolean DEF_RESOURCES_URL_DOWNLOADED = false;

    public static final String DEF_SOUNDSTREAM_URL = null;

    public static final String DEF_ADVISOR_URL = null;

    /**
     * -1 lies outside the non-negative range of any array index, so it cannot be mistaken for a
     * selected entry of an index-based list.
     */
    public static final int DEF_LAST_ADDRESS_INPUT_COUNTRY_ID = -1;

    public static final String DEF_LAST_ADDRESS_INPUT_CITY = null;

    public static final String DEF_LAST_ADDRESS_INPUT_CITY_CODE = null;

    public static final boolean DEF_ADVISOR_FILES_INSTALLED = false;

    public final static int DEF_STORED_BUILD_NUMBER = -1;

    /**
     * Volume is the one numeric default that is neither 0 nor -1 apart from the route vehicle
     * below.
     */
    public static final int DEF_VOLUME = 80;

    public static final int DEF_TIME_FORMAT = 0;

    public static final int DEF_DISTANCE_FORMAT = 0;

    public static final boolean DEF_SHOW_POI_ON_MAP = true;

    public static final boolean DEF_SIGN_POSTS_INFO_ENABLED = true;

    public static final int DEF_SPEED_INFO_MODE = 0;

    public static final int DEF_SPEED_LIMIT_INTERNAL = 0;

    public static final int DEF_SPEED_LIMIT_EXTERNAL = 0;

    public static final int DEF_ROUTE_PROFILE_TYPE = 0;

    public static final int DEF_ROUTE_PROFILE_MOTORWAYS = 0;

    public static final int DEF_ROUTE_PROFILE_FERRIES = 0;

    public static final int DEF_ROUTE_PROFILE_TOLLROADS = 0;

    public static final int DEF_GPS_MODE = 0;

    public static final boolean DEF_PREFS_INITIALIZED = false;

    /**
     * The only route-profile default that is not 0; it is written by setDefaultPreferences
     * alongside the other route-profile keys.
     */
    public static final int DEF_ROUTE_PROFILE_VEHICLE = 13;

    /**
     * Sets the initial values for the preferences and saves them
     *
     * @param activityWorkflow
     */
    public static void setDefaultPreferences(ActivityWorkflow activityWorkflow) {
        // All writes go to this single shared instance, and none are persisted until
        // savePreferences runs at the end of the method.
        UserPreferences preferences = UserPreferences.getInstance();
        preferences.setPreference(K_IS_USER_LOGGEDIN, DEF_IS_USER_LOGGEDIN);
        preferences.setPreference(K_USER_LOGIN, DEF_USER_LOGIN);
        preferences.setPreference(K_USER_TOKEN, DEF_USER_TOKEN);
        preferences.setPreference(K_IS_USER_TRIAL, DEF_IS_USER_TRIAL);
        // The value comes from Device at call time, not from DEF_DEVICE_ID, so the stored device
        // ID is the current device's rather than null.
        preferences.setPreference(K_DEVICE_ID, Device.getInstance().getDeviceID());
        preferences.setPreference(K_SOUNDS_INSTALLED, DEF_SOUNDS_INSTALLED);
        preferences.setPreference(K_DOWNLOADED_SOUND_FILES, DEF_DOWNLOADED_SOUND_FILES);
        preferences.setPreference(K_OVERALL_NO_SOUND_FILES, DEF_OVERALL_NO_SOUND_FILES);
        preferences.setPreference(K_SOUND_STREAM_VERSION, DEF_SOUND_STREAM_VERSION);
        preferences.setPreference(K_OVERWRITE_SOUNDS, DEF_OVERWRITE_SOUNDS);
        preferences.setPreference(K_LOCALE, DEF_LOCALE);
        preferences.setPreference(K_RESOURCES_URL_DOWNLOADED, DEF_RESOURCES_URL_DOWNLOADED);
        preferences.setPreference(K_SOUNDSTREAM_URL, DEF_SOUNDSTREAM_URL);
        preferences.setPreference(K_ADVISOR_URL, DEF_ADVISOR_URL);
        // The int -1 is written under the "countryName" key, which fixes the stored type of that
        // preference as int for later reads.
        preferences.setPreference(K_LAST_ADDRESS_INPUT_COUNTRY_ID, DEF_LAST_ADDRESS_INPUT_COUNTRY_ID);
        preferences.setPreference(K_LAST_ADDRESS_INPUT_CITY, DEF_LAST_ADDRESS_INPUT_CITY);
        preferences.setPreference(K_LAST_ADDRESS_INPUT_CITY_CODE, DEF_LAST_ADDRESS_INPUT_CITY_CODE);
        preferences.setPreference(K_ADVISOR_FILES_INSTALLED, DEF_ADVISOR_FILES_INSTALLED);
        preferences.setPreference(K_STORED_BUILD_NUMBER, DEF_STORED_BUILD_NUMBER);
        preferences.setPreference(K_VOLUME, DEF_VOLUME);
        preferences.setPreference(K_TIME_FORMAT, DEF_TIME_FORMAT);
        preferences.setPreference(K_DISTANCE_FORMAT, DEF_DISTANCE_FORMAT);
        preferences.setPreference(K_SHOW_POI_ON_MAP, DEF_SHOW_POI_ON_MAP);
        preferences.setPreference(K_SIGN_POSTS_INFO_ENABLED, DEF_SIGN_POSTS_INFO_ENABLED);
        preferences.setPreference(K_SPEED_INFO_MODE, DEF_SPEED_INFO_MODE);
        preferences.setPreference(K_SPEED_LIMIT_INTERNAL, DEF_SPEED_LIMIT_INTERNAL);
        preferences.setPreference(K_SPEED_LIMIT_EXTERNAL, DEF_SPEED_LIMIT_EXTERNAL);
        preferences.setPreference(K_ROUTE_PROFILE_TYPE, DEF_ROUTE_PROFILE_TYPE);
        preferences.setPreference(K_ROUTE_PROFILE_MOTORWAYS, DEF_ROUTE_PROFILE_MOTORWAYS);
        preferences.setPreference(K_ROUTE_PROFILE_FERRIES, DEF_ROUTE_PROFILE_FERRIES);
        preferences.setPreference(K_ROUTE_PROFILE_TOLLROADS, DEF_ROUTE_PROFILE_TOLLROADS);
        preferences.setPreference(K_GPS_MODE, DEF_GPS_MODE);
        preferences.setPreference(PreferencesUtil.K_ROUTE_PROFILE_VEHICLE, PreferencesUtil.DEF_ROUTE_PROFILE_VEHICLE);
        // Written as true, not as DEF_PREFS_INITIALIZED (false); it is the last value set, so it
        // is only stored alongside every other default in the save below.
        preferences.setPreference(K_PREFS_INITIALIZED, true);
        SysLogFile.getInstance().saveLogs("The default prefered values where set -> COMMIT");
        // The single save follows every setPreference call, so all defaults, including the
        // initialized flag, are saved in one step; a value set after this line would need another
        // save to be persisted.
        preferences.savePreferences();
    }
}
