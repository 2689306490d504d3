package com.zentatec.main.core.advisor;

import android.content.res.Resources;

import com.zentatec.main.ui.DisplayUtils;

import java.util.ArrayList;

/**
 * The type Advice.
 *
 * <p/>
 * Extra storage class for advisor output
 */
public final class Advice {

    /**
     * Road action code: driver can proceed ahead (incl. crossing).
     */
    public final static int MANOEUVRE_STRAIGHTAHEAD = 0;

    /**
     * Distance
     */
    private static int lastIntLength = -1;

    /**
     * Distance
     */
    private static String lastLength;

    /**
     * Buffer used by formatTime
     */
    private static StringBuffer strBuf4Time = new StringBuffer();

    /**
     * Text string
     */
    private static String lastTime;

    /**
     * Time
     */
    private static int lastIntTime = -1;

    /**
     * Description of driver action.
     */
    public int action;

    /**
     * Distance to next advice (in meter).
     */
    public int distanceToAdvice;

    /**
     * Distance to destination (in meter).
     */
    public int distanceToDestination;

    /**
     * time to destination in sec
     */
    public int timeToDestination;

    /**
     * <code>true</code> if this is a fake Advice.
     */
    public boolean fakeAdvice;

    /**
     * From street
     */
    public String fromStreet;

    /**
     * Array of filenames of audio clips for wav advice.
     */
    public String[] waveFileDescription;

    /**
     * true if this is an A2 advice
     */
    public boolean isA2Advice;

    /**
     * Natural language description of driver action.
     */
    public String naturalLanguageDescription;

    /**
     * Percentage of progress since previous advice.
     */
    public int progressInPercent;

    /**
     * Schematic view.
     */
    public ArrayList schematicView;

    /**
     * Signpost description
     */
    public String signpostDescription;

    /**
     * the sign post type
     */
    public int signpostType;

    /**
     * the distance to the last advice
     */
    public int distanceToLastAdvice;

    /**
     * the sign post country
     */
    public int signpostCountry;

    /**
     * Signpost exit number
     */
    public String signpostExitNumber;

    /**
     * To street
     */
    public String toStreet;

    /**
     * Returns the short text form of this advice.
     */
    @Override
    public String toString() {
        // Short format gives only the natural language description; street names are left out.
        return Advice.formatAdvice(this, true);
    }

    /**
     * Formats an advice for display in a text field or list
     */
    private static String formatAdvice(final Advice aAdvice,
                                       final boolean shortFormat) {

        StringBuffer sb = new StringBuffer();

        // A null or empty description adds nothing, so the short form of such an advice is an
        // empty string.
        boolean noNaturalLanguageDescription = aAdvice == null
                || aAdvice.naturalLanguageDescription == null
                || aAdvice.naturalLanguageDescription.length() <= 0;

        if (!noNaturalLanguageDescription) {
            sb.append(aAdvice.naturalLanguageDescription);
            if (!shortFormat) {
                sb.append('\n');
            }

        } else {
            sb.append("");
        }

        if (!shortFormat) {
            // on short format the road names are not used
            if (aAdvice.fromStreet != null && !aAdvice.fromStreet.equals("")) {
                sb.append("From").append(" ");
                sb.append(aAdvice.fromStreet);
            }

            // In the long format the To line always starts on a new line, even when no From line
            // was written.
            if (aAdvice.toStreet != null && !aAdvice.toStreet.equals("")) {
                sb.append('\n');
                sb.append("To").append(" ");
                sb.append(aAdvice.toStreet);
            }
        }

        return sb.toString();
    }

    /**
     * Formats a distance for display in a text field or list
     *
     * @param length
     * @param res
     * @return the required format
     */
    public static String formatLength(final int length, Resources res) {
        /*
         * the last formatted value is cached
         */

        StringBuffer sb = new StringBuffer();

        // Only the last length and its text are kept, in static fields shared by all callers. A
        // repeat of the same length returns the cached text without using res.
        if (length != lastIntLength) {
            lastIntLength = length;
            DisplayUtils.preFormatLength(length, sb, res);
            lastLength = sb.toString();
        }

        return (lastLength);
    }

    /**
     * Formats a time in the format hh:mm
     *
     * @param aTime
     *            the time to format
     *
     * @return the required format
     */
    public static String formatTime(final int aTime) {
        /*
         * the last formatted value is cached
         */

        if (lastIntTime != aTime) {
            lastIntTime = aTime;
            preFormatTime(aTime);
            lastTime = strBuf4Time.toString();
        }

        return (lastTime);
    }

    /**
     * Formats a time into strBuf4Time
     *
     * @param time the time in seconds
     */
    private static void preFormatTime(final int time) {

        // The buffer is static and reused, so it is cleared before each format.
        strBuf4Time.setLength(0);
        int minutes;
        int hours;

        // Seconds are dropped. Example: 3725 s gives 1 hour and (3725 - 3600) / 60 = 2 minutes,
        // shown as 1:02; 125 s gives 00:02. Hours are not zero padded once above zero.
        hours = time / 3600;

        if (hours > 0) {
            strBuf4Time.append(hours);
        } else {
            strBuf4Time.append("00");
        }

        strBuf4Time.append(':');
        minutes = (time - hours * 3600) / 60;

        // Minutes below 10 get a leading zero, so for non-negative times the minute part is always
        // two digits.
        if (minutes < 10) {
            strBuf4Time.append("0" + minutes);
        } else {
            strBuf4Time.append(minutes);
        }
    }
}
