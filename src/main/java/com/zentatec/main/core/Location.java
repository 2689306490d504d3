package com.zentatec.main.core;

import java.io.Serializable;

/**
 * holds an address (street, city and housenumber) or a global coordinate
 *
 */
public class Location implements Serializable {

	/**
	 * The categories are distinct single bits (1, 2, 4, 8), so they can be combined with bitwise
	 * OR; CAT_START | CAT_HOME gives 5.
	 */
	public static final int CAT_NONE = 0;
	public static final int CAT_START = 1 << 0;
	public static final int CAT_DESTINATION = 1 << 1;
	public static final int CAT_HOME = 1 << 2;
	public static final int CAT_CURRENTPOS = 1 << 3;

	/**
	 * names of the location; the first entry is used as display name
	 */

	public String[] names;

	/**
	 * defines the type, one of the CAT_ constants
	 */
	public int category;

	public boolean isAddress;

	/**
	 * a geo address
	 */
	public Address address;

	/**
	 * the geographic position
	 */
	public Coordinate coordinates;

	/** custom name for this location */
	public String formattedName;

	public String poiName;

	/**
	 * Constructor with default parameters
	 */
	public Location() {
		// This constructor and the Coordinate one always create an Address, so toStringDestInfo
		// reaches names or coordinates only when the address was passed in or set as null.
		address = new Address();
	}

	/**
	 * Constructor with only Coordinate set
	 * 
	 * @param coordinates
	 */
	public Location(Coordinate coordinates) {
		address = new Address();
		this.coordinates = coordinates;
	}

	/**
	 * Constructor with Coordinate and Address set
	 * 
	 * @param coordinates
	 * @param address
	 */
	public Location(Coordinate coordinates, Address address) {
		this.address = address;
		this.coordinates = coordinates;
	}

	/**
	 * Constructor with Address, Coordinate and poiName
	 * 
	 * @param coordinates
	 * @param address
	 * @param poiName
	 */
	public Location(Coordinate coordinates, Address address, String poiName) {
		this.address = address;
		this.coordinates = coordinates;
		this.poiName = poiName;
	}

	/**
	 * produce string for set destination or dashboard info
	 * 
	 * @return the text describing this location
	 */
	public final String toStringDestInfo() {
		String ret = "";

		// Order of precedence is POI name (with the address on a second line), then address, then
		// first name, then coordinates, then Object.toString.
		if (poiName != null) {
			ret = poiName + "\n";
			if (address != null) {
				ret += address.toString();
			}
		} else if (address != null) {
			ret = address.toString();
		} else if (names != null && names.length > 0 && names[0] != null) {
			ret = names[0];
		} else if (coordinates != null) {
			ret = coordinates.toString();
		} else
			ret = super.toString();

		return ret;
	}


}
