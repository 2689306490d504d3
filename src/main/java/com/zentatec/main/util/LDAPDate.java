package com.zentatec.main.util;

import com.zentatec.main.core.simulation.SysLogFile;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class will convert a String representing date to a date object when you
 * create it or a String when you call toString().
 */
public class LDAPDate {

    public String         year;
    public String         month;
    public String         day;
    public String         hour;
    public String         minutes;
    public String         seconds;

    /** to be used for calculations with Date */
    public Calendar       calendar = Calendar.getInstance();


    /**
     * constructor
     * @param ldapDate String representing date
     */
    public LDAPDate(String ldapDate) {
        // A null or empty string leaves every text field null and the calendar at the current
        // time, so toString then yields "null-null-null".
        if(ldapDate != null && ldapDate.length() > 0) {
            parseLDAPDate(ldapDate);
        }
    }

    /**
     * alternative to be used with {@code System.currentTimeMillis()}  
     * @param date
     */
    public LDAPDate(long date){
        // Only the calendar is set here; the text fields stay null.
        calendar.setTime(new Date(date));
    }

    /**
     * Parses a date string
     * @param date
     */
    private void parseLDAPDate(String date) {
        SysLogFile.getInstance().saveLogs(date);

        // Reads fixed positions: 0-3 year, 4-5 month, 6-7 day, 8-9 hour, 10-11 minutes, 12-13
        // seconds. A fifteenth character is required but never read, and shorter input is ignored.
        // Non-digits throw NumberFormatException.
        if (date.length() >= 15) {
            year = date.substring(0, 4);
            month = date.substring(4, 6);
            day = date.substring(6, 8);
            hour = date.substring(8, 10);
            minutes = date.substring(10, 12);
            seconds = date.substring(12, 14);

            calendar.set(Calendar.YEAR, Integer.parseInt(year));
            // Calendar months start at 0, so "03" becomes 2.
            calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
            calendar.set(Calendar.MINUTE, Integer.parseInt(minutes));
            calendar.set(Calendar.SECOND, Integer.parseInt(seconds));
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    }

    @Override
    public String toString() {
        return year + "-" + month + "-" + day;
    }

}
