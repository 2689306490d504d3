package com.zentatec.main.core.positioning;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.util.SphereGeo;

import java.util.Calendar;

/** Positioner using internal GPS devices (native) */
public class AGPSPositioner extends Positioner
{
	/**
	 * Stored so the positioner keeps the Context it was created with.
	 */
	Context context;
	/**
	 * Static, so every construction replaces it, and isGPSEnabled can only be used after at least
	 * one AGPSPositioner has been constructed.
	 */
	static	LocationManager locationManager;	
	private GPSInfo gpsinfo;		// keep current gps information
	private volatile MultiProviderManager multiProvider;			
	private volatile Looper looper;
	private Location previousLocation = null;
	/**
	 * Read only inside the thread spawned by start(), so it must be set before start() to take
	 * effect.
	 */
	private boolean shouldUseNetwork = true;
	
	/**
	 * Creates the positioner and obtains the system location manager.
	 * 
	 * @param context
	 */
	public AGPSPositioner(Context context)
	{
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		gpsinfo = new GPSInfo();
	}
	
	/**
	 * The single gpsinfo object is reused for every update, and each Position sent to listeners
	 * keeps a reference to it, so an update also changes what earlier Positions see through it.
	 */
	@Override
	protected void locationChanged(Location updated_location) 
	{
		try
		{
			SysLogFile.getInstance().saveLogs("UPDATED LOCATION : ");
			 
			gpsinfo.latitude  = (float)updated_location.getLatitude();	
			gpsinfo.longitude = (float)updated_location.getLongitude();
			gpsinfo.course    =        (int)updated_location.getBearing();
			
			/* set our private info on the location */
			gpsinfo.speedInKmh = calculateSpeedByNewPosition(updated_location);
			gpsinfo.timestamp = updated_location.getTime(); 
			// Uses the default time zone, e.g. a fix at 14:05:09 local time gives 140509.
			int fixtime = getFixTime(updated_location.getTime());
			gpsinfo.fixTime = fixtime;
			gpsinfo.altitude = (float)updated_location.getAltitude();
			gpsinfo.warning  = false;					
			// The Location carries no satellite count here, so this constant is always reported.
			gpsinfo.satellites = 3; // set fixed value
			
			/* check witch accuracy is assigned to the update location */
			if (updated_location.getAccuracy() > 1.0f && updated_location.getAccuracy() != Float.NaN)
				gpsinfo.dilution = updated_location.getAccuracy(); 	
			else 
				gpsinfo.dilution = 1.0;
			
			// An exact 0,0 fix is treated as no real position.
			gpsinfo.warning = (gpsinfo.latitude == 0 && gpsinfo.longitude == 0) ? true : false;		
			SysLogFile.getInstance().saveLogs("UPDATED GPS gpsInfo: " + gpsinfo.toString());
		}
		catch (Exception e)
		{
			// Listeners are still notified below with whatever fields were set before the failure,
			// flagged by warning.
			SysLogFile.getInstance().saveLogs(e + " MESSGE: " + e.getMessage());
			gpsinfo.warning = true;			
		}
		notifyListeners(gpsinfo.getPosition());
	}
	
	/**
	 * compute the distance between current location and previous location 
	 * and divades by time difference between those two positions
	 * @param newLocation
	 * @return int : the calculated speed in km/h 
	 */
	private int calculateSpeedByNewPosition(Location newLocation)
	{
		// The first fix has no previous location to compare with, so it reports 0 km/h.
		int speedInKmh = 0;

		if(previousLocation != null)
		{
			 // convert ms to seconds for the calculation
			 double timeDiff = (newLocation.getTime() - previousLocation.getTime())/1000.0;
			 // An equal or backward time step gives no speed estimate and reports 0 km/h.
			 if(timeDiff > 0)
			 {
			 // The cast applies before scaling, e.g. 129 m in 10 s is 12.9 m/s, truncated to 12,
			 // then 12*36/10 = 43 km/h.
			 double distance = SphereGeo.DistanceBetween(previousLocation.getLongitude(),
					 previousLocation.getLatitude(),newLocation.getLongitude(), newLocation.getLatitude());
			 // convert m/s to km/h 3600/1000 =  36/10
			 speedInKmh  = (int) (distance/timeDiff) * 36/10; 
			 }
		}
		// Updated on every call, including the first, so the next fix is always compared with this
		// one.
		previousLocation = newLocation;
		SysLogFile.getInstance().saveLogs("Current speed is " + speedInKmh);
		return speedInKmh;		
	}
	
	/** 
	 * method for building a fixtime (hhmmss format) from a timestamp 
	 * @param receivedDate
	 * @return int : the fix time
	 */
	private int getFixTime(long receivedDate)
	{
		 Calendar cal = Calendar.getInstance();
		 cal.setTimeInMillis(receivedDate);
		 int hour   = cal.get(Calendar.HOUR_OF_DAY);
		 int minute = cal.get(Calendar.MINUTE);
		 int second = cal.get(Calendar.SECOND);

		 // e.g. 09:30:05 gives 93005; the leading zero is lost.
		 return hour * 10000 + minute * 100 + second;
	}
	
	@Override
	public void pause()
	{
		// multiProvider only exists after the thread started by start() has run; until then pause,
		// resume and stop do nothing, and the provider-list methods need that first.
		MultiProviderManager manager = multiProvider;
		if (manager != null)
			manager.pause();
	}
	@Override
	public void resume()
	{
		MultiProviderManager manager = multiProvider;
		if (manager != null)
			manager.resume();
	}
	/**
	 * Queries whether GPS is enabled by the user; the result is not returned.
	 */
	public static void isGPSEnabled(Context context)
	{
		 locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);	
	}
	
	@Override
	public void start() throws Exception
	{
		if (!active) {
			
			// Location updates need a thread with a Looper; this thread gets one and serves all
			// callbacks of the listener.
			new Thread( new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					looper = Looper.myLooper();
					// Provider order is priority, so GPS is preferred and network is only the
					// fallback.
					if (shouldUseNetwork)
						multiProvider = new MultiProviderManager(AGPSPositioner.this, locationManager, LocationManager.GPS_PROVIDER,
						LocationManager.NETWORK_PROVIDER);
					else
						multiProvider = new MultiProviderManager(AGPSPositioner.this, locationManager, LocationManager.GPS_PROVIDER);
					multiProvider.start();
					// Blocks until stop() quits the looper, which keeps update delivery going.
					Looper.loop();
				}			
			}).start();

			// Set at once, before the thread has created multiProvider.
			active = true;
		}
		else 
		{
			// active is a static of Positioner, shared by every positioner.
			active = true;
			resume();
		}
	}
	@Override
	public void stop() 
	{
		// Cleared even when the provider manager is not running.
		active = false; 
		MultiProviderManager manager = multiProvider;
		if (manager != null && manager.isRunning()) 
		{
			SysLogFile.getInstance().saveLogs("STOP THE AGPS POSITIONER");
			manager.stop();
		}
		Looper threadLooper = looper;
		if (threadLooper != null)
		{
			threadLooper.quit();
			looper = null;
		}
	}
	
	public void setShouldUseNetwork(boolean shouldUseNetwork) {
		this.shouldUseNetwork = shouldUseNetwork;
	}
	
	public void addProviderToList(String provider)
	{
		multiProvider.addProvider(provider);
	}
	
	public void removeProviderFromList(String provider)
	{
		multiProvider.removeProvider(provider);
	}
	
	
}
