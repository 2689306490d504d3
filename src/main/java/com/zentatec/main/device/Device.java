/*
 * Android service that records the IMEI, a derived device id and the app files directory in static
 * fields when it is started. It also offers static helpers for free storage, heap memory, IMSI and
 * platform. Storage figures are read through a javax.microedition FileConnection on drive URLs.
 * The instance getters return null until onStart has run.
 */
package com.zentatec.main.device;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.zentatec.main.core.simulation.SysLogFile;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Device extends Service {

	private static String downloadDirectory;
	private static Device instance = null;
	private static String deviceID;
	private static String imei;
    Context context;
    TelephonyManager tManager;

	public static int getFreeFileSystemMemory(char drivename) {
		return getFreeFileSystemMemory("file:///" + drivename + ":/");
	}

	/**
	 * Returns -1 when opening or querying fails, because kbfree keeps its initial value.
	 */
	public static int getFreeFileSystemMemory(String tryPath) {
		int kbfree = -1;
		FileConnection f = null;
		try {
		    f = (FileConnection)Connector.open(tryPath, Connector.READ);
		    long availableSize = f.availableSize();
		    // The shift divides by 1024, so 3145728 bytes gives 3072 KB.
		    kbfree = (int)((availableSize >> 10) + .5);
		} catch (IOException e) {
		    SysLogFile.getInstance().saveLogs("Error reading "+tryPath);
		} catch (SecurityException e) {
			SysLogFile.getInstance().saveLogs("No rights to access memory");		    
		} catch (Exception e) {
		    SysLogFile.getInstance().saveLogs("Other exception reading memory");		    
		} finally {
		    try {
    		    if (f!= null) {
    		        f.close();
    		    }
		    } catch (IOException ie) {
                SysLogFile.getInstance().saveLogs("Error while closing fileconnection");                
		    }
		}
		return kbfree;
	}

	/**
	 * For example, 3072 KB on C and a failed E give "C: 3 MB\nE: N/A".
	 */
	public static String getFreeFileSystemMemory() {
		StringBuffer m = new StringBuffer(50);
		int cfree = getFreeFileSystemMemory('C');
		int efree = getFreeFileSystemMemory('E');
		m.append("C: ");
		kiloByteToString(m, cfree);
		m.append("\nE: ");
		kiloByteToString(m, efree);
		return m.toString();
	}

	/**
	 * 
	 * @return free memory amount available
	 */
	public static long getFreeMemory() {
		// A collection is requested first, so the free figure is not lowered by unreachable
		// objects.
		runtime.gc();
		return runtime.freeMemory();
	}

	/**
	 * 
	 * @return IMSI
	 */
	public static String getIMSI() {
		// A missing or empty IMSI property is replaced by fifteen zeros.
		String imsi = System.getProperty("IMSI");
		return imsi == null || imsi.equalsIgnoreCase("") ? "000000000000000"
				: imsi;
	}

	/**
	 * Static getter of Device instance
	 * 
	 * @return Device singleton instance
	 */
	public static Device getInstance() {
		if (instance == null) {
			instance = new Device();
		}
		return instance;
	}

	/**
	 * 
	 * @return platform type
	 */
	public static String getPlatform() {
		return System.getProperty("os.version");
	}

	/**
	 * 
	 * @return total memory available
	 */
	public static long getTotalMemory() {
		return runtime.totalMemory();
	}

	/**
	 * Print memory amount in: C:x KB/MB \n E: x KB/MB accordingly
	 * 
	 * @param m
	 * @param kbfree
	 */
	private static void kiloByteToString(StringBuffer m, int kbfree) {
		// Values above 1024 are shown in whole megabytes: 2048 gives "2 MB", and exactly 1024
		// gives "1024 KB". Zero or -1 gives "N/A".
		if (1024 < kbfree) {
			int mem = kbfree >> 10;
			m.append(mem);
			m.append(" MB");
		} else if (kbfree > 0) {
			m.append(kbfree);
			m.append(" KB");
		} else {
			m.append("N/A");
		}
	}

	/**
	 * Initialised when the class loads, before any static method that uses it runs.
	 */
	private static Runtime runtime = Runtime.getRuntime();

	public String getDeviceID() {
		return deviceID;
	}

	public String getDownloadDirectory() {
		return downloadDirectory;
	}

	/**
	 * Get the device IMEI
	 * 
	 * @return the IMEI
	 */
	public String getIMEI() {

		return imei;
	}

    public IBinder onBind(Intent arg0) {
        return null;
    }


    public void onCreate() {
        super.onCreate();
        instance = new Device();
    }

    public void onDestroy(){
        super.onDestroy();
        SysLogFile.getInstance().saveLogs("kill me ");
    }

    /**
     * The device id is "BT000000000000" followed by the IMEI. The download directory ends with "/"
     * so file names can be appended directly.
     */
    public void onStart(Intent intent, int startid){
        super.onStart(intent, startid);
        context = getApplicationContext();
        tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        imei = tManager.getDeviceId();
        SysLogFile.getInstance().saveLogs("The IMEI was set: "+imei);
        deviceID = "BT000000000000" + imei;
        SysLogFile.getInstance().saveLogs("The deviceID was set: "+deviceID);

        downloadDirectory = getFilesDir().getAbsolutePath() + "/";
        SysLogFile.getInstance().saveLogs("The downloadDirectory was set: "+downloadDirectory);

    }

    /**
     * Stopping the service makes Android call onDestroy.
     */
    public void suicide(){
        stopSelf();
    }
}
