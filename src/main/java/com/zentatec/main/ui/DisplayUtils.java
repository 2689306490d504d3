package com.zentatec.main.ui;

import android.content.res.Resources;

import com.zentatec.main.R;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.simulation.SysLogFile;

import java.util.Calendar;

import javax.microedition.lcdui.Font;

/**
 * Static formatters for distances, speeds and clock times. Unit choice follows the
 * "distanceFormat" preference: 1 selects miles, yards and feet, and any other value gives metric.
 * The "timeFormat" preference picks the clock style.
 */
public class DisplayUtils
{
    /** Decimal delimiter <code>"."</code> */
    private static char DELIMITER = 0x2e;

    /**
     * Scratch buffer shared by the formatters. Each one clears it through checkReset before
     * writing and returns a String copy, so the buffer must not be kept across calls.
     */
    private static StringBuffer retStr = new StringBuffer();

    private static void checkReset()
    {
        retStr.setLength(0);
    }

    /**
     * Formats a given distance in meters or yards according to the option chosen in the settings. For yards, the
     * distannce is rounded up to the next 10 yards.
     * 
     * <li>distanceFormatMeters: e.g. 350 m</li> <li>distanceFormatYard: e.g. 350 yd</li>
     * 
     * @param _meters
     *            distance in meters
     * @param _withUnit
     *            true if distance unit should be appended to the distance value
     * @param _resources
     *            the API to access localizable resources
     * @return The distance string formatted in the right unit according to settings
     */
    public static String formatDistancePedestrian(final double _meters, final boolean _withUnit, final Resources _resources)
    {
        String result = "";
        // Fractional metres are dropped before rounding, e.g. 349.9 becomes 349.
        double distance = Math.floor(_meters);

        // Value 0 gives km/m, 1 gives miles/yards, and any other value leaves the result empty.
        switch(UserPreferences.getInstance().getIntPreference("distanceFormat"))
        {
            case UserPreferences.DISTANCEFORMAT_KMMETER:
                // From 1000 m the distance is shown in km with one decimal, e.g. 1234 gives "1.2".
                if(distance >= 1000)
                {
                    result = getKmMiles((int) distance, 1, _withUnit, _resources);
                }
                else
                {
                    // Rounds up to the next 10 m, e.g. 341 gives 350. Values from 991 to 999 give
                    // "1000 m".
                    result = getMeterYard(10 * (int) Math.ceil(distance / 10), 0, _withUnit, _resources);
                }
                break;

            case UserPreferences.DISTANCEFORMAT_MILEYARD:
                // 805 m is about half a mile, so from there miles are shown, e.g. 805 gives "0.5".
                if(distance >= 805)
                {
                    result = getKmMiles((int) distance, 1, _withUnit, _resources);
                }
                else
                {
                    // Rounds up to the next 10 yd, e.g. 300 m is 328.1 yd, which gives 330. The
                    // unit here is the literal " yd", not a resource label.
                    result = String.valueOf(10 * (int) Math.ceil(DisplayUtils.meterToYards((float) distance) / 10));

                    if(_withUnit)
                    {
                        result += " yd";
                    }
                }
                break;

            default:
        }

        SysLogFile.getInstance().saveLogs(">>DISPLAY UTILS FORMATTED DISTANCE <<" + result);
        return result;
    }

    /**
     * Add decimal values of a float to a string. The decimal value is rounded as specified.
     * 
     * @param _number
     *            the value to format
     * @param _decimals
     *            count of decimals. If count of decimals is 0 or less, a integer number will be returned.
     * @param _dest
     *            Destination <code>StringBuffer</code>
     * @return Same <code>StringBuffer</code> as parameter '_dest' contained in the returning object of this method
     *         invocation.
     */
    public static final StringBuffer formatRoundDecimal(final float _number, final int _decimals, final StringBuffer _dest)
    {
        // internalFact is 10 to the power of |_decimals|, e.g. 2 and -2 both give 100.
        int decimals = Math.abs(_decimals);
        int internalFact = 1;
        while(decimals > 0)
        {
            internalFact *= 10;
            decimals--;
        }

        if(_decimals > 0)
        {
            // Adding 0.5 before the int cast rounds half up. This holds only for non-negative
            // values, since the cast truncates toward zero.
            final int val = (int) ((_number * internalFact) + 0.5);
            final int before = val / internalFact;
            // Example: 1.26 with 1 decimal gives val 13, before 1 and after 3, so "1.3".
            final int after = val % internalFact;
            _dest.append(before);
            _dest.append(DELIMITER);
            for(int fact = internalFact / 10; fact > 1 && after < fact; fact /= 10)
            {
                _dest.append('0');
            }
            _dest.append(after);
        }
        else if(_decimals <= 0)
        {
            // Zero or negative decimals round to whole units, tens or hundreds. For 347, -1 gives
            // 350, -2 gives 300 and 0 gives 347.
            final int val = (int) ((_number / internalFact) + 0.5);
            _dest.append(val * internalFact);
        }
        return _dest;
    }

    /**
     * @return small font
     */
    public static Font getSmallFont()
    {
        // All three font getters return a bold system font and differ only in size.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * @return medium font
     */
    public static Font getMediumFont()
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /**
     * @return big font
     */
    public static Font getBigFont()
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    /**
     * Returns formatted ETA for the given remaining time.
     * 
     * @param time
     *            The remaining time in seconds
     * @param resources
     *            the API to access localizable resources
     * @return ETA in properly localized string format
     */
    public static String getETA(final int time, final Resources resources)
    {
        StringBuffer correspondingTime = new StringBuffer(""); //$NON-NLS-1$
        final UserPreferences settings = UserPreferences.getInstance();
        final Calendar eta = Calendar.getInstance();

        // The 1000L keeps the product in long, so a large remaining time cannot overflow int.
        long millis = System.currentTimeMillis();
        millis += (time * 1000L);
        eta.setTimeInMillis(millis);

        correspondingTime.setLength(0);

        int hour = 0;

        // Value 1 means a 12-hour clock with an AM/PM label. Otherwise a zero-padded 24-hour clock
        // is used, e.g. "07:05".
        if(settings.getIntPreference("timeFormat") == 1)
        {
            // Calendar.HOUR is 0..11. 0 is shown as 12, and hours are not zero-padded, e.g.
            // "9:05".
            hour = eta.get(Calendar.HOUR);
            if(hour < 10)
            {
            }
            if(hour == 0)
            {
                hour = 12;
                correspondingTime.append(hour);
            }
            else
            {
                correspondingTime.append(hour);
            }
        }
        else
        {
            // HOUR_OF_DAY is 0..23 and is padded to two digits.
            hour = eta.get(Calendar.HOUR_OF_DAY);
            if(hour < 10)
            {
                correspondingTime.append("0");
                correspondingTime.append(hour);
            }
            else
            {
                correspondingTime.append(hour);
            }
        }

        correspondingTime.append(':');

        // if minutes is <10 let's append 0 in front
        if(eta.get(Calendar.MINUTE) < 10)
        {
            correspondingTime.append("0");
            correspondingTime.append(eta.get(Calendar.MINUTE));
        }
        else
        {
            correspondingTime.append(eta.get(Calendar.MINUTE));
        }

        if(settings.getIntPreference("timeFormat") == 1)
        {
            correspondingTime.append(" ");
            // The label comes from resources and is separated from the minutes by one space.
            if(eta.get(Calendar.AM_PM) == Calendar.PM)
            {
                correspondingTime.append(resources.getString(R.string.pmLabel));
            }
            else
            {
                correspondingTime.append(resources.getString(R.string.amLabel));
            }
        }
        return correspondingTime.toString();
    }

    /**
     * formats the metric value if settings overrides it.
     * 
     * @param _meters
     *            value
     * @return converted kilometers value.
     */
    public static final int getKm(final int _meters)
    {
        // Returns the input unchanged unless the preference is 1, where it is scaled by 1.6093,
        // e.g. 10 gives 16.
        int retval = _meters;
        try
        {
            checkReset();
            if(UserPreferences.getInstance().getIntPreference("distanceFormat") == UserPreferences.DISTANCEFORMAT_MILEYARD)
            {
                retval = milesToKm(_meters);
            }
        }
        catch(NullPointerException e)
        {}
        return retval;
    }

    /**
     * Formats the metric value if settings overrides it.
     * 
     * @param _meters
     *            value for formatting
     * @param _decimals
     *            decimals for formatting
     * @param _withUnit
     *            true if the distance unit should be appended
     * @param _res
     *            Resources instance for generating the string
     * @return <code>String</code> containing either this value in kilometers or miles, depending on the UserPreferences
     *         value.
     */
    public static final String getKmMiles(final int _meters, final int _decimals, final boolean _withUnit, final Resources _res)
    {
        SysLogFile.getInstance().saveLogs("Get km  miles");
        try
        {
            checkReset();
            if(UserPreferences.getInstance().getIntPreference("distanceFormat") == UserPreferences.DISTANCEFORMAT_MILEYARD)
            {
                // Example: 1609 m with 1 decimal is 0.9998 mi, which gives "1.0".
                retStr = formatRoundDecimal(meterToMiles(_meters), _decimals, retStr);
                if(_withUnit)
                {
                    retStr.append(' ').append(_res.getString(R.string.distanceFormatMilesLabel));
                }
                return retStr.toString();
            }
        }
        catch(NullPointerException e)
        {}
        // The float divisor keeps the fraction, e.g. 1500 gives 1.5 rather than 1.
        retStr = formatRoundDecimal(_meters / 1000F, _decimals, retStr);
        if(_withUnit)
        {
            retStr.append(' ').append(_res.getString(R.string.distanceFormatKmLabel));
        }
        return retStr.toString();
    }

    /**
     * Formats the metric value if settings overrides it, without decimals.
     * 
     * @param _meters
     *            value for formatting
     * @param _withUnit
     *            true if the distance unit should be appended
     * @param _res
     *            Resources instance for generating the string
     * @return <code>String</code> containing either this value in kilometers or miles, depending on the UserPreferences
     *         value.
     */
    public static final String getKmMiles(final int _meters, final boolean _withUnit, final Resources _res)
    {
        // Zero decimals gives whole units, e.g. 16093 m in miles gives "10".
        return getKmMiles(_meters, 0, _withUnit, _res);
    }

    /**
     * Formats the metric value if settings overrides it.
     * 
     * @param _meters
     *            value
     * @param _withUnit
     *            true if the distance unit should be appended
     * @param _res
     *            Resources instance for generating the string
     * @return <code>String</code> containing either this value in meters or feet, depending on the UserPreferences
     *         value.
     */
    public static final String getMeterFeet(final float _meters, final boolean _withUnit, final Resources _res)
    {
        try
        {
            checkReset();

            if(UserPreferences.getInstance().getIntPreference("distanceFormat") == UserPreferences.DISTANCEFORMAT_MILEYARD)
            {
                // for feet no decimals yet.
                retStr = formatRoundDecimal(meterToFeet(_meters), 0, retStr);
                if(_withUnit)
                {
                    retStr.append(' ').append(_res.getString(R.string.advisorFeetLabel));
                }
                return retStr.toString();
            }
        }
        catch(NullPointerException e)
        {}
        // Metres are rounded to whole numbers, e.g. 12.6 gives "13".
        retStr = formatRoundDecimal(_meters, 0, retStr);
        if(_withUnit)
        {
            retStr.append(' ').append(_res.getString(R.string.advisorMeterLabel));
        }
        return retStr.toString();
    }

    /**
     * Formats the metric value if settings overrides it.
     * 
     * @param _meters
     *            value
     * @param _decimals
     *            decimals for formatting
     * @param _withUnit
     *            true if the unit should be separated from the value by a space
     * @param _res
     *            Resources instance for generating the string
     * @return <code>String</code> containing either this value in meters or yards, depending on the UserPreferences
     *         value.
     */
    public static final String getMeterYard(final float _meters, final int _decimals, final boolean _withUnit, final Resources _res)
    {
        try
        {
            checkReset();

            if(UserPreferences.getInstance().getIntPreference("distanceFormat") == UserPreferences.DISTANCEFORMAT_MILEYARD)
            {
                retStr = formatRoundDecimal(meterToYards(_meters), _decimals, retStr);
                if(_withUnit)
                {
                    retStr.append(' ').append(_res.getString(R.string.advisorYardLabel));
                }
                else
                {
                    // _withUnit only controls the separating space. The unit label is always
                    // appended.
                    retStr.append(_res.getString(R.string.advisorYardLabel));
                }
                return retStr.toString();
            }
        }
        catch(NullPointerException e)
        {}
        retStr = formatRoundDecimal(_meters, _decimals, retStr);
        if(_withUnit)
        {
            // The metric label is the literal "m", not a localized resource.
            retStr.append(' ').append("m");
        }
        else
        {
            retStr.append("m");
        }

        return retStr.toString();
    }

    /**
     * formats the speed value if settings overrides it.
     * 
     * @param _kilometersPerHour
     *            speed in kilometres per hour.
     * @param _withUnit
     *            true, if string contains the unit for speed (km/h or mi/h).
     * @param _res
     *            Resouces instance for generating the string.
     * @return <code>String</code> containing either this value in km/h or mi/h, depending on the UserPreferences
     *         value.
     */
    public static final String getSpeed(final int _kilometersPerHour, final boolean _withUnit, final Resources _res)
    {
        try
        {
            checkReset();
            if(UserPreferences.getInstance().getIntPreference("distanceFormat") == UserPreferences.DISTANCEFORMAT_MILEYARD)
            {
                // Rounded to whole mi/h, e.g. 100 km/h gives "62".
                retStr = formatRoundDecimal(kmToMiles(_kilometersPerHour), 0, retStr);
                if(_withUnit)
                {
                    retStr.append(' ').append(_res.getString(R.string.labelMilesPerHour));
                }
                return retStr.toString();
            }
        }
        catch(NullPointerException e)
        {
        }
        retStr = formatRoundDecimal(_kilometersPerHour, 0, retStr);
        if(_withUnit)
        {
            retStr.append(' ').append(_res.getString(R.string.labelKilometresPerHour));
        }
        return retStr.toString();
    }

    /**
     * Calculates miles from kilometre.
     * 
     * @param _kilometre
     *            to be converted
     * @return The converted value
     */
    public static final float kmToMiles(final float _kilometre)
    {
        return _kilometre * 0.6213712f;
    }

    /**
     * Calculate the speed in km/h from knots.
     * 
     * @param _knots
     *            The speed in knots.
     */
    public static final double knotsToKmh(final double _knots)
    {
        // One knot is exactly 1.852 km/h.
        return _knots * 1.852;
    }

    /**
     * Calculates feet from meter.
     * 
     * @param _meter
     *            to be converted
     * @return The converted value
     */
    public static final float meterToFeet(final float _meter)
    {
        return _meter * 3.281f;
    }

    /**
     * Calculates miles from meter.
     * 
     * @param _meter
     *            to be converted
     * @return The converted value
     */
    public static final float meterToMiles(final float _meter)
    {
        return _meter * 0.0006213712f;
    }

    /**
     * Calculates yards from meter.
     * 
     * @param _meter
     *            to be converted
     * @return The converted value
     */
    public static final float meterToYards(final float _meter)
    {
        return _meter * 1.0936133f;
    }

    /**
     * Calculates kilometres from miles.
     * 
     * @param _miles
     *            to be converted
     * @return The converted value
     */
    public static final int milesToKm(final int _miles)
    {
        // Rounds half up to the nearest integer. This is correct only for non-negative input.
        return (int) ((_miles * 1.6093) + 0.5);
    }

    /**
     * Generates localised string representing the given length. String is returned in the given buffer.
     * 
     * @param _length
     *            length in meters
     * @param _strBuff
     *            buffer to write the string to; it is cleared first.
     * @param _res
     *            Resouces object
     */
    public static void preFormatLength(int _length, StringBuffer _strBuff, Resources _res)
    {
        // pre-format length
        _strBuff.setLength(0);

        int longDistanceThreshold;
        int shortDistanceThreshold;

        if(DisplayUtils.usingMileYardFeet())
        {
            // 16093 m is about 10 miles and 160 m is about 0.1 mile.
            longDistanceThreshold = 16093;
            shortDistanceThreshold = 160;
        }
        else
        {
            // Switching at 9950 rather than 10000 means 9950 shows as "10" instead of "10.0".
            // Likewise 950 shows as "1.0" km instead of a rounded "1000 m".
            longDistanceThreshold = 9950;
            shortDistanceThreshold = 950;
        }

        if(_length >= longDistanceThreshold)
        {
            _strBuff.append(DisplayUtils.getKmMiles(_length, true, _res));
        }
        else if(_length >= shortDistanceThreshold)
        {
            _strBuff.append(DisplayUtils.getKmMiles(_length, 1, true, _res));
        }
        else if(_length > 50)
        {
            _strBuff.append(DisplayUtils.getMeterYard(_length, -2, true, _res));
        }
        else
        {
            // Up to 50 m, distances are rounded to the nearest 10 m, e.g. 44 gives 40 and 47 gives
            // 50.
            _strBuff.append(DisplayUtils.getMeterYard(_length, -1, true, _res));
        }
    }

    /**
     * Always returns false, so preFormatLength only uses the metric thresholds.
     */
    public static boolean usingMileYardFeet()
    {
        return false;
    }
}
