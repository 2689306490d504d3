package com.zentatec.main.core.positioning;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Position;

import java.util.Calendar;

/** This is an extended version of a Coordinate. It has some extra fields and
 *  wraps some logic to get data from NMEA sentences easily.
 *  Instances of this class are used for storing gps information from gps device. */
public class GPSInfo extends Coordinate 
{	
	/** index 0 refers talkerID, index 1 refers sentenceID*/
	public String talkerId;
	public String sentenceId;
	public boolean checkedSentence;
	public long timestamp;
	
	public int satellites;
	/**
	 * AGPSPositioner stores the Location accuracy here, never below 1.0.
	 */
	public double dilution;		
	/**
	 * hhmmss packed into an int, e.g. 93005 for 09:30:05.
	 */
	public int fixTime;			 
	public int speedInKmh;		

	public float altitude;
	public int course;
	public double height;
	public boolean warning;
	
	// Default north/sount latitude
	public static final boolean NORTH = true;
	public static final boolean SOUTH = false;
	// Default east/west longitude
	public static final boolean WEST = true;
	public static final boolean EAST = false;

	/** buffer used for getting the current date-time*/
	private StringBuffer fixBuffer = new StringBuffer();
	
	public GPSInfo() 
	{
		longitude = 0.0f;
		latitude = 0.0f;
		satellites = 0;			
		
		altitude = 0.0f;
		height = 0.f;
		dilution = 0.f;
		
		fixTime = 0;
		
		speedInKmh = 0;		
	}
	
	/** Sets the fields of this GPSInfo object from the supplied gpsinfo. This method is faster than the
	    getClone() method as it does not create a new GPSInfo. */
	public final void SetFrom(GPSInfo gpsinfo)
	{
		// Only position, course, speed, satellites and dilution are copied; altitude, fixTime,
		// timestamp, warning and sentence fields keep their old values.
		longitude		 = gpsinfo.longitude;
		latitude		 = gpsinfo.latitude;
		course			 = gpsinfo.course;	
		speedInKmh		 = gpsinfo.speedInKmh;
		
		satellites		 = gpsinfo.satellites;
		dilution		 = gpsinfo.dilution;
	}
	
	/** Returns a clone of this GPSinfo object. */
	public final GPSInfo getClone()
	{
		// timestamp and warning are not copied, so the clone has their defaults.
		GPSInfo result = new GPSInfo();

		result.latitude = latitude;
		result.longitude = longitude;
		result.altitude		 = altitude;
		result.course		 = course;
		result.speedInKmh		 = speedInKmh;

		result.height		 = height;
		result.dilution		 = dilution;			
		result.fixTime = fixTime;
		result.satellites = satellites;
		
		result.checkedSentence = checkedSentence;
		result.sentenceId	 = sentenceId; 
		result.talkerId = talkerId;
		
		return result;
	}
	
	/** Get the current position (and optionally course) of this GPS information.
	    Returns a new instance of a Position with this instances coordinates and
	    optionally course. */
	final Position getPosition ()
	{
		Position p = new Position (longitude, 
				                            latitude, 
				                            course,
				                            speedInKmh);
		// The Position refers to this live object, so later updates to it show through every
		// Position made from it.
		p.gpsinfo = this;		// warning: keep reference to self		
		return p;
	}
	
	/** parse the fix time string to a user friendly string format "hh:mm:ss" */
	public String getTime()
	{
		try
		{
			String st = Integer.toString(this.fixTime);
			fixBuffer.setLength(0);
			// Only 5- or 6-digit values are formatted; anything before 01:00:00, e.g. 3005 for
			// 00:30:05, or a malformed value returns null.
			if(st.length() == 5 || st.length() == 6)
			{
				int i = 0;					
				if(st.length() == 5)
				{
					// e.g. 93005 becomes "09:30:05".
					fixBuffer.append("0");
					fixBuffer.append(st.charAt(i++));
				}
				else if(st.length() == 6)
				{
					fixBuffer.append(st.charAt(i++));
					fixBuffer.append(st.charAt(i++));
					
				}				
				fixBuffer.append(':');
				fixBuffer.append(st.charAt(i++));
				fixBuffer.append(st.charAt(i++));
				fixBuffer.append(':');
				fixBuffer.append(st.charAt(i++));
				fixBuffer.append(st.charAt(i++));
				return fixBuffer.toString();
			}		
		}
		catch(Exception ex)
		{
		}
		return null;
		
	}
	
	/** The String representation of this instance. In old NMEA text format.*/
	@Override
	public final String toString ()
	{
		Calendar rightNow = Calendar.getInstance();
		rightNow.set(Calendar.HOUR_OF_DAY, fixTime / 10000);
		rightNow.set(Calendar.MINUTE, (fixTime / 100) % 100);
		rightNow.set(Calendar.SECOND, fixTime % 100);
		// Calendar.MONTH is zero-based and HOUR is the 12-hour field.
		return talkerId + sentenceId + " " +
			"time=\"" + rightNow.get(Calendar.YEAR) + " " + rightNow.get(Calendar.MONTH) +
			" " + rightNow.get(Calendar.DAY_OF_MONTH) + " " + rightNow.get(Calendar.HOUR) +
			":" + rightNow.get(Calendar.MINUTE) +":" + rightNow.get(Calendar.SECOND) + "\" " +  
			"fixTime=" + '"' + fixTime + "\" " +
			"lat=" + latitude + " " +
			"long=" + longitude + " " +
			"alt=" + altitude + " " +
			"course=" + course + " "+ 
			"speed=" + speedInKmh;
	}
}
