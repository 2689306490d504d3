/*
 * A mutable longitude/latitude pair held as floats, with vector arithmetic, planar projection onto
 * a segment, distances through SphereGeo and MathEx, validity checks, degree-minute-second text
 * and a versioned binary form. Static stacks recycle coordinate arrays of length 2 and 4.
 * createCoordinateArray pops an array from the matching stack or builds a new one, and
 * releaseCoordinateArray zeroes an array and pushes it back, growing the stack when it is full.
 * The stacks and their top indices are static state shared by every caller.
 */
package com.zentatec.main.core;

import com.zentatec.main.util.MathEx;
import com.zentatec.main.util.SphereGeo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class Coordinate implements Serializable {
	private static final int POOL_GROWTH_SIZE = 10;
	private static final int POOL_MIN_SIZE = 10;

	/**
	 * Stacks of released arrays; only rows 0 through the matching top index hold arrays put there
	 * by releaseCoordinateArray.
	 */
	private static Coordinate[][] pool2 = new Coordinate[POOL_MIN_SIZE][2];
	private static Coordinate[][] pool4 = new Coordinate[POOL_MIN_SIZE][4];

	/**
	 * Index of the newest released array in each stack, -1 when empty; create decrements it and
	 * release increments it.
	 */
	private static int pool2Top = -1;
	private static int pool4Top = -1;

	/**
	 * NaN marks an unset coordinate, which isValid rejects and EpsilonEquals never matches.
	 */
	private static final float KInvalidLonLatValue = Float.NaN;
	private static final float KEpsilonEquals = 1.0e-6f;

	/**
	 * Written first by write; read throws for any other value.
	 */
	private static final int VERSION = 1;
	public float longitude, latitude;

	public Coordinate() {
		longitude = KInvalidLonLatValue;
		latitude = KInvalidLonLatValue;
	}

	public Coordinate(float longitude, float latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public Coordinate(final Coordinate c) {
		this.longitude = c.longitude;
		this.latitude = c.latitude;
	}

	static Coordinate Add(Coordinate c1, Coordinate c2) {
		return new Coordinate(c1.longitude + c2.longitude, c1.latitude + c2.latitude);
	}

	static Coordinate Mul(Coordinate c1, double scalar) {
		return new Coordinate((float)(c1.longitude * scalar), (float)(c1.latitude * scalar));
	}

	static Coordinate Sub(Coordinate c1, Coordinate c2) {
		return new Coordinate(c1.longitude - c2.longitude, c1.latitude - c2.latitude);
	}

	/**
	 * Pads to at least two digits: 7 becomes 07, 45 stays 45.
	 */
	private static void appendFormattedInt(int v, StringBuffer sb) {
		if(v < 10) {
			sb.append('0');
		}

		sb.append(v);
	}

	/**
	 * Each part of the absolute value is truncated, not rounded, and the sign picks the hemisphere
	 * letter. For 10.75 as longitude the degree is 10, the fraction is 0.75, minutes are 45 and
	 * seconds are 0, giving 10º45'00" E.
	 */
	private static void convert2nautic(float value, StringBuffer sb, boolean longitude) {
		boolean negative = value < 0;
		value = Math.abs(value);

		int degree = (int)value;
		float min = value - degree;

		int minutes = (int)(min * 60.0f);
		// Seconds come from the fraction left after whole minutes, scaled by 3600 and truncated.
		int second = (int)((min - minutes / 60.0f) * 3600.0f);

		appendFormattedInt(degree, sb);
		sb.append('º');
		appendFormattedInt(minutes, sb);
		sb.append('\'');
		appendFormattedInt(second, sb);
		sb.append('"');

		sb.append(' ');

		if(longitude) {
			sb.append(negative ? 'W' : 'E');
		} else {
			sb.append(negative ? 'S' : 'N');
		}
	}

	/**
	 * Pooled arrays come back with every element at 0,0 from the release reset, while new ones
	 * hold NaN coordinates, so callers should not rely on initial values. Sizes other than 2 and 4
	 * always allocate.
	 */
	public static Coordinate[] createCoordinateArray(int size) {
		Coordinate[] ret;

		if(size == 2 && pool2Top >= 0) {
			ret = pool2[pool2Top--];
		} else if(size == 4 && pool4Top >= 0) {
			ret = pool4[pool4Top--];
		} else {
			ret = new Coordinate[size];

			for(int i = 0; i < size; ++i) {
				ret[i] = new Coordinate();
			}
		}

		return ret;
	}

	/**
	 * Copies the old rows into a stack ten rows longer; for sizes other than 2 and 4 no branch
	 * matches and nothing changes.
	 */
	private static void expandPool(int size) {
		int poolSize = 0;

		if(size == 2) {
			poolSize = pool2.length;
		} else if(size == 4) {
			poolSize = pool4.length;
		}

		int newPoolSize = poolSize + POOL_GROWTH_SIZE;

		if(newPoolSize > poolSize) {
			if(size == 2) {
				Coordinate[][] tmp = new Coordinate[newPoolSize][2];
				System.arraycopy(pool2, 0, tmp, 0, pool2.length);
				pool2 = tmp;
			} else if(size == 4) {
				Coordinate[][] tmp = new Coordinate[newPoolSize][4];
				System.arraycopy(pool4, 0, tmp, 0, pool4.length);
				pool4 = tmp;
			}
		}
	}

	/**
	 * Arrays of other lengths are ignored. The reset needs every element to be non-null. After
	 * release the array may be handed to the next createCoordinateArray caller, so the releaser
	 * must stop using it.
	 */
	public static void releaseCoordinateArray(Coordinate[] coord) {
		if(coord.length != 2 && coord.length != 4) {
			return;
		}

		resetCoordinateArray(coord);

		if(coord.length == 2) {
			// The top is advanced before the bounds check, so with 10 rows the eleventh release
			// grows the stack to 20.
			if(++pool2Top >= pool2.length) {
				expandPool(2);
			}

			if(pool2Top < pool2.length) {
				pool2[pool2Top] = coord;
			}
		} else if(coord.length == 4) {
			if(++pool4Top >= pool4.length) {
				expandPool(4);
			}

			if(pool4Top < pool4.length) {
				pool4[pool4Top] = coord;
			}
		}
	}

	public static void resetCoordinateArray(Coordinate[] coordArray) {
		for(int i = 0; i < coordArray.length; ++i) {
			coordArray[i].longitude = 0.0f;
			coordArray[i].latitude = 0.0f;
		}
	}

	public final Coordinate Add(Coordinate c2) {
		return Coordinate.Add(this, c2);
	}

	/**
	 * Projects this point onto the segment in plain lon/lat space. t runs from 0 at lineTo to 1 at
	 * lineFrom and is bounded by MathEx.limit(t, 0, 1); a zero-length segment leaves t at 0 and
	 * yields lineTo. Example: lineTo (0,0), lineFrom (10,0) and this (4,3) give t = 40/100 = 0.4
	 * and result (4,0).
	 */
	public final void ClosestPointOnLine(Coordinate lineFrom, Coordinate lineTo, Coordinate result) {
		double x1 = lineTo.longitude;
		double y1 = lineTo.latitude;
		double x2 = lineFrom.longitude;
		double y2 = lineFrom.latitude;
		double ax = x2 - x1;
		double ay = y2 - y1;
		double t = 0.0;

		if((ax != 0) || (ay != 0)) {
			double x3 = this.longitude;
			double y3 = this.latitude;
			double bx = x3 - x1;
			double by = y3 - y1;

			t = (ax * bx + ay * by) / (ax * ax + ay * ay);

			t = MathEx.limit(t, 0.0, 1.0);
		}

		result.longitude = (float)((x2 - x1) * t + x1);
		result.latitude = (float)((y2 - y1) * t + y1);
	}

	/**
	 * Uses the same planar projection as ClosestPointOnLine, then measures from the projected
	 * point to this with SphereGeo.DistanceBetween.
	 */
	public final double Distance2ClosestPointOnLine(Coordinate lineFrom, Coordinate lineTo) {
		double x1 = lineTo.longitude;
		double y1 = lineTo.latitude;
		double x2 = lineFrom.longitude;
		double y2 = lineFrom.latitude;

		double ax = x2 - x1;
		double ay = y2 - y1;
		double t = 0.0;

		if(ax != 0.0 || ay != 0.0) {
			double x3 = this.longitude;
			double y3 = this.latitude;
			double bx = x3 - x1;
			double by = y3 - y1;

			t = (ax * bx + ay * by) / (ax * ax + ay * ay);

			t = MathEx.limit(t, 0.0, 1.0);
		}

		x1 = ((x2 - x1) * t + x1);
		y1 = ((y2 - y1) * t + y1);

		return SphereGeo.DistanceBetween(x1, y1, this.longitude, this.latitude);
	}

	public final double DistanceTo(Coordinate c2) {
		return SphereGeo.DistanceBetween(this, c2);
	}

	/**
	 * Both axes must differ by less than KEpsilonEquals; since any comparison with NaN is false,
	 * an unset coordinate equals nothing, itself included.
	 */
	public final boolean EpsilonEquals(Coordinate v) {
		boolean result;
		result = true;

		result &= (Math.abs(longitude - v.longitude) < KEpsilonEquals);
		result &= (Math.abs(latitude - v.latitude) < KEpsilonEquals);

		return result;
	}

	/**
	 * Exact match after widening the float fields to double, so a double such as 0.1 does not
	 * match a field holding 0.1f.
	 */
	public final boolean Equals(double paramX, double paramY) {
		return longitude == paramX && latitude == paramY;
	}

	public final double QuadDist(double cx, double cy) {
		return MathEx.quadDist(longitude, latitude, cx, cy);
	}

	/**
	 * Same projection as ClosestPointOnLine, returning MathEx.quadDist from this to the projected
	 * point.
	 */
	public final double QuadDistToLine(Coordinate lineFrom, Coordinate lineTo) {
		double x1 = lineTo.longitude;
		double y1 = lineTo.latitude;
		double x2 = lineFrom.longitude;
		double y2 = lineFrom.latitude;
		double ax = x2 - x1;
		double ay = y2 - y1;
		double t = 0.0;

		if((ax != 0) || (ay != 0)) {
			double x3 = this.longitude;
			double y3 = this.latitude;
			double bx = x3 - x1;
			double by = y3 - y1;

			t = (ax * bx + ay * by) / (ax * ax + ay * ay);

			t = MathEx.limit(t, 0.0, 1.0);
		}

		x1 = (x2 - x1) * t + x1;
		y1 = (y2 - y1) * t + y1;

		return this.QuadDist(x1, y1);
	}

	public final void Set(float x, float y) {
		this.longitude = x;
		this.latitude = y;
	}

	public final void Set(Coordinate c2) {
		this.latitude = c2.latitude;
		this.longitude = c2.longitude;
	}

	public final Coordinate Sub(Coordinate c2) {
		return Coordinate.Sub(this, c2);
	}

	public final void Translate(Coordinate c2) {
		this.longitude += c2.longitude;
		this.latitude += c2.latitude;
	}

	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		}

		if(!(obj instanceof Coordinate)) {
			return false;
		}

		return EpsilonEquals((Coordinate)obj);
	}

	public boolean isValid() {
		return isValid(false);
	}

	/**
	 * A value of exactly 0 on either axis counts as invalid, as does NaN, unless both axes are 0 and
	 * validIfZeroZero is set. The bounds ±180 and ±90 are inclusive.
	 */
	public boolean isValid(boolean validIfZeroZero) {
		boolean isValid = true;

		isValid = isValid && !Double.isNaN(longitude);
		isValid = isValid && !Double.isNaN(latitude);
		// With validIfZeroZero, 0,0 passes both zero checks because each axis tests the other for
		// 0; 0,5 fails either way, since only the exact pair is allowed.
		isValid = isValid && (Math.abs(longitude) > 0 || (validIfZeroZero && latitude == 0));
		isValid = isValid && Math.abs(longitude) <= 180;
		isValid = isValid && (Math.abs(latitude) > 0 || (validIfZeroZero && longitude == 0));
		isValid = isValid && Math.abs(latitude) <= 90;

		return isValid;
	}

	/**
	 * Reads latitude before longitude, the order write uses; on an unknown version the fields stay
	 * unchanged and IOException is thrown.
	 */
	public void read(DataInputStream dis) throws IOException {
		int version = dis.readInt();

		switch(version) {
			case VERSION:
				latitude = dis.readFloat();
				longitude = dis.readFloat();
				break;

			default:
				throw new IOException("Unknown record store version");
		}
	}

	public void reset() {
		latitude = KInvalidLonLatValue;
		longitude = KInvalidLonLatValue;
	}

	public void setFrom(Coordinate c) {
		latitude = c.latitude;
		longitude = c.longitude;
	}

	/**
	 * Mode 0 gives longitude, a space and latitude by falling through into case 2; mode 1 gives
	 * longitude only, mode 2 latitude only, and any other mode an empty string.
	 */
	public String toNauticString(int mode) {
		StringBuffer sb = new StringBuffer();

		switch(mode) {
			case 0:
			case 1:
				convert2nautic(longitude, sb, true);

				if(mode == 1) {
					break;
				}

				if(mode == 0) {
					sb.append(' ');
				}
			case 2:
				convert2nautic(latitude, sb, false);
				break;
		}

		return sb.toString();
	}

	/**
	 * Latitude comes first. A positive value gets N or E, zero or negative gets S or W, and the
	 * sign stays in the number, so -12.5 prints as -12.5°S.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Float.toString(latitude));

		if(latitude > 0) {
			sb.append("°N");
		} else {
			sb.append("°S");
		}

		sb.append(", ");
		sb.append(Float.toString(longitude));

		if(longitude > 0) {
			sb.append("°E");
		} else {
			sb.append("°W");
		}

		return sb.toString();
	}

	/**
	 * Writes the version int, then latitude and longitude as floats, 12 bytes in all.
	 */
	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(VERSION);
		dos.writeFloat(latitude);
		dos.writeFloat(longitude);
	}
}
