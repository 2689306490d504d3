package com.zentatec.main.core.routearray;

/**
 * Represents a crossroad.
 * 
 *
 */
public final class Crossroad {

	/**
	 * The type uses bits 8 to 23 and the destination flag uses bit 0. Bits 1 to 7 are always zero.
	 */
	private final static int MASK_TYPE = 0xFFFF00;
	private final static int MASK_PARTOFDESTINATION = 0x1;
	private final float lon;
	private final float lat;
	private final int typeAndPartOfDestination;
	private final int attributes;
	private final int geoAtomID;

	/**
	 * Crossroad constructor.
	 *
	 * @param lon
	 *            the longitude of the crossroad.
	 * @param lat
	 *            the latitude of the crossroad.
	 * @param type
	 *            the type of the crossroad. A list of possible values can be
	 *            found in: {@link com.zentatec.main.core.routearray.GeoAtomType}.
	 * @param attributes
	 *            attributes of the crossroad.
	 * @param partOfDestination
	 *            True if the crossroad is part of the destination geoatom.
	 * @param geoAtomID
	 *            the id of the geoatom involved.
	 */
	public Crossroad(final float lon, final float lat, final int type,
					 final int attributes, final boolean partOfDestination,
					 final int geoAtomID) {

		this.lon = lon;
		this.lat = lat;
		this.attributes = attributes;
		this.geoAtomID = geoAtomID;

		// Only the low 16 bits of type are kept. Example: type 1010 (0x3F2) with partOfDestination
		// true packs to 0x3F201. A negative type such as -1 reads back from getType as 65535.
		this.typeAndPartOfDestination = ((type << 8) & MASK_TYPE)
				| (partOfDestination ? 1 : 0);
	}

	/**
	 * Returns the attributes of the crossroad.
	 *
	 * @return the attributes of the crossroad.
	 */
	public int getAttributes() {

		return this.attributes;
	}

	/**
	 * Returns the ID of the geo atom involved.
	 * 
	 *
	 * @return the ID of the geo atom involved.
	 */
	public int getGeoAtomID() {

		return this.geoAtomID;
	}

	/**
	 * Returns the latitude of the crossroad.
	 * 
	 *
	 * @return the latitude of the crossroad.
	 */
	public float getLatitude() {

		return this.lat;
	}

	/**
	 * Returns the longitude of the crossroad.
	 * 
	 *
	 * @return the longitude of the crossroad.
	 */
	public float getLongitude() {

		return this.lon;
	}

	/**
	 * Returns the type of the crossroad. A list of possible values can be found
	 * in: {@link com.zentatec.main.core.routearray.GeoAtomType}.
	 *
	 * @return the type of the crossroad.
	 */
	public int getType() {

		// The mask clears bits 24 to 31, so the shift cannot bring in a sign bit and the result is
		// 0 to 65535.
		return (this.typeAndPartOfDestination & MASK_TYPE) >> 8;
	}

	/**
	 * Returns whether this crossroad is part of destination.
	 *
	 * @return True if the crossroad is part of destination.
	 */
	public boolean isPartOfDestination() {

		return (this.typeAndPartOfDestination & MASK_PARTOFDESTINATION) != 0;
	}
}
