package com.zentatec.main.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentatec.main.core.simulation.SysLogFile;

/**
 * User's preferences.
 */
public class UserPreferences {

	public static final String MUSIC_VOLUME = "musicVolume";

	public static final int DISTANCEFORMAT_KMMETER = 0;
	public static final int DISTANCEFORMAT_MILEYARD = 1;

	private static final String PREFS_NAME = "zentatecPrefs";

	/** zentatec client type */
	public static final String ZENTATEC_CLIENT_TYPE = "zentatec";

	/**
	 * Single shared instance, created on the first getInstance call. setContext must be called on
	 * it before any preference is read or written, because initPreferences uses the context.
	 */
	private static UserPreferences instance;

	private Context context;
	/**
	 * Static and loaded only once, so the context first passed to setContext decides which
	 * preferences file is used; later setContext calls do not reload it.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;

	private RouteProfile routeProfile = new RouteProfile();

	private boolean homeAddressJustSet;

	/**
	 * Private constructor
	 */
	private UserPreferences() {

	}

	/**
	 * Get an instance of UserPreferences
	 * 
	 * @return UserPreferences object
	 */
	public static UserPreferences getInstance() {
		if (instance == null) {
			// If we don't have the instance initialized yet
			// we create a new one
			instance = new UserPreferences();
			return instance;
		} else {
			// If is defined, just return it instead of recreating
			return instance;
		}
	}

	/**
	 * Return whether a user preference exists.
	 * 
	 * @param key
	 *            key of the user preference to be checked for existance
	 */
	public boolean contains(String key) {
		initPreferences();
		if (prefs.contains(key))
			return true;
		return false;
	}

	/**
	 * Return a boolean preference.
	 * 
	 * @param key
	 *            preference key
	 * @return boolean value
	 * @throws RuntimeException
	 *             if no value is available
	 */
	public boolean getBooleanPreference(String key) {
		initPreferences();

		// The false default is never returned. A missing key throws instead, so callers must check
		// contains first or set a value.
		if (prefs.contains(key)) {
			// if there is one, return the existing value
			return prefs.getBoolean(key, false);
		} else {
			// if not set, throw an exception
			throw new RuntimeException("No preference set for key: " + key);
		}
	}

	/**
	 * Return a float preference.
	 * 
	 * @param key
	 *            preference key
	 * @return float value
	 * @throws RuntimeException
	 *             if no value is available
	 */
	public float getFloatPreference(String key) {
		initPreferences();

		if (prefs.contains(key)) {
			// if there is one, return the existing value
			return prefs.getFloat(key, 0.0f);
		} else {
			// if not set, throw an exception
			throw new RuntimeException("No preference set for key: " + key);
		}
	}

	/**
	 * Return an int preference.
	 * 
	 * @param key
	 *            preference key
	 * @return int value
	 * @throws RuntimeException
	 *             if no value is available
	 */
	public int getIntPreference(String key) {
		initPreferences();

		if (prefs.contains(key)) {
			// if there is one, return the existing value
			return prefs.getInt(key, 0);
		} else {
			// if not set, throw an exception
			throw new RuntimeException("No preference set for key: " + key);
		}
	}

	/**
	 * Return a long preference.
	 * 
	 * @param key
	 *            preference key
	 * @return long value
	 * @throws RuntimeException
	 *             if no value is available
	 */
	public long getLongPreference(String key) {
		initPreferences();

		if (prefs.contains(key)) {
			// if there is one, return the existing value
			return prefs.getLong(key, 0);
		} else {
			// if not set, throw an exception
			throw new RuntimeException("No preference set for key: " + key);
		}
	}

	/**
	 * Returns the current routeprofile
	 * 
	 * @return routeProfile
	 */
	public RouteProfile getRouteProfile() {
		return routeProfile;
	}

	/**
	 * Return a string preference.
	 * 
	 * @param key
	 *            preference key
	 * @return string value, or null if no value is available
	 */
	public String getStringPreference(String key) {
		initPreferences();

		// Unlike the other getters, a missing key gives null rather than an exception.
		if (prefs.contains(key)) {
			// if there is one, return the existing value
			return prefs.getString(key, null);
		} else {
			// if not set, return null
			return null;
		}
	}

	/**
	 * Lazily opens the private preferences file and one editor that all setters share. Values put
	 * through the editor are not visible to the getters until savePreferences commits them.
	 */
	protected void initPreferences() {
		if (prefs == null) {
			prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SysLogFile.getInstance().saveLogs("Successfully retuirned the shared preferences");
		}
		if (prefsEditor == null) {
			SysLogFile.getInstance().saveLogs("Retrieving the editor!!!!!");
			prefsEditor = prefs.edit();
		}
	}

	/**
	 * Held in memory only; it is not written to the preferences file.
	 */
	public boolean isHomeAddressJustSet() {
		return homeAddressJustSet;
	}

	/**
	 * Flushes the storage to disk.
	 */
	public void savePreferences() {
		initPreferences();
		// commit writes synchronously on the calling thread.
		prefsEditor.commit();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * The user has just set the home address
	 * 
	 * @param homeAddressJustSet
	 */
	public void setHomeAddressJustSet(boolean homeAddressJustSet) {
		this.homeAddressJustSet = homeAddressJustSet;
	}

	/**
	 * Set a float preference.
	 * 
	 * @param key
	 *            preference key
	 * @param value
	 *            float value
	 */
	public void setPreference(String key, float value) {
		initPreferences();

		prefsEditor.putFloat(key, value);
	}

	/**
	 * Set an int preference.
	 * 
	 * @param key
	 *            preference key
	 * @param value
	 *            int value
	 */
	public void setPreference(String key, int value) {
		initPreferences();

		prefsEditor.putInt(key, value);
	}

	/**
	 * Set a long preference.
	 * 
	 * @param key
	 *            preference key
	 * @param value
	 *            long value
	 */
	public void setPreference(String key, long value) {
		initPreferences();

		prefsEditor.putLong(key, value);
	}

	/**
	 * Set a string preference.
	 * 
	 * @param key
	 *            preference key
	 * @param value
	 *            string value
	 */
	public void setPreference(String key, String value) {
		initPreferences();

		prefsEditor.putString(key, value);
	}

	/**
	 * Set a boolean preference.
	 * 
	 * @param key
	 *            preference key
	 * @param value
	 *            boolean value
	 */
	public void setPreference(String key, boolean value) {
		initPreferences();

		prefsEditor.putBoolean(key, value);
	}

	/**
	 * Stores the current routeProfile
	 * 
	 * @param routeProfile
	 */
	public void setRouteProfile(RouteProfile routeProfile) {
		this.routeProfile = routeProfile;
	}

}
