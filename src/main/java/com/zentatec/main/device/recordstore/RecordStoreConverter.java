/*
 * Reads a navigation location book back from a named record store by decoding a flagged binary
 * layout written elsewhere. restoreLocBook fetches one record through getRecord, which opens the
 * store without creating it, copies the record bytes into an in-memory stream and then closes the
 * store. The stream is then read in a fixed order by restoreObject, restoreLocationArray,
 * restoreLocation, readStringArray and readString. Each nullable value is preceded by a boolean
 * presence flag. Object values also carry an int class index resolved through storableClasses,
 * followed by an int version that is read and discarded. The static helpers check for or delete
 * whole stores by name.
 */
package com.zentatec.main.device.recordstore;

import com.zentatec.main.core.Address;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.LocationBook;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.simulation.SysLogFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class RecordStoreConverter {

    /**
     * Record id inside the store that holds the location book.
     */
    public static final int STOREKEY_LOCATIONBOOK = 3;
    private static final int STOREKEY_USER = 2;

    /**
     * Created lazily by getInstance(); the private constructor keeps other classes from making
     * more.
     */
    private static RecordStoreConverter instance;
    /**
     * Indexed by the int class id written after an object's presence flag, so an entry's position
     * is its id and entry 0 is UserPreferences.
     */
    private static final Class[] storableClasses = {UserPreferences.class};

    public static String DEFAULT_STORENAME = "navirs";

    /**
     * A single zero byte reads as a false presence flag, so a missing record decodes as null
     * instead of throwing.
     */
    private static final byte[] NULL_RECORD = {0};

    private RecordStoreConverter() {
    }

    public static boolean checkOldStoreExists() {
        return checkStoreExists(DEFAULT_STORENAME);
    }

    /**
     * Opens without creating, so success means the store already exists. The store is closed again
     * in finally, and any open failure gives false.
     */
    public static boolean checkStoreExists(String storeName) {
        boolean result = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            result = true;
        } catch (RecordStoreException e1) {
            SysLogFile.getInstance().saveLogs("RecordStore " + storeName + "does not exists");
            //if exception is thrown result is false;
        }finally{
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e2) {
                SysLogFile.getInstance().saveLogs("Error closing record store");                
            }
        }
        return result;
    }

    public static boolean deleteOldRecordStore() {
        return deleteRecordStore(DEFAULT_STORENAME);
    }

    /**
     * Returns true only when the delete call throws no RecordStoreException; the exception itself
     * is dropped.
     */
    public static boolean deleteRecordStore(String storeName) {
        boolean result = false;
        try {
            RecordStore.deleteRecordStore(storeName);
            result = true;
        } catch (RecordStoreException e) {
            //if exception is thrown result is false;
        }
        return result;
    }

    public static RecordStoreConverter getInstance() {
        if (instance == null) {
            instance = new RecordStoreConverter();
        }
        return instance;
    }

    /**
     * Creates a fresh instance of storableClasses[recordKey] through its no-argument constructor.
     * An id outside 0..length-1 or a failing constructor gives null; for example, id 3 with the
     * one-entry array gives null.
     */
    private static Object getInstance(int recordKey) {
        Object result = null;
        if (0 <= recordKey && recordKey < storableClasses.length) {
            try {
                result = storableClasses[recordKey].newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The record bytes are copied into a byte-array stream before the finally block closes the
     * store, so the returned stream stays readable afterwards. A record id that does not exist
     * yields NULL_RECORD, and other store errors become an IOException with the same message.
     */
    private DataInputStream getRecord(String storeName, int storeKey) throws IOException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            byte[] data;
            try {
                data = rs.getRecord(storeKey);
            } catch(InvalidRecordIDException e) {
                data = NULL_RECORD;
            }
            return new DataInputStream(new ByteArrayInputStream(data));
        }  catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e2) {
                SysLogFile.getInstance().saveLogs(e2.getMessage());
            }
        }
    }

    /**
     * The layout is a boolean flag, followed by a modified-UTF string only when the flag is true;
     * a false flag gives null.
     */
    private String readString(DataInputStream dis) throws IOException{
        String result = null;
        boolean isBound = dis.readBoolean();
        if (isBound) {
            result = dis.readUTF();
        }
        return result;
    }

    /**
     * The field order below must match the writer byte for byte, because the stream has no field
     * tags. When the marker does not resolve to a Location, nothing past it is read and null is
     * returned.
     */
    private Location restoreLocation(DataInputStream dis) throws IOException {
        Object rawObj = restoreObject(dis);
        Location result = null;
        if ((rawObj != null) && (rawObj instanceof Location)) {            
            result = (Location) rawObj;
            dis.readInt(); // version
            result.category = dis.readInt();
            result.poiName = readString(dis);
            result.names = readStringArray(dis);
            Object rawObjAddress = restoreObject(dis);
            Address address = null;
            if ((rawObjAddress != null) && (rawObjAddress instanceof Address)) {
                address = (Address) rawObjAddress;
                dis.readInt(); // version
                address.street = readString(dis);
                address.postalCode = readString(dis);
                address.city = readString(dis);
                address.state = readString(dis);
                address.country = readString(dis);
                address.houseNumber = readString(dis);
                address.countryISO = readString(dis);
                address.cityPart = readString(dis);
                address.crossStreet = readString(dis);
            }
            // The address stays null when its marker is false or names a class that is not
            // Address.
            result.address = address;

            // A new Coordinate is always attached and filled from two floats read in latitude,
            // longitude order.
            result.coordinates = new Coordinate();
            result.coordinates.latitude = dis.readFloat();
            result.coordinates.longitude = dis.readFloat();
            result.formattedName = readString(dis);
        }
        return result;
    }

    /**
     * Layout: presence flag, discarded version int, element count, then that many locations. A
     * false flag yields null, and a negative count makes the allocation throw
     * NegativeArraySizeException.
     */
    private Location[] restoreLocationArray (DataInputStream dis) throws IOException {
        Location[] locations = null;
        boolean boundary = dis.readBoolean();
        if (boundary) {
            dis.readInt(); // version
            int locationCount = dis.readInt();
            locations = new Location[locationCount];
            for (int i = 0; i < locations.length; i++) {
                locations[i] = restoreLocation(dis);
            }
        }
        return locations;
    }
    
    /**
     * Reads only the marker, not the object's fields: false gives null, and true is followed by an
     * int class id passed to getInstance. Callers read the version and the fields themselves.
     */
    private Object restoreObject(DataInputStream dis) throws IOException {
        boolean isBound = dis.readBoolean();
        Object tmpObj = null;
        if (isBound) {
            int instanceId = dis.readInt();
            tmpObj = getInstance(instanceId);
        }
        return tmpObj;
    }

    /**
     * Layout: presence flag, int length, then length flagged strings, so individual elements can
     * be null.
     */
    public String[] readStringArray(DataInputStream dis) throws IOException   {
        String[] stringArray = null;
        boolean isBound = dis.readBoolean();
        if (isBound) {
            int length = dis.readInt();
            stringArray = new String[length];
            for (int i = 0; i < stringArray.length; i++) {
                stringArray[i] = readString(dis);
            }
        }
        return stringArray;
    }

    /**
     * Returns null when the record is missing (NULL_RECORD reads as a false flag) or when the
     * class id does not resolve to a LocationBook. Store access failures surface as an
     * IOException.
     */
    public LocationBook restoreLocBook() throws IOException {
        DataInputStream dis = getRecord(DEFAULT_STORENAME, STOREKEY_LOCATIONBOOK);
        Object rawObj = restoreObject(dis);
        LocationBook result = null;
        if ((rawObj != null) && (rawObj instanceof LocationBook)) {
            result = (LocationBook) rawObj;
            dis.readInt(); // version
            Location[] ld= restoreLocationArray(dis);
            result.setLastDestinations(ld);
        }
        return result;
    }
}
