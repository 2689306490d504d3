package com.zentatec.main.core.positioning;

import com.zentatec.main.core.Position;

/** An object implementing this interface will be notified whenever a new
 *  GPSinfo has been received. The implementing object can then decide what
 *  to do with the new coordinates (e.g. redraw the screen, transmit
 *  the data to a server,...). You may also pass it to {@link RouteFollower}
 *  object, which will then match the position to data elements of
 *  the supplied route data file. */
public interface PositionListener
{
	/** Called when the position of the positioner has changed. Position
	    information is used from the GPSInfo object and enhanced using route matching.*/
	public void notifyPositionChanged (Position position);

	/** Called when the positioner closes, with a reason for closing supplied. */
	public void notifyPositionerClosed (int status, String statusString);
}
