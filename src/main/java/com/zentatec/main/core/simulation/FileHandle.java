package com.zentatec.main.core.simulation;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.text.TextUtils;

import com.zentatec.main.R;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.positioning.GPSInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Base for files that either write under "/zentatec" on external storage or read the bundled
 * simulation resource. Each instance uses one direction only.
 */
public abstract class FileHandle {
	private Context context;
	public String fileName;//current file name 
	
	private File fileIOHandle;//file i/o abstraction
	
	private FileWriter fWriter;//writer file
	private InputStreamReader fReader;//reader file
	
	private BufferedWriter writer;//writer to file buffered
	private BufferedReader reader;//reader from file buffered
	
	/**
	 * Ignores fn and opens nothing. writer and reader stay null, so closeFile and readFromFile
	 * throw NullPointerException, and saveToFile throws IOException.
	 */
	public FileHandle(String fn) throws IOException{
	}
	
	public FileHandle(){
		
	}
	
	
	/* Constructor 2 */
	public FileHandle(int i, Context cont, int sd) throws IOException{
		//File handler for navigation simulation
		this.context = cont;
		// i == 1 opens a file for writing; any other value opens the simulation resource for
		// reading.
		if(i == 1){
			//getFileWriter 
			initFile(mkFileName());
		} else {
			//get Reader
			initFile();
		}
	}
	
	/**
	 * Opens the simulation resource for reading
	 */
	private void initFile() throws IOException{
		fReader = new InputStreamReader(context.getResources().openRawResource(R.raw.simulation));
		reader = new BufferedReader(fReader);
	}
	
	/**
	 * Opens a file in the "/zentatec" directory of the external storage for writing
	 * @param filename
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	private void initFile(String filename) throws IOException{
		/* Add "/zentatec" directory to SD card path */
		File file = new File(Environment.getExternalStorageDirectory() + "/zentatec");
		// If the directory cannot be created, the FileWriter below throws IOException.
		if(!file.exists()){
			file.mkdirs();	/* Create directories if not found */
		}
		Environment.getExternalStorageDirectory();
		this.fileName = filename;
		fileIOHandle = new File(file, fileName);
		// FileWriter without the append flag truncates an existing file of the same name.
		fWriter = new FileWriter(fileIOHandle);
		writer = new BufferedWriter(fWriter);
	}
	
	/**
	 * It closes the stream
	 * @throws IOException 
	 */
	public void closeFile(int fh) throws IOException{
		// fh must match the direction the handle was opened in, because the other pair of streams
		// is null.
		if ( fh == 1){
			writer.close();
			fWriter.close();
		} else{
			reader.close();
			fReader.close();
		}
	}
	
	
	public String getFileName(){
		return this.fileName;
	}
	
	public long getFileSize() throws IOException {
		// Whole kilobytes, rounded down: 2047 bytes gives 1.
		return (this.fileIOHandle.length() / 1024);
	}
	
	/**
	 * Constructs a file name from the current date: yyyyMMddHHmmss.gpx
	 * @return file name
	 */
	public String mkFileName(){
		Calendar currentDate = Calendar.getInstance();		
		// Names are in local time with second precision. Two calls within the same second give the
		// same name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = formatter.format(currentDate.getTime());
		
		return date+".gpx";
	}
	
	abstract void saveLocation(Location location) throws IOException ;

	public void setFileName(String fn){
		this.fileName = fn;
	}
	
	/**
	 * 
	 * @param data as string
	 */
	public void saveToFile(String data) throws IOException{
		// A write error, or a handle with no writer, reaches the caller as IOException. The flush
		// after each call pushes the data to the file straight away.
		try {
			writer.write(data);
			writer.flush();
		} catch (Exception e) {
			throw new IOException(e);
		}	
	}
	
	/**
	 * Reads the simulation resource, whose lines contain latitude;longitude;course;speed;timestamp;altitude;dilution
	 * @return
	 * @throws IOException
	 */
	public ArrayList<Position> readFromFile() throws IOException{
		String str_line;
		ArrayList<Position> positions = new ArrayList<Position>();		
		
		// Every line needs at least seven fields. A short line throws
		// ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
		while((str_line = reader.readLine()) != null){
			Position pos = new Position();
			pos.gpsinfo = new GPSInfo();
			
			String[] str_arr = TextUtils.split(str_line, ";");
			pos.gpsinfo.latitude = Float.valueOf(str_arr[0]);
			pos.gpsinfo.longitude = Float.valueOf(str_arr[1]);
			pos.latitude = pos.gpsinfo.latitude;
			pos.longitude = pos.gpsinfo.longitude;
			// Course and speed must be whole numbers, because a decimal value fails
			// Integer.valueOf.
			pos.gpsinfo.course = Integer.valueOf(str_arr[2]);
            pos.course = pos.gpsinfo.course;
			pos.gpsinfo.speedInKmh = Integer.valueOf(str_arr[3]);
			pos.speed = pos.gpsinfo.speedInKmh;
			pos.gpsinfo.timestamp = Long.valueOf(str_arr[4]);
			pos.gpsinfo.altitude = Float.valueOf(str_arr[5]);
            // The satellite count is fixed at 5 for simulated fixes.
            pos.gpsinfo.satellites = 5;
			// A dilution above 1 is kept; anything else becomes 1. NaN fails the > 1 test, so it
			// also becomes 1.
			if (Float.valueOf(str_arr[6]) > 1 && Float.valueOf(str_arr[6]) != Float.NaN) {
				pos.gpsinfo.dilution =  Float.valueOf(str_arr[6]);
			} else {
				pos.gpsinfo.dilution = 1;
			}

			/* Add new position to the positions list */
			positions.add(pos);
		}
		// The streams are closed after the last line, so the resource can be read only once per
		// handle.
		reader.close();
		fReader.close();
		return positions;
	}
}
