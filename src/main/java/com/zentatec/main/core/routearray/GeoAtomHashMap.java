package com.zentatec.main.core.routearray;

import com.zentatec.main.core.BoundingBox;

import java.util.ArrayList;

/**
 * GeoAtom HashMap. This implementation uses the geo atom ID to make the
 * binding key - value. The value is the GeoAtom itself. The GeoAtoms are
 * never duplicated. The key must remain unique for each GeoAtom.
 * 
 *
 */
final class GeoAtomHashMap {

	static final int DEFAULT_INITIAL_CAPACITY = 128;
	static final int DEFAULT_LOAD_FACTOR = 75;
	private final boolean isPowerOfTwo;

	private final int loadFactor;
	/**
	 * Chains are linked through GeoAtom.next, so the map owns that field of every stored atom. The
	 * same atom must not be stored in two maps at once.
	 */
	private GeoAtom[] buckets;
	private int size;

	/**
	 * GeoAtomHashMap constructor.
	 *
	 */

	GeoAtomHashMap() {

		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * GeoAtomHashMap constructor.
	 *
	 *
	 * @param initialCapacity
	 *            The initial HashMap capacity.
	 */

	GeoAtomHashMap(final int initialCapacity) {

		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * GeoAtomHashMap constructor.
	 *
	 *
	 * @param initialCapacity
	 *            The initial HashMap capacity.
	 * @param loadFactor
	 *            The HashMap load factor.
	 */

	GeoAtomHashMap(final int initialCapacity, final int loadFactor) {

		// find the smallest power of 2 not below the needed capacity
		int i = (initialCapacity * 100) / loadFactor;
		// Example with defaults: 128 * 100 / 75 = 170, and the loop stops at 256. So isPowerOfTwo
		// is false and the array gets 170 buckets, indexed by modulo. The array length is always
		// i; capacity only serves the power-of-two test.
		int capacity = 1;
		while (i > capacity) {
			capacity <<= 1;
		}

		// is it power of 2?
		this.isPowerOfTwo = (capacity == i);

		// create array
		this.buckets = new GeoAtom[i];
		this.loadFactor = loadFactor;
	}

	private void increaseSize() {

		// Doubles the length, or doubles it and subtracts one when it is not a power of two, so
		// 170 becomes 339. The size stays the same because the same atoms are moved.
		final int newSize = this.isPowerOfTwo ? buckets.length << 1
				: (buckets.length << 1) - 1;
		final GeoAtom[] newBuckets = new GeoAtom[newSize];

		int i, index;
		GeoAtom iHashedKey, last, next;
		for (i = 0; i < this.buckets.length; i++) {
			iHashedKey = this.buckets[i];
			while (iHashedKey != null) {
				// move each node in the new buckets
				index = this.isPowerOfTwo
						? (iHashedKey.getGeoAtomID() & Integer.MAX_VALUE) & (newSize - 1)
						: (iHashedKey.getGeoAtomID() & Integer.MAX_VALUE)
								% newSize;
				// Each atom's next is cleared before it is appended at the end of its new chain.
				// This keeps the order within a chain and leaves no old links behind.
				next = iHashedKey.next;
				iHashedKey.next = null;
				last = newBuckets[index];
				if (last == null) {
					newBuckets[index] = iHashedKey;
				} else {
					while (last.next != null) {
						last = last.next;
					}
					last.next = iHashedKey;
				}
				iHashedKey.next = null;
				iHashedKey = next;
			}
		}
		this.buckets = newBuckets;
	}

	/**
	 * Clears the content of the GeoAtomHashMap.
	 */

	void clear() {

		// The bucket array keeps its current length, so a map that has grown does not shrink.
		for (int i = 0; i < this.buckets.length; i++) {
			this.buckets[i] = null;
		}
		this.size = 0;
	}

	/**
	 * Checks if a GeoAtom is contained in the HashMap given its id.
	 * 
	 *
	 * @param geoAtomID
	 *            the GeoAtom ID (key).
	 * @return True if the GeoAtom identified by the ID is contained.
	 */

	boolean containsKey(final int geoAtomID) {
		return this.get(geoAtomID) != null;
	}

	/**
	 * Checks if the GeoAtom is contained in the HashMap.
	 * 
	 *
	 * @param geoAtom
	 *            the GeoAtom.
	 * @return True if the GeoAtom is contained.
	 */

	boolean containsValue(final GeoAtom geoAtom) {

		// Matches by identity, not by ID, and scans every bucket.
		for (int i = 0; i < this.buckets.length; i++) {
			GeoAtom iHashedKey = this.buckets[i];
			while (iHashedKey != null) {
				if (iHashedKey == geoAtom) {
					return true;
				}
				iHashedKey = iHashedKey.next;
			}
		}
		return false;
	}

	/**
	 * Find GeoAtoms within the bounding box given by args.
	 * 
	 *
	 * @param bbox
	 *            The given bounding box.
	 * @param type
	 *            The GeoAtom type.
	 * @param found
	 *            The container for the GeoAtoms found.
	 */

	final void findGeoAtoms(final BoundingBox bbox, final int type,
			final ArrayList found) {

		for (int i = 0; i < this.buckets.length; i++) {
			GeoAtom geoAtom = this.buckets[i];
			while (geoAtom != null) {
				// TYPE_ALL (0) matches every type. The shared box from getBoundingBox is read here
				// before the next atom's call overwrites it.
				if (((type == GeoAtomType.TYPE_ALL) || (type == geoAtom
						.getType()))
						&& bbox.intersectsWith(geoAtom.getBoundingBox())) {
					found.add(geoAtom);
				}
				geoAtom = geoAtom.next;
			}
		}
	}

	/**
	 * Gets a GeoAtom identified by its ID.
	 * 
	 *
	 * @param geoAtomID
	 *            the ID of the desired GeoAtom.
	 * @return The GeoAtom.
	 */

	GeoAtom get(final int geoAtomID) {

		// compute the hash
		int index = this.isPowerOfTwo
				? (geoAtomID & Integer.MAX_VALUE) & (buckets.length - 1)
				: (geoAtomID & Integer.MAX_VALUE) % buckets.length;

		// travers buckets
		GeoAtom geoAtom = this.buckets[index];
		while (geoAtom != null) {
			if (geoAtom.getGeoAtomID() == geoAtomID) {
				return geoAtom;
			}
			geoAtom = geoAtom.next;
		}

		return null;
	}

	/**
	 * Checks if the HashMap is empty.
	 * 
	 *
	 * @return True if the HashMap is empty.
	 */

	boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Gets an array with the keys of the items in the hasMap.
	 * 
	 *
	 * @return An array with the keys of the items in the hasMap.
	 */

	int[] keys() {

		// Keys come out in bucket order and then chain order, not insertion order. The array has
		// exactly size entries.
		final int[] keys = new int[this.size];
		int i, index = 0;
		GeoAtom geoAtom;
		for (i = 0; i < this.buckets.length; i++) {

			geoAtom = this.buckets[i];
			while (geoAtom != null) {
				keys[index] = geoAtom.getGeoAtomID();
				geoAtom = geoAtom.next;
				index++;
			}
		}

		return keys;
	}

	/**
	 * Puts a GeoAtom in the HashMap. If a GeoAtom with the same ID exists, it
	 * is replaced.
	 * 
	 *
	 * @param geoAtom
	 *            the GeoAtom.
	 * @return the GeoAtom that was replaced or NULL.
	 */

	GeoAtom put(final GeoAtom geoAtom) {

		// check the value
		if (geoAtom == null) {
			// null is rejected before any state changes.
			throw new IllegalArgumentException(
					"HashMap cannot accept GeoAtom that is null");
		}

		// check the size of the hashMap
		if (((this.size * 100) / this.buckets.length) > this.loadFactor) {
			// Uses an integer percentage of size over buckets and checks it before inserting. With
			// 170 buckets, size 129 gives 75 and does not grow; size 130 gives 76 and does.
			this.increaseSize();
		}

		// compute the hash
		int geoAtomID = geoAtom.getGeoAtomID();
		// Masking with Integer.MAX_VALUE clears the sign bit, so negative IDs still give a valid
		// index. Example: ID -1 becomes 2147483647, which lands in bucket 127 of 170. get, remove
		// and increaseSize must use the same formula.
		int index = this.isPowerOfTwo
				? (geoAtomID & Integer.MAX_VALUE) & (buckets.length - 1)
				: (geoAtomID & Integer.MAX_VALUE) % buckets.length;

		// traverse buckets
		GeoAtom temp = null;
		GeoAtom replacedGetAtom;
		GeoAtom hashedGeoAtom = this.buckets[index];
		if (hashedGeoAtom == null) {
			geoAtom.next = null;
			this.buckets[index] = geoAtom;
			this.size++;
		} else {

			// When the chain head has the same ID, the new atom takes its place and the old one is
			// returned. The size does not change.
			if (hashedGeoAtom.getGeoAtomID() == geoAtomID) {
				geoAtom.next = hashedGeoAtom.next;
				this.buckets[index] = geoAtom;
				temp = hashedGeoAtom;
			} else {

				while (hashedGeoAtom.next != null) {
					if (hashedGeoAtom.next.getGeoAtomID() == geoAtomID) {
						replacedGetAtom = hashedGeoAtom.next;
						hashedGeoAtom.next = geoAtom;
						geoAtom.next = replacedGetAtom.next;
						temp = replacedGetAtom;
						return temp;
					}

					hashedGeoAtom = hashedGeoAtom.next;
				}

				// With no match in the chain, the atom is appended at the end and counted.
				geoAtom.next = null;
				hashedGeoAtom.next = geoAtom;
				this.size++;
			}
		}

		return temp;
	}

	/**
	 * Removes the GeoAtom identified by its ID.
	 * 
	 *
	 * @param geoAtomID
	 *            the GeoAtom ID.
	 * @return The GeoAtom removed.
	 */

	GeoAtom remove(final int geoAtomID) {

		// compute hash
		int index = this.isPowerOfTwo
				? (geoAtomID & Integer.MAX_VALUE) & (buckets.length - 1)
				: (geoAtomID & Integer.MAX_VALUE) % buckets.length;

		// traverse buckets
		GeoAtom temp = null;
		GeoAtom replacedGetAtom;
		GeoAtom geoAtom = this.buckets[index];
		// Returns null for an absent ID. The size changes only when an atom is unlinked.
		if (geoAtom == null) {
			temp = null;

		} else if (geoAtom.getGeoAtomID() == geoAtomID) {
			this.buckets[index] = geoAtom.next;
			temp = geoAtom;
			this.size--;
		} else {

			while (geoAtom.next != null) {
				if (geoAtom.next.getGeoAtomID() == geoAtomID) {
					replacedGetAtom = geoAtom.next;
					geoAtom.next = replacedGetAtom.next;
					temp = replacedGetAtom;
					this.size--;
					return temp;
				}

				geoAtom = geoAtom.next;
			}
		}

		return temp;
	}

	/**
	 * Gets the size of the HashMap.
	 * 
	 *
	 * @return The size of the HashMap.
	 */

	int size() {
		return this.size;
	}

	/**
	 * Gets an array with the items from the HashMap.
	 * 
	 *
	 * @param geoAtoms
	 *            a GeoAtom[] used as a container for the items from the
	 *            HashMap.
	 * @return An array with the the items from the HashMap.
	 */

	GeoAtom[] values(final GeoAtom[] geoAtoms) {

		int i, index = 0;
		GeoAtom geoAtom;
		for (i = 0; i < this.buckets.length; i++) {
			geoAtom = this.buckets[i];
			while (geoAtom != null) {
				// The caller's array must hold at least size() entries. Slots past size keep their
				// previous contents.
				geoAtoms[index] = geoAtom;
				geoAtom = geoAtom.next;
				index++;
			}
		}

		return geoAtoms;
	}
}
