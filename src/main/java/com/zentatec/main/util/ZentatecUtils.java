package com.zentatec.main.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import com.zentatec.main.core.Address;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Location;

/**
 * Class that contains various static methods with various functionalities
 *
 */
public class ZentatecUtils {

    /**
     * factor converting integer coordinates to degrees
     */
    public static final float COORDINATE_CONVERSION_FACTOR = 0.00001f;

    /**
     * Builds a <code>Location</code> from a <code>String[]</code> containing
	 * all the location properties for a location.
	 * 
	 * @param parts
	 *            String containing all the location fields ordered.
	 * @return the decoded location
	 */
	private static final Location decodeLocation(String[] parts) {
		// parts must hold at least 12 fields in this order; fewer throw
		// ArrayIndexOutOfBoundsException. String.split drops trailing empty fields, so a record
		// ending in empty fields comes up short.
		Location location = new Location();
		location.address = new Address();
		location.address.country = parts[0];
        location.address.countryISO = parts[1];
		location.address.state = parts[2];
		location.address.city = parts[3];
		location.address.cityPart = parts[4];
		location.address.area = parts[5];
		location.address.postalCode = parts[6];
		location.address.street = parts[7];
		location.address.crossStreet = parts[8];
		location.address.houseNumber = parts[9];
		location.coordinates = getCoordinate(parts[10], parts[11]);
		return location;
	}

	/**
	 * Decodes a serialized list of locations into an array of locations
	 * 
	 * @param listLength
	 *            Number of items in the list
	 * @param data
	 * @param enc
	 */
	public static Location[] decodeLocationList(final int listLength, final byte[] data, final String enc) {
		// The array size is the caller's listLength. More records than that throw, and fewer leave
		// trailing null entries.
		final Location[] locations = new Location[listLength];
		String listString = StringUtils.getEncodedString(data, enc);
		int lastNewLine = 0;
		int index = 0;
		while (true) {
			int newLine = listString.indexOf('\n', lastNewLine);
			// Stops at the first empty line or when no newline follows. Each record must therefore
			// end with '\n', and text after the last newline is not decoded.
			if (newLine > lastNewLine) {
				String substr = listString.substring(lastNewLine, newLine);
				lastNewLine = newLine + 1;
				Location location = ZentatecUtils.decodeLocation(substr.split(";"));
				locations[index++] = location;
			} else {
				break;
			}
		}
		return locations;
	}

	/**
	 * Builds a <code>Coordinate</code> instance given the latitude and
	 * longitude in integer format in the range ( [-180,180] * 100000 )
	 * 
	 * @param lat
	 *            latitude
	 * @param lon
	 *            longitude
	 * @return the coordinate in degrees
	 */
	private static Coordinate getCoordinate(String lat, String lon) {
		float iLat = Float.parseFloat(lat);
		float iLon = Float.parseFloat(lon);
		// Scales by 0.00001; for example, "5252000" gives 52.52 degrees.
		return new Coordinate(iLat * COORDINATE_CONVERSION_FACTOR, iLon * COORDINATE_CONVERSION_FACTOR);
	}

    /**
     * Builds a <code>BitmapDrawable</code> rotating the given <code>Bitmap</code>
     * object given the angle.
     *
     * @param src , <code>Bitmap</code> which will be rotated
     * @param angle , new Bitmap's drawing angle, in degree
     * @return the rotated drawable
     */
    public static BitmapDrawable getRotatedBitmap(Bitmap src, float angle) {
        int width = src.getWidth();
        int height = src.getHeight();

        Matrix matrix = new Matrix();

        // Rotates about the origin. createBitmap with a matrix sizes the result to the rotated
        // bounds, so for angles other than multiples of 90 the output is larger than src. The last
        // argument filters the rotated pixels.
        matrix.postRotate(angle);

        Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
        return new BitmapDrawable(rotatedBitmap);
    }
}
