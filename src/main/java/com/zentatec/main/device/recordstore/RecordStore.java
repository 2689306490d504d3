/*
 * Keeps each store's records in memory as a list of byte arrays, read from its file when opened
 * and written back whole after every add or update. The file holds a record count, then each
 * record's length and bytes, as DataOutputStream big-endian ints. A record's id is its list
 * position plus one, so ids stay dense; no method here removes a record. Both opening and deleting
 * need the application context, since the file lives in its files directory.
 */
package com.zentatec.main.device.recordstore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import com.zentatec.main.ui.workflow.ActivityWorkflow;

/**
 * A store of byte records, numbered from 1, kept in one app-private file per store
 * (rms_&lt;name&gt;.dat in the files directory). Every change is written through at once.
 */
public class RecordStore {

    private final File file;

    /**
     * Record id n is stored at index n-1, in the order the records were added.
     */
    private final Vector<byte[]> records = new Vector<byte[]>();

    private RecordStore(File file) {
        this.file = file;
    }

    private static File storeFile(String name) throws RecordStoreException {
        // Checked before any file access, so openRecordStore and deleteRecordStore fail here
        // without touching disk.
        if (ActivityWorkflow.applicationContext == null) {
            throw new RecordStoreNotOpenException("no application context");
        }
        return new File(ActivityWorkflow.applicationContext.getFilesDir(), "rms_" + name + ".dat");
    }

    /**
     * Opens the named store; a missing one is created only when createIfNecessary is set, else
     * RecordStoreNotFoundException is thrown.
     */
    public static synchronized RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
        RecordStore store = new RecordStore(storeFile(name));
        if (!store.file.exists()) {
            if (!createIfNecessary) {
                throw new RecordStoreNotFoundException(name);
            }
            // A new store is written at once as an empty file with count 0, so a later open finds
            // it.
            store.write();
            return store;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(store.file));
            try {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // Each record is read as its length, then that many bytes; a file cut short
                    // makes readFully throw EOFException, which is rethrown as
                    // RecordStoreException.
                    byte[] record = new byte[in.readInt()];
                    in.readFully(record);
                    store.records.add(record);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.getMessage());
        }
        return store;
    }

    public static synchronized void deleteRecordStore(String name) throws RecordStoreException {
        File file = storeFile(name);
        if (!file.exists()) {
            throw new RecordStoreNotFoundException(name);
        }
        file.delete();
    }

    public int getNumRecords() {
        return records.size();
    }

    public byte[] getRecord(int recordId) throws InvalidRecordIDException, RecordStoreException {
        if (recordId < 1 || recordId > records.size()) {
            throw new InvalidRecordIDException("record " + recordId);
        }
        // The clone keeps callers from changing the stored bytes; id 1 returns a copy of index 0.
        return records.get(recordId - 1).clone();
    }

    /** @return the new record's id */
    public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
        records.add(copy(data, offset, numBytes));
        write();
        // After the add the size equals the new id: adding to a store of 2 records returns 3.
        return records.size();
    }

    /** Replaces the newest record, or adds the first one to an empty store. */
    public void updateRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
        if (records.isEmpty()) {
            records.add(copy(data, offset, numBytes));
        } else {
            // Only the last record changes: with records a and b, b is replaced and a stays.
            records.set(records.size() - 1, copy(data, offset, numBytes));
        }
        write();
    }

    public void closeRecordStore() throws RecordStoreException {
    }

    private static byte[] copy(byte[] data, int offset, int numBytes) {
        byte[] record = new byte[numBytes];
        // The copy keeps later changes to the caller's array out of the store; a range past the
        // end of data throws here, before anything is stored or written.
        System.arraycopy(data, offset, record, 0, numBytes);
        return record;
    }

    private void write() throws RecordStoreException {
        try {
            // The whole store is built in memory, written to a .tmp file, then renamed onto the
            // store file.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(records.size());
            for (byte[] record : records) {
                out.writeInt(record.length);
                out.write(record);
            }
            out.close();
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream fileOut = new FileOutputStream(temp);
            try {
                fileOut.write(bytes.toByteArray());
            } finally {
                fileOut.close();
            }
            // If the rename fails, the in-memory list already holds the change while the file
            // keeps its previous contents.
            if (!temp.renameTo(file)) {
                throw new RecordStoreFullException("cannot write " + file);
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.getMessage());
        }
    }
}
