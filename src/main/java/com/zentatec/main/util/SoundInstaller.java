package com.zentatec.main.util;

import com.zentatec.main.core.server.ChromiumServer;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.server.ServerRequestListener;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.Device;
import com.zentatec.main.device.recordstore.RecordStoreException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes downloaded sound files into the device download directory and requests sound streams from
 * ChromiumServer.
 */
public class SoundInstaller {

    /** sound files are fixed to mp3 format. */
    private static final String audioTypeName = "mp3";

    /** streaming flag, always enabled. */
    private static boolean streaming = true;

    /** prefix to recordstore identifiers. */
    public static final String RECORDSTORE_PREFIX = "Sound_";

    /** file prefix. */
    public static final String FILE_PREFIX = "file://";

    private int audioType;

    /**
     * Download directory where the sound files are written.
     */
    private String downloadDirectory = null;

    /** download url = path where sound files can be streamed. */
    private String soundstreamURL = null;

    /** flag to indicate use of recordstore. */
    private boolean downloadSoundsToRecordStore;

    /**
     * Creates the installer using the device download directory.
     */
    public SoundInstaller(final boolean downloadSoundsToRecordStore, final String soundstreamURL) {

        SysLogFile.getInstance().saveLogs("Sound INstaller contructor");

        this.downloadSoundsToRecordStore = downloadSoundsToRecordStore;
        // Read once here, so a later change of the device directory is not seen by this instance.
        this.downloadDirectory = Device.getInstance().getDownloadDirectory();

        SysLogFile.getInstance().saveLogs("downloadSoundsToRecordStore " + downloadSoundsToRecordStore);
        SysLogFile.getInstance().saveLogs("downloadDirectory " + downloadDirectory);

        this.soundstreamURL = soundstreamURL;
        SysLogFile.getInstance().saveLogs("soundstreamURL: " + this.soundstreamURL);

    }

    /**
     * Writes file to file system
     * 
     * @param data
     *            as byte array
     * @param fileName
     *            to be written
     * @throws IOException
     */
    private void writeFileSystem(final byte[] data, final String fileName) throws IOException {
        OutputStream fileWriter = null;
        try {

            // The name is appended without a separator, so downloadDirectory must already end with
            // one.
            fileWriter = new FileOutputStream(new File(downloadDirectory + fileName));
            fileWriter.write(data);
            try {
                fileWriter.flush();
                fileWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("IOException while writing file to filesystem: \n" + e.getMessage());
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            throw e;
        }
    }

    /**
     * Creates the download directory if it does not exist.
     * 
     * @return true if directory already exists or has been created
     */
    public boolean createDirectory() {
        boolean directoryCreated = false;
        // In record-store mode the file system is not touched and false is returned.
        if (downloadSoundsToRecordStore == false) {
            if (directoryExists() == false) {
                try {
                    System.out.println("Create Directory: " + downloadDirectory);

                    final File newDir = new File(downloadDirectory);
                    // mkdir creates only the last path element. It returns false if the parent is
                    // missing or creation fails.
                    directoryCreated = newDir.mkdir();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                directoryCreated = true;
            }
        }
        return directoryCreated;
    }

    /**
     * Tests if download directory already exists.
     * 
     * @return true if directory already exists
     */
    public boolean directoryExists() {
        boolean exists = false;
        // In record-store mode this always reports false.
        if (downloadSoundsToRecordStore == false) {
            try {
                final File f = new File(downloadDirectory);
                exists = f.exists();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (exists);
    }

    /**
     * Check whether file exists in the file system.
     * 
     * @param fileName
     * @return true, if file exists
     */
    public boolean fileExists(final String fileName) {
        boolean exists = false;
        try {

            // Unlike directoryExists, this checks the file system even in record-store mode.
            final File file = new File(downloadDirectory + fileName);
            exists = file.exists();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return exists;
    }

    /**
     * Estimates needed memory for voice file installation in bytes.
     * 
     * @param numSoundFiles
     * @param curSoundFiles
     * @return the estimated needed memory for voice files in bytes
     */
    public int getNeededMemory(final int numSoundFiles, final int curSoundFiles) {
        final int estFileSize = 2560 * 1024;
        // Assumes 2560 KiB (2,621,440 bytes) for the full set, scaled by the share still missing:
        // 100 files with 25 present gives 75 * 2621440 / 100 = 1,966,080 bytes. The product is an
        // int and stays in range only while numSoundFiles - curSoundFiles is at most 819. A
        // numSoundFiles of 0 throws ArithmeticException.
        final int needed = (numSoundFiles - curSoundFiles) * estFileSize / numSoundFiles;
        return needed;

    }

    /**
     * Starts the download of the specified sound stream.
     * 
     * @param start
     * @param size
     * @param numSoundFiles
     * @param listener
     * @return an instance of ServerRequest corresponding to the specified download
     */
    public ServerRequest requestSoundStream(final int start, final int size, final int numSoundFiles, final ServerRequestListener listener) {
        // The audio type is always "mp3" and the second argument is always null.
        return ChromiumServer.getInstance().requestSoundFileDownload(audioTypeName, null, start, size, numSoundFiles, listener);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("com.zentatec.main.util.SoundInstaller");
        builder.append("[downloadDirectory=\"");
        builder.append(downloadDirectory);
        builder.append("\", streaming=");
        builder.append(streaming);
        builder.append(", downloadUrl=\"");
        builder.append(soundstreamURL);
        builder.append("\", audioType=\"");
        builder.append(audioType);
        builder.append("\", soundsArray, downloadSoundsToRecordStore=");
        builder.append(downloadSoundsToRecordStore);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Writes the speech file to the file system directory.
     * 
     * @param data
     *            file content as byte array
     * @param fileName
     *            name of file
     * @throws IOException
     * @throws RecordStoreException
     */
    public synchronized void writeFile(final byte[] data, final String fileName) throws IOException, RecordStoreException {
        // synchronized, so concurrent writes through one installer run one at a time.
        writeFileSystem(data, fileName);
    }

}
