/*
 * Orders locations case-insensitively by their first name, as used when sorting favorites.
 */
package com.zentatec.main.core;

import java.util.Comparator;

class LocationSortByName implements Comparator<Location> {

	@Override
	public int compare(Location first, Location second) {
		// Both locations need a non-null first name, or this throws NullPointerException.
		return first.names[0].compareToIgnoreCase(second.names[0]);
	}
}
