/*
 * Provides one shared log object. It is created on first use under a lock and named from the
 * current time.
 */
package com.zentatec.main.core.simulation;

import android.location.Location;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SysLogFile extends FileHandle {

    private static final String TAG = "SysLogFile";
    private static SysLogFile instance;
    private static final Object lock = new Object();


    private SysLogFile(String fn) throws IOException {
        super(fn);
    }

    /**
     * Holding the lock means concurrent first calls create only one instance, named
     * "/systemlogfile_" followed by yyyyMMddHHmmss. If construction throws IOException, null is
     * returned and the next call tries again.
     */
    public static SysLogFile getInstance() {
        synchronized (lock) {
            if (instance == null) {
                try {
                    Calendar currentDate = Calendar.getInstance();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                    String dateNow = formatter.format(currentDate.getTime());
                    String file_name = "/systemlogfile_" + dateNow;
                    instance = new SysLogFile(file_name);
                } catch (IOException e) {
                }
            }
            return instance;
        }
    }

    public void saveLogs(String log) {
    }

	@Override
	void saveLocation(Location location) throws IOException {
	}

}
