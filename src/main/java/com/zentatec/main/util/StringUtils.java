package com.zentatec.main.util;

import android.content.Context;
import android.content.res.Resources;

import com.zentatec.main.R;
import com.zentatec.main.core.simulation.SysLogFile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Font;

/**
 * StringUtils provides utility methods for String processing
 */
public final class StringUtils {

	/* Constants */
	public static final String ENCODING_UTF8 = "UTF-8";
	public static final String SPACE_DELIMITER = "  ";

	/**
	 * Decodes a string from a byte array for a specified encoding
	 * 
	 * @param outputBuffer
	 *            The byte output buffer from server
	 * @param encoding
	 *            The used encoding
	 * @return String representation for the outputBuffer
	 * @throws IOException if the encoding is not supported
	 */
	public static String decodeString(byte[] outputBuffer, String encoding)
													throws IOException {
		// Decodes the whole array. An unknown encoding raises UnsupportedEncodingException, which
		// is an IOException.
		return new String(outputBuffer, 0, outputBuffer.length, encoding);
	}

	/**
	 * Gets encoded string from a byte array encoded in a given charset
	 * (i.e "UTF-8")
	 * 
	 * @param outputBuffer
	 *            - byte array to be decoded using UTF-8 encoding
	 * @param charset
	 *            - character set to be used in the encoding
	 * @return string built from the byte array
	 */
	public static String getEncodedString(byte[] outputBuffer, String charset) {
		/*  Handle shifted UTF-8 character
			Basically after encode the character is not equals
			(i.e "ț" decoded as "ţ") if both encoding are shifted
			In the application the search result list is set in
			shifted mode - fix as it follows: */
		SysLogFile.getInstance().saveLogs("encoding " + charset);
		String decodeString = "";
		try {
			decodeString = StringUtils.decodeString(outputBuffer, StringUtils.ENCODING_UTF8);
			// Replaces t with comma below by t with cedilla, so the decoded text uses the single
			// form expected elsewhere.
			decodeString = decodeString.replace("ț", "ţ");
		} catch (IOException e) {
			e.printStackTrace();
			// Falls back to the platform default charset.
			decodeString = new String(outputBuffer);
		}
		return decodeString;
	}

	/**
	 * Wraps the text lines to fit into the dimensions of rectangle area
	 * 
	 * @param textLines
	 *            The text lines to be wrapped
	 * @param rectWidth
	 *            The width of the rectangle area
	 * @param rectHeight
	 *            The height of the rectangle area
	 * @param font
	 *            The text font
	 * @return String[] The wrapped text
	 */
	public static String[] doWrapping(final String[] textLines,
									  final int rectWidth,
									  final int rectHeight,
									  final Font font) {
		// the possible delimiters that can be used for splitting the text
		final char[] delimiters = {' ', ',', ';', '&'};
		return doWrapping(textLines, rectWidth, rectHeight, font, delimiters);
	}

	/**
	 * Wraps the text lines to fit into the dimensions of rectangle area
	 * 
	 * @param textLines
	 *            The text lines to be wrapped
	 * @param rectWidth
	 *            The width of the rectangle area
	 * @param rectHeight
	 *            The height of the rectangle area
	 * @param font
	 *            The text font
	 * @param delimiters
	 *            List of delimiters that can be used for spliting the text
	 * @return String[] The wrapped text
	 */
	public static String[] doWrapping(final String[] textLines,
									  final int rectWidth,
									  final int rectHeight,
									  final Font font,
									  final char[] delimiters) {

		// if there is no place for display return directly
		if (font == null || textLines == null 		// no text to display
				|| rectWidth <= 0 || rectHeight <= 0// no space available
				|| delimiters == null) {			// no delimiters
			return textLines;
		}

		// if these lines will not fit then keep as they are to avoid crash
		if (((font.getHeight() * textLines.length) + font.getHeight()) > rectHeight) {
			return textLines;
		}

		// parse all the lines needed
		for (int i = 0; i < textLines.length; i++) {
			if (textLines[i] != null) {
				int subTextPixels = font.stringWidth(textLines[i]);
				if (subTextPixels > rectWidth) {
					boolean isSeparator;
					int index = textLines[i].length();
					// Scan backwards for the rightmost delimiter whose prefix fits the width. If
					// none is found, index reaches 0, the line stays unsplit and later lines are
					// still checked.
					do {
						index--;
						// check against the separators
						isSeparator = false;
						for (int j = 0; j < delimiters.length; j++) {
							if (textLines[i].charAt(index) == delimiters[j]) {
								isSeparator = true;
								break;
							}
						}
						subTextPixels = font.substringWidth(textLines[i], 0, index);
						if (subTextPixels <= rectWidth) {
							if (isSeparator) {
								break;
							}
						}
					} while (index > 0);
					// set new two lines
					if (index != 0) {
						String firstStr = textLines[i].substring(0, index);
						// The delimiter character at index is dropped. "ab cd" split at index 2
						// gives "ab" and "cd".
						String secondStr = textLines[i].substring(index + 1, textLines[i].length());
						String[] resultText = new String[textLines.length + 1];
						int currentLine = -1;
						// When j reaches i, two slots are filled and j is advanced past both.
						// currentLine then skips the original line, so later lines shift down by
						// one.
						for (int j = 0; j < resultText.length; j++) {
							if (j == i) {
								resultText[j++] = firstStr;
								resultText[j] = secondStr;
								// the split line replaces the original one
								currentLine++;
							} else {
								resultText[j] = textLines[++currentLine];
							}
						}
						// recursively call to check if the current line still
						// must be split
						return doWrapping(resultText, rectWidth, rectHeight, font, delimiters);
					}
				}
			}
		}
		return textLines;
	}

	/**
	 * Trims the space characters from the start and end of a string buffer
	 */
	public static void trim(final StringBuffer strBuff) {
		if (strBuff != null) {
			// Any char up to ' ' counts as whitespace, including control characters, the same rule
			// as String.trim.
			while (strBuff.length() > 0 && strBuff.charAt(0) <= ' ') {
				strBuff.deleteCharAt(0);
			}
			while (strBuff.length() > 0 && strBuff.charAt(strBuff.length() - 1) <= ' ') {
				strBuff.deleteCharAt(strBuff.length() - 1);
			}
		}
	}

	/**
	 * Checks whether a string contains any number character or no
	 * 
	 * @param number
	 *            The text to be checked
	 * @return boolean True if a least one character from strning is a number
	 *         otherwiser false
	 */
	public static boolean containsNumber(final String number) {
		if (number != null) {
			final int Len = number.length();
			for (int i = 0; i < Len; i++) {
				// Character.isDigit also accepts non-ASCII Unicode digits.
				if (Character.isDigit(number.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds the date string in accordance with the LDAP format: yyyyMMddHHmmssZ
	 * 
	 * @param date The date
	 * @param isExternalPush Indicates if the current date is an external push date
	 * @return The date string in the LDAP format
	 */
	public static String getLDAPDate(Date date, boolean isExternalPush) {
		if (date == null) {
			return "";
		}
		// The fields are taken in GMT, as the closing "Z" says.
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(date);
		StringBuffer sb = new StringBuffer();
		// year
		sb.append(cal.get(Calendar.YEAR));
		// month
		if (cal.get(Calendar.MONTH) < 9) {
			sb.append(0).append(cal.get(Calendar.MONTH) + 1);
		} else {
			sb.append(cal.get(Calendar.MONTH) + 1);
		}
		// day
		if (cal.get(Calendar.DAY_OF_MONTH) < 10) {
			sb.append(0).append(cal.get(Calendar.DAY_OF_MONTH));
		} else {
			sb.append(cal.get(Calendar.DAY_OF_MONTH));
		}
		// hour
		if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
			sb.append(0).append(cal.get(Calendar.HOUR_OF_DAY));
		} else {
			sb.append(cal.get(Calendar.HOUR_OF_DAY));
		}
		// minutes
		if (cal.get(Calendar.MINUTE) < 10) {
			sb.append(0).append(cal.get(Calendar.MINUTE));
		} else {
			sb.append(cal.get(Calendar.MINUTE));
		}
		if (isExternalPush) {
			// for external push always setting the seconds to 00
			sb.append("00");
		} else {
			// seconds
			if (cal.get(Calendar.SECOND) < 10) {
				sb.append(0).append(cal.get(Calendar.SECOND));
			} else {
				sb.append(cal.get(Calendar.SECOND));
			}
		}
		// GMT
		sb.append("Z");
		// Output is always 14 digits plus "Z", for example "20120305090703Z".
		return sb.toString();
	}
	
	/**
	 * Gets the string which contains the text to display for the time between two dates.
	 * Examples: "15 days ago" or "2 hours ago" or "1 hour ago" or "1 week ago".
	 * @param currentTime - current time in millis
	 * @param oldDate - old date in millis
	 * @param context - Context
	 * @return the elapsed time text, or the old date as "dd.MM.yyyy" if more than 4 weeks passed
	 */
	public static String getTimeBetweenTwoDates(long currentTime,long oldDate, Context context) {
		StringBuffer text = new StringBuffer();
		Resources res = context.getResources();
		long timeDiffInSeconds = (currentTime - oldDate) / 1000;
		int timeInSeconds = (int) timeDiffInSeconds;
		int timeInMins = timeInSeconds / 60;
		int timeInHours = timeInMins / 60;
		int timeInDays = timeInHours / 24;
		int timeInWeeks = timeInDays / 7;
		// Weeks are checked before days, so 20 days shows as 2 weeks. Values are truncated: a
		// difference of 5400000 ms is 90 minutes, which shows as 1 hour.
		if(timeInWeeks > 0 && timeInWeeks == 1) {
			// SPACE_DELIMITER is two spaces, so the parts are separated by double spaces.
			text.append(String.valueOf(timeInWeeks)).append(SPACE_DELIMITER).append(res.getString(R.string.messageLSWeek))
			.append(SPACE_DELIMITER).append(res.getString(R.string.messageAgo));
		} else if(timeInWeeks > 1) {
			// More than 4 weeks, which means 35 days or more, shows the old date itself instead of
			// an elapsed text.
			if(timeInWeeks > 4) {
				Calendar current = GregorianCalendar.getInstance();
				current.setTimeInMillis(oldDate);
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
				return sdf.format(current.getTime());
			} else {
				text.append(String.valueOf(timeInWeeks)).append(SPACE_DELIMITER).append(res.getString(R.string.messageLSWeeks))
				.append(SPACE_DELIMITER).append(res.getString(R.string.messageAgo));
			}
		} else if(timeInDays > 0 && timeInDays == 1){
			text.append(String.valueOf(timeInDays)).append(SPACE_DELIMITER).append(res.getString(R.string.messageLSDay))
			.append(SPACE_DELIMITER).append(res.getString(R.string.messageAgo));
		} else if(timeInDays > 1) {
			text.append(String.valueOf(timeInDays)).append(SPACE_DELIMITER).append(res.getString(R.string.messageLSDays))
			.append(SPACE_DELIMITER).append(res.getString(R.string.messageAgo));
		} else if(timeInHours > 0 && timeInHours == 1){
			text.append(String.valueOf(timeInHours)).append(SPACE_DELIMITER).append(res.getString(R.string.messageLSHour))
			.append(SPACE_DELIMITER).append(res.getString(R.string.messageAgo));
		} else if(timeInHours > 1) {
			text.append(String.valueOf(timeInHours)).append(SPACE_DELIMITER).append(res.getString(R.string.messageLSHours))
			.append(SPACE_DELIMITER).append(res.getString(R.string.messageAgo));
		} else if(timeInMins > 0 && timeInMins == 1){
			text.append(String.valueOf(timeInMins)).append(SPACE_DELIMITER).append(res.getString(R.string.messageLSMinute))
			.append(SPACE_DELIMITER).append(res.getString(R.string.messageAgo));
		} else if(timeInMins > 1) {
			text.append(String.valueOf(timeInMins)).append(SPACE_DELIMITER).append(res.getString(R.string.messageLSMinutes))
			.append(SPACE_DELIMITER).append(res.getString(R.string.messageAgo));
		} else if(timeInSeconds >= 0) {
			text.append(String.valueOf(timeInSeconds)).append(SPACE_DELIMITER).append(res.getString(R.string.messageLSSeconds))
			.append(SPACE_DELIMITER).append(res.getString(R.string.messageAgo));
		}
		return text.toString();
	}
	
	/**
	 * Checks if the given string value can be converted to a float value
	 * @param param The string value to be checked
	 * @return True if the value can be converted to float, false otherwise
	 */
	public static boolean isFloat(String param) {
		try {
			Float.parseFloat(param);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Returns the given string value as a float
	 * @param param The value to be converted to float
	 * @return float, or Float.MIN_VALUE if the value cannot be parsed
	 */
	public static float toFloat(String param) {
		try {
			return Float.parseFloat(param);
		} catch (NumberFormatException e) {
			// Float.MIN_VALUE is the smallest positive float, not a negative sentinel.
			return Float.MIN_VALUE;
		}
	}

	/**
	 * Checks if string is numeric
	 * 
	 * @param str The string that is checked
	 * @return true if the string is numeric, false otherwise
	 */
	public static boolean isNumeric(String str) {
		boolean result = false;
		if (str != null) {
			final int length = str.length();
			for (int i = 0; i < length; i++) {
				final char c = str.charAt(i);
				// Only digits and '.' are accepted, in any count. An empty or null string yields
				// false.
				if (Character.isDigit(c) || '.' == c) {
					result = true;
					continue;
				}
				result = false;
				break;
			}
		}
		return result;
	}
	
	public static boolean isValidPostalCode(String postalCode , String pattern) {
		// The whole string must match the pattern, not just a part of it. The pattern is compiled
		// on every call.
		return Pattern.matches(pattern, postalCode);
	}
	
	/**
	 * Checks that the number starts with '+' followed only by digits
	 */
	public static boolean checkPhonenumberFormat(String number) {
		boolean goodnumber = false;
		// A lone "+" is rejected by the length check. Any non-digit after '+' makes the result
		// false.
		if(number != null && 1 < number.length()) {
			if('+' == number.charAt(0)) {
				int counter = number.length();
				for(int index = 1;index<counter;index++) {
					if(Character.isDigit(number.charAt(index)) == false) {
						goodnumber = false;
						break;
					} else {
						goodnumber = true;
					}
				}
			}
		}
		
		return goodnumber;
	}
	
	/**
	 * Utility method for constructing a non-instantiable class.
	 */
	private StringUtils() {
		
	}

}
