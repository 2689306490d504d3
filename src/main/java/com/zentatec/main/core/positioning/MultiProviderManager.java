/*
 * Keeps one Android location listener on an ordered list of provider names, where an earlier name
 * has higher priority, and passes each fix to the positioner's locationChanged. Provider enabled,
 * disabled and status callbacks move currentProvider up or down that list through the repository's
 * ordering queries. start must run before stop has any effect, and stop sends the provider choice
 * back to the first name.
 */
package com.zentatec.main.core.positioning;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.zentatec.main.core.simulation.SysLogFile;

public class MultiProviderManager {
	private ProviderRepository repository;
	private String currentProvider;
	private LocationManager manager;
	private boolean running;
	private Positioner positioner;

	/**
	 * Duplicate names are dropped by the repository, so the first occurrence sets the priority;
	 * with no names, reset's getProvider(0) throws IndexOutOfBoundsException.
	 */
	public MultiProviderManager(Positioner positioner, LocationManager manager, String... providerNames) {
		this.positioner = positioner;
		this.manager = manager;
		repository = new ProviderRepository();
		if (providerNames != null)
			for (String provider : providerNames)
				repository.addProvider(provider);
		reset();
	}

	private void providerBecameAvailable(String provider) {
		// A name missing from the list makes firstIsHigher throw IllegalArgumentException. Example
		// with [gps, network] and current network: gps becoming available gives index 0 < 1, so
		// updates switch to gps.
		if (repository.firstIsHigher(provider, currentProvider) && positioner != null) {
			manager.removeUpdates(listener);
			currentProvider = provider;
			manager.requestLocationUpdates(currentProvider, 0, 0, listener);
			// Requests updates for every name above the new provider as well, nearest first; for
			// the top name this list is empty.
			for (String higher : repository.getAllHigherProviders(provider))
				manager.requestLocationUpdates(higher, 0, 0, listener);
			SysLogFile.getInstance().saveLogs(provider + " became AVAILBLE  == >> " + "Changed provider to: " + currentProvider);
		}
	}

	private void providerBecameUnavailable(String provider) {
		if (provider.equals(currentProvider)) {
			// Falls back to the next name down, or keeps the same name if it is already last; with
			// [gps, network], losing gps selects network.
			currentProvider = repository.getLowerProvider(provider);
			if (positioner != null)
				manager.requestLocationUpdates(currentProvider, 0, 0, listener);
		}
	}

	private void reset() {
		currentProvider = repository.getProvider(0);
	}

	public void addProvider(String provider) {
		repository.addProvider(provider);
	}

	public boolean isRunning() {
		return running;
	}

	public void pause() {
		if (manager != null)
			manager.removeUpdates(listener);
	}

	public void removeProvider(String provider) {
		repository.removeProvider(provider);
	}

	public void resume() {
		SysLogFile.getInstance().saveLogs("RESUME THE POSITIONER ");
		if (manager != null)
			manager.requestLocationUpdates(currentProvider, 0, 0, listener);
	}

	public void start() {
		if (!running) {
			// Distance and time limits of 0 request every update the provider delivers.
			manager.requestLocationUpdates(currentProvider, 0, 0, listener);
			running = true;
		}
		else
			resume();
	}

	public void stop() {
		if (running) {
			manager.removeUpdates(listener);
			// Sends currentProvider back to the first name, so a later start begins at the top
			// priority again.
			reset();
			running = false;
		}
	}

	private LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			SysLogFile.getInstance().saveLogs("LocationLister - new location available" + location);
			if (positioner != null)
				positioner.locationChanged(location);			
		}

		@Override
		public void onProviderDisabled(String provider) {
			providerBecameUnavailable(provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			providerBecameAvailable(provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			SysLogFile.getInstance().saveLogs("------------- location ----------status changed");
			String statusString = "", printMsg;
			boolean available = false;
			switch (status) {
			case LocationProvider.AVAILABLE:
				statusString = "available";
				available = true;
				break;
			case LocationProvider.OUT_OF_SERVICE:
				statusString = "out of service";
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				statusString = "temporarily unavailable";
				break;
			default:
				statusString = "unknown";
				break;
			}
			printMsg = provider + " Status changed : " + statusString;
			SysLogFile.getInstance().saveLogs(printMsg);
			// Only AVAILABLE counts as available; out of service, temporarily unavailable and
			// unknown statuses all take the fallback path.
			if (available) {
				providerBecameAvailable(provider);
			}
			else {
				providerBecameUnavailable(provider);
			}
		}
	};

}
