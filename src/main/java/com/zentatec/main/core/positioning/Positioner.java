package com.zentatec.main.core.positioning;

import android.location.Location;

import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.simulation.SysLogFile;

import java.util.ArrayList;

/** A positioner object is used to get position information from an
 *  outside source at regular intervals. It is the basic means of
 *  obtaining positions. A positioner will open a source of position
 *  information, start getting position information and notifying all registered
 *  objects implementing the {@link PositionListener} interface. */
public abstract class Positioner
{

	/** A global stator variable that is used to coordinate access to the current active positioner. */
	private static final Object lock = new Object();

	/** current positioner */
	private static Positioner instance = null;
	/** "true" if this positioner is active (e.g. if it has been started) */
	protected static boolean active;
	/** A list of all objects implementing the PositionListener interface regitered
	    to be notified whenever a new coordinate is available. */
	private final static ArrayList<PositionListener> listeners = new ArrayList<PositionListener> ();		
	
	/** The positioner is currently connecting and waiting for the first coordinate */
	public final static int CONNECTING = 0;
	/** The positioner is currently connected and waiting for a signal */
	public final static int CONNECTED = 1;
	/** The gps device can determine a correct position (2D or 3D fix for real gps devices). */
	public final static int GPS_OK = 2;
	/** The positioner is currently disconnected */
	public final static int DISCONNECTED = -1;
	
	public final static int GPSMODE_AGPS = 0;
	public final static int GPSMODE_ROUTE = 1;
	public final static int GPSMODE_FILE = 3;
		
	/** The closing of the gps source has been requested by the user. */
	public static final int CLOSE_USERREQUEST = 0;
	/** A close message with this constant is sent whenever an error occured opening
	    or receiving from a serial port. */
	public static final int CLOSE_ERROR = 1;

	/** Status string for a close requested by the user. */
	public static String STR_CLOSE_USERREQUEST = "User request";

	/** Returns the current status (active or not) of this positioner. */
	public static boolean isActive()
	{
		// Shared by all positioner instances, since the field is static.
		return active;
	}

	/** Adds a {@link PositionListener} This listenr will be notified when
	    GPS is received and the next position is ready to be processed. */
	public static void addPositionListener (PositionListener listener)
	{
		// No duplicate check: a listener added twice is notified twice, and remove takes out one
		// occurrence.
		listeners.add (listener);
	}
	
	/** Remove a {@link PositionListener} */
	public static void removePositionListener	 (PositionListener listener)
	{
		listeners.remove (listener);
	}
	
	/** Notifies all liseners that this positioner closes, using the supplied status and status string */
	protected static void notifyClosed (int status, String statusString)
	{
		// Cleared before listeners run, so they already see the positioner as inactive.
		active = false;
		for (int n=0; n<listeners.size(); n++)
			listeners.get(n).notifyPositionerClosed(status, statusString);
	}

	/** notify all listeners that a new position has been received */
	protected  static void notifyListeners(Position pos)
	{
		// make sure this is for real
		if (pos == null)
			return;
		
		// Iterates by index, so a listener added during notification is called in the same pass.
		for (int n=0;n<listeners.size();n++)
		{
			PositionListener listener = listeners.get(n);
			
			// do the actual notifying
			try
			{
				// Each call is guarded on its own, so one failing listener, even with an Error,
				// does not stop the rest.
				listener.notifyPositionChanged (pos);
			}
			catch (java.lang.Throwable e)
			{
				SysLogFile.getInstance().saveLogs("Position change caused exception: " + e);
				e.printStackTrace();
			}
		}
	}
	
	/** Called when a new location is received from the location source. */
	protected abstract void locationChanged (Location location);

	/* Intended for clean shutdown, deallocate all handles, files, buffers...*/
	public abstract void stop ();
		
	public abstract void pause ();
	public abstract void resume ();
	public abstract void start () throws Exception;

	
	/** Sets the currently active positioner. The method will not
	    start the positioner - so manually starting the positioner is required later! */
	public static void setPositioner (Positioner positioner)
	{
		// set current instance (synhcronized)
		synchronized (lock)
		{
			// positioner must not be null; getClass() is called on it. The previous positioner is
			// replaced without being stopped.
			SysLogFile.getInstance().saveLogs("Positioner is " + positioner.getClass().getName());	
			instance = positioner;
		}
	}

	/** Returns the current positioner object for this navigation model. */
	public static Positioner getPositioner()
	{
		synchronized (lock)
		{
			return instance;
		}
	}
	
	/**
	 * Close the currently active (if any) positioner.
	 */
	public static void closePositioner()
	{
		// use the lock to get safe access to instance
		synchronized (lock)
		{
			// update positioner status
			NavigationModel.getInstance().setPositionerStatus(Positioner.DISCONNECTED);
			// check the current positioner instance
			Positioner currentPositioner = instance;
			// The status is set to DISCONNECTED even when no positioner is set.
			SysLogFile.getInstance().saveLogs("close the positioner " + currentPositioner);
			if (currentPositioner != null)
			{	
				// tell the positioner to stop				
				SysLogFile.getInstance().saveLogs("stop the positioner");
				// stop() runs while holding the lock, so getPositioner and setPositioner wait for
				// it.
				currentPositioner.stop ();
				// a stopped route follower is discarded
				if(instance instanceof RouteFollower)
				{
					// Only a RouteFollower is discarded; any other positioner stays set and can be
					// restarted via getPositioner.
					instance = null;
				}
			}		
		}
	}
}
