package com.zentatec.main.core;

import com.zentatec.main.core.positioning.GPSInfo;
import com.zentatec.main.ui.mapdrawer.TileDescriptor;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Position class defining a raw position record
 **/
public class Position extends Coordinate {

    private static final double KEpsilon = 1e-07;

    /**
     * The tile this position belongs to, if any
     **/
    public TileDescriptor tileBelongingTo;


    /**
     * Course
     **/
    public int course;
    /**
     * Speed
     **/
    public int speed;
    /**
     * GPS quality
     */
    public transient float quality;
    /**
     * detailed info
     */
    public transient GPSInfo gpsinfo;
    /**
     * Shared buffer for toString
     */
    private static StringBuffer ret = new StringBuffer();
    /**
     * Shared buffer for toStringLong
     */
    protected static StringBuffer ret2 = new StringBuffer();

    /**
     * Returns true if the coordinates and the course are equal
     *
     * @param obj Position to compare with
     * @return true if coordinates and course equal, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if ((obj != null) && (obj instanceof Position)) {
            Position pos = (Position) obj;
            // Equality covers the coordinate and the course. Speed, quality, GPS info and tile are
            // ignored.
            equals = (super.equals(pos) && (course == pos.course));
        }

        return equals;
    }

    /**
     * Checks the coordinate and, if requested, the GPS quality
     *
     * @param checkGPSQuality check GPS quality
     * @return true if valid, false if not valid
     */
    @Override
    public boolean isValid(boolean checkGPSQuality) {
        // Without quality checking, only the coordinate test applies. With it, gpsinfo must be
        // present with no warning and more than two satellites.
        return (super.isValid(false) && (!checkGPSQuality || (gpsinfo != null && !gpsinfo.warning && gpsinfo.satellites > 2)));
    }

    /**
     * Null all coordinates and variables
     */
    @Override
    public void reset() {
        // Quality and tileBelongingTo are left unchanged by reset.
        longitude = latitude = 0;
        course = speed = 0;
        gpsinfo = null;
    }

    /**
     * Copy position parameters
     *
     * @param pos Position to copy from
     */
    public final void setFrom(Position pos) {
        longitude = pos.longitude;
        latitude = pos.latitude;
        course = pos.course;
        speed = pos.speed;
        quality = pos.quality;
        // The tile is shared by reference with the source position.
        tileBelongingTo = pos.tileBelongingTo;
        // The source's GPSInfo object is never stored here. Its values go into this position's own
        // instance, created on first need.
        if (pos.gpsinfo == null) {
            gpsinfo = null;
        } else {
            if (gpsinfo == null) {
                gpsinfo = new GPSInfo();
            }
            gpsinfo.SetFrom(pos.gpsinfo);
        }
    }

    /**
     * Debug output
     *
     * @return output string
     */
    @Override
    public String toString() {
        // The static buffer is shared by every Position, so output is only consistent when called
        // from one thread at a time. The returned String does not depend on the buffer afterwards.
        ret.setLength(0);

        String str = Double.toString(longitude);
        String str3 = Double.toString(latitude);
        // Each value is cut to 8 characters, for example 13.4049539 becomes 13.40495. A minus sign
        // takes one of the 8.
        if (str.length() > 8) {
            str = str.substring(0, 8);
        }
        if (str3.length() > 8) {
            str3 = str3.substring(0, 8);
        }

        ret.append(str);
        ret.append(", ");
        ret.append(str3);

        return ret.toString();
    }

    /**
     * Debug output
     *
     * @return output string
     */
    public final String toStringLong() {
        ret2.setLength(0);
        ret2.append("Pos:(");
        ret2.append(longitude);
        ret2.append(", ");
        ret2.append(latitude);
        ret2.append(" c:");
        ret2.append(course);
        ret2.append(" s:");
        ret2.append(speed);
        ret2.append(")");
        if (gpsinfo != null) {
            ret2.append(" Sats:");
            ret2.append(gpsinfo.satellites);
            ret2.append(" DOP:");
            ret2.append(gpsinfo.dilution);
            // add also the time
            ret2.append(" time:");
            // The time shown is when this text is built, not when the fix was taken. The format
            // yields 14 digits.
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyyMMddHHmmss");

            ret2.append(dateFormatLocal.format(calendar.getTime()));


        }
        return ret2.toString();
    }

    public Position() {
        super();
    }

    public Position(float a, float b) {
        super(a, b);
    }

    public Position(float a, float b, int cc, int s) {
        super(a, b);
        this.course = cc;
        this.speed = s;
    }
}
