package com.zentatec.main.core;

import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.recordstore.RecordStore;
import com.zentatec.main.device.recordstore.RecordStoreConverter;
import com.zentatec.main.device.recordstore.RecordStoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Singleton class holding the last used destinations, user created favorites
 * 
 */
public final class LocationBook implements Serializable {
	private static final long serialVersionUID = 1;

	private static final String RECORDSTORENAME = "LocationBook";

	/** max destination history */
	private static final int LASTDESTINATIONS_HISTORY_DEPTH_MAX = 20;

	private static final Object lock = new Object();

	private static LocationBook instance;

	private Location[] lastDestinations;

	private Location[] personalDestinations;

	private static boolean recordStoreCreated = false;


	/**
	 * update the last destination history
	 * 
	 * @param loc
	 *            new destination
	 */
	public void addLastDestination(Location loc) {
		// if the destination is already in the list, delete it from the position
		for (int i = 0; lastDestinations != null && i < lastDestinations.length; i++) {
			// check if an equal location exists, and if that is the case reuse it
			if(lastDestinations[i] == null){
				continue;
			}
			// A stored entry matches on equal formattedName, or on equal addresses when loc's
			// city, postal code and street are all non-empty, or on equal coordinates when the
			// stored poiName is null or equal.
			if ((lastDestinations[i].formattedName != null && loc.formattedName != null &&
					lastDestinations[i].formattedName.equals(loc.formattedName))
					|| lastDestinations[i].address != null && loc.address != null
						&& !loc.address.city.equals("") && !loc.address.postalCode.equals("") && !loc.address.street.equals("")
						&& lastDestinations[i].address.equals(loc.address)
					|| lastDestinations[i].coordinates != null
							&& lastDestinations[i].coordinates.equals(loc.coordinates)
							&& (lastDestinations[i].poiName == null || (lastDestinations[i].poiName != null && lastDestinations[i].poiName
									.equals(loc.poiName)))) {
				// The stored entry replaces loc and is moved to the front, so the data passed in
				// for a repeated destination is dropped.
				loc = lastDestinations[i];
				// This is null when the only entry was removed; the null check below then starts a
				// new array.
				this.lastDestinations = deleteDestination(i, lastDestinations);
				break;

			}
		}
		// Entries with no address, formatted name or POI name are not recorded.
		if (loc.address != null || loc.formattedName != null || loc.poiName != null) {
			if (lastDestinations == null) {
				lastDestinations = new Location[1];
				lastDestinations[0] = loc;
			} else {
				// if the list has reached the predefined size, drop the oldest entry
				if (lastDestinations.length >= LASTDESTINATIONS_HISTORY_DEPTH_MAX) {
					// At the limit of 20 the array keeps its length. The entries shift right by
					// one, the oldest falls off the end, and the newest goes at index 0.
					System.arraycopy(lastDestinations, 0, lastDestinations, 1, lastDestinations.length - 1);
					lastDestinations[0] = loc;
				} else {
					// Below the limit the array grows by one, newest first; 3 entries become 4
					// with loc at index 0.
					Location[] lastDestinationsTmp = new Location[lastDestinations.length + 1];
					lastDestinationsTmp[0] = loc;
					System.arraycopy(lastDestinations, 0, lastDestinationsTmp, 1, lastDestinations.length);
					lastDestinations = lastDestinationsTmp;
				}
			}
		}
	}

	/**
	 * add the last address to favorites
	 * 
	 * @param loc
	 *            destination to add to favorites
	 * @throws IllegalArgumentException
	 *             if the same destination name already exists in the favorites
	 */
	public void addPersonalDestination(Location loc) throws IllegalArgumentException {
		personalDestinations = addDestination(loc, personalDestinations);
	}

	/**
	 * Adds destination
	 * 
	 * @param loc
	 * @param ptrArray
	 * @return the new array with the destination appended
	 * @throws IllegalArgumentException
	 */
	private Location[] addDestination(final Location loc, final Location[] ptrArray) throws IllegalArgumentException {
		Location[] retArray = null;
		int oldSize = 0;
		if (ptrArray != null) {
			oldSize = ptrArray.length;

			for (int i = 0; i < ptrArray.length; i++) {
				if (ptrArray[i] == null) {
					continue;
				}
				if (ptrArray[i].names != null && ptrArray[i].names.length > 0 && ptrArray[i].names[0] != null
						&& ptrArray[i].names[0].toLowerCase().equals(loc.names[0].toLowerCase())) {
					throw new IllegalArgumentException("Location Name already exists");
				}
			}
		}
		retArray = new Location[oldSize + 1];
		// The copy is skipped when ptrArray was null, because then oldSize is 0.
		if (retArray.length > 1) {
			System.arraycopy(ptrArray, 0, retArray, 0, retArray.length - 1);
		}
		retArray[retArray.length - 1] = loc;

		return retArray;
	}

	/**
	 * get the last destinations
	 * 
	 * @return last destinations or null if empty
	 */
	public Location[] getLastDestinations() {
		return lastDestinations;
	}

	/**
	 * The book is built lazily under lock and read from the record store if one exists. If the
	 * read fails, an empty book is used, and the next save replaces the unreadable record.
	 */
	public static LocationBook getInstance() {
		synchronized (lock) {
			if (instance == null) {
				if (RecordStoreConverter.checkStoreExists(RECORDSTORENAME)) {
					recordStoreCreated = true;
					instance = readFromRMS();
					if (instance == null) {
						instance = new LocationBook();
					}
				} else {
					recordStoreCreated = false;
					instance = new LocationBook();
				}
			}

			return instance;
		}
	}

	private static LocationBook readFromRMS() {
		LocationBook locationBook = null;
		RecordStore recordStore = null;
		ObjectInput input = null;
		try {
			recordStore = RecordStore.openRecordStore(RECORDSTORENAME, false);

			byte[] blob = recordStore.getRecord(recordStore.getNumRecords());
			input = new ObjectInputStream(new ByteArrayInputStream(blob));
			locationBook = (LocationBook) input.readObject();

		} catch (RecordStoreException e) {
			SysLogFile.getInstance().saveLogs("ERROR RECORD STORE ERROR");
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			SysLogFile.getInstance().saveLogs("ERROR CNE " + e.getMessage());
			e.printStackTrace();

		} catch (IOException e) {
			SysLogFile.getInstance().saveLogs("ERROR IO SERIALIZATION EXCETON " + e.getMessage());
			e.printStackTrace();

		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return locationBook;
	}

	/**
	 * Removes the destination
	 * 
	 * @param index
	 * @param ptrArray
	 * @return the array without the destination, or null if it became empty
	 * @throws IllegalArgumentException
	 */
	private Location[] deleteDestination(final int index, final Location[] ptrArray) throws IllegalArgumentException {
		Location[] retArray = null;
		int oldSize = 0;
		if (ptrArray.length <= 0) {
			throw new IllegalArgumentException("Array is already empty");
		} else {
			oldSize = ptrArray.length;
		}
		retArray = new Location[oldSize - 1];

		System.arraycopy(ptrArray, 0, retArray, 0, index);
		System.arraycopy(ptrArray, index + 1, retArray, index, oldSize - index - 1);

		// An emptied list is returned as null, which matches the getters' rule of null if empty.
		return oldSize == 1 ? null : retArray;
	}

	/**
	 * Names are compared trimmed and ignoring case, with the entry itself skipped, so renaming to
	 * its own name is allowed. The name is stored untrimmed. A null name changes nothing.
	 */
	private Location[] renameDestination(final int index, final Location[] ptrArray, final String name)
			throws IllegalArgumentException {

		if (name != null) {
			for (int i = 0; i < ptrArray.length; i++) {
				if (ptrArray[i] == null) {
					continue;
				}
				if (ptrArray[i].names != null && ptrArray[i].names.length > 0 && ptrArray[i].names[0] != null
						&& ptrArray[i].names[0].toLowerCase().trim().equals(name.toLowerCase().trim()) && i != index) {
					throw new IllegalArgumentException("Location Name already exists");
				}
			}
			ptrArray[index].names[0] = name;
		}
		return ptrArray;
	}

	/**
	 * get the personal destinations, sorted by name
	 * 
	 * @return favorites or null if empty
	 */
	public Location[] getPersonalDestinations() {
		// This sorts the stored array in place, so the indices given to remove and rename refer to
		// the sorted order. Every entry needs a non-null names[0].
		if (personalDestinations != null) {
			Arrays.sort(personalDestinations, new LocationSortByName());
		}
		return personalDestinations;
	}

	public void removeFavoritesDestinationList() {

		personalDestinations = null;

	}

	public void removeLastDestinationList() {

		lastDestinations = null;
	}

	/**
	 * removes a favorites list entry
	 * 
	 * @param index
	 */
	public void removePersonalDestination(int index) {
		personalDestinations = deleteDestination(index, personalDestinations);
	}

	/**
	 * rename a favorites smart entry
	 * 
	 * @param index
	 * @param name
	 * @throws IllegalArgumentException
	 */
	public void renamePersonalDestination(int index, String name) throws IllegalArgumentException {
		personalDestinations = renameDestination(index, personalDestinations, name);
	}

	public static void save() {
		save(getInstance());
	}

	public static void save(LocationBook locationBook) {
		RecordStore recordStore = null;
		ObjectOutput output = null;
		try {

			// The store is created only when getInstance did not find it.
			recordStore = RecordStore.openRecordStore(RECORDSTORENAME, !recordStoreCreated);

			ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
			output = new ObjectOutputStream(bytesStream);
			// Every object reachable from the book must be Serializable. Otherwise
			// NotSerializableException, an IOException, is logged and nothing is written.
			output.writeObject(locationBook);

			output.close();

			byte[] blob = bytesStream.toByteArray();
			if (recordStoreCreated) {
				recordStore.updateRecord(blob, 0, blob.length);
			} else {
				recordStore.addRecord(blob, 0, blob.length);
				recordStoreCreated = true;
			}
		} catch (RecordStoreException e) {
			SysLogFile.getInstance().saveLogs("ERROR RECORD STORE ERROR");
			e.printStackTrace();
		} catch (IOException e) {
			SysLogFile.getInstance().saveLogs("ERROR IO SERIALIZATION EXCETON " + e.getMessage());
			e.printStackTrace();

		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The array reference is stored as given, without copying.
	 */
	public void setLastDestinations(Location[] lastDestinations) {
		this.lastDestinations = lastDestinations;
	}

	public void setPersonalDestinations(Location[] personalDestinations) {
		this.personalDestinations = personalDestinations;
	}

}
