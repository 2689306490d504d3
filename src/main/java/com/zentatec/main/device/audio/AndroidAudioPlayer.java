package com.zentatec.main.device.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zentatec.main.core.simulation.SysLogFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class provides the Android implementation of the {@link AdvicePlayer} class. It uses
 * MediaPlayer for playing the audio files.
 */
public class AndroidAudioPlayer extends AdvicePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Underlying media player used for playback */
    MediaPlayer androidPlayer;

    private StringBuffer adviceTokenPath;

    private StringBuffer tempTokenBuffer;

    private String resPath = null;

    private String tempAdviceFile = null;

    /** Input streams used to read the audio file of each token */
    private InputStream[] is;

    /** Maximum volume allowed */
    int            maxVolume;

    /** True if an audio file is currently playing */
    private boolean isBusy;

    /** Current volume */
    private float   volume;

    private boolean isMuted;	
	
	/** Size of the token input stream array */
	public static final int MAXPLAYERS = 16;
	
	/** File extension of the selected audio format (AMR, AWB, MP3 or MP4) */
	private String soundExtension;

	/**
	 * resPath is joined to token names with no separator added, so it must end with one.
	 */
	AndroidAudioPlayer(String resPath, int songFormat) {

		this.resPath = resPath;
		
		// Differentiate between song formats
		switch (songFormat) {
		case TYPE_AMR:
			soundExtension = EXT_AMR;
			break;
		case TYPE_AWB:
			soundExtension = EXT_AWB;
			break;
		case TYPE_MP3:
			soundExtension = EXT_MP3;
			break;
		case TYPE_MP4:
			soundExtension = EXT_MP4;
			break;
		}

		adviceTokenPath = new StringBuffer();
		tempTokenBuffer = new StringBuffer();
		
		// This must come after the switch, because the path includes soundExtension. For example,
		// resPath "/sd/" with MP3 gives "/sd/tempAdvice.mp3".
		tempAdviceFile = attachFullResourcePathToToken("tempAdvice");

		is = new InputStream[MAXPLAYERS];

		// With 100 here, setVolume maps 0..100 percent onto MediaPlayer's 0.0..1.0 scale.
		maxVolume = 100;

		androidPlayer = new MediaPlayer();

		// Initialize the player specifically for the music audio stream
		androidPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// Set media player callback functions
		androidPlayer.setOnCompletionListener(this);
		// onError returns true, so MediaPlayer skips onCompletion after an error. isBusy then
		// stays true until the next playAdvice or reset.
		androidPlayer.setOnErrorListener(this);
	}

	private String attachFullResourcePathToToken(String configString) {
	    adviceTokenPath.setLength(0);
	    adviceTokenPath.append(resPath);
	    adviceTokenPath.append(configString);
	    adviceTokenPath.append(soundExtension);
	    
	    return adviceTokenPath.toString();
	}	

	// Deletes the temporary audio file
	private void deleteTempFile() {
	    File file = new File(tempAdviceFile);

	    if (file.exists()) {
	        file.delete();
	    }
	}

	/**
	 * Uppercases the first letter of single-character tokens and of tokens ending in
	 * "geschlossen", then turns spaces into underscores. For example, "a" becomes "A" and "main
	 * street" becomes "main_street".
	 */
	private String modifyTokenToFilename(String streetName) {
	    String result = streetName;
	    
	    // all words with one character are single characters - uppercase them!
	    // the same for the word geschlossen
	    if (result.length() == 1 || result.endsWith("geschlossen")) {
	        tempTokenBuffer.setLength(0);
	        tempTokenBuffer.append(result);
	        
	        tempTokenBuffer.setCharAt(0, Character.toUpperCase(tempTokenBuffer.charAt(0)));
	        result = tempTokenBuffer.toString();
	    }
	    
	    // replace all blanks with _
	    result = result.replace(' ', '_');
	    
	    return result;
	}

	// EVENT HOOK FOR [(AndroidAudioPlayer)] MediaPlayer.OnCompletionListener
	@Override
	public void onCompletion(MediaPlayer mp) {

	    // Sets the player status = free to be reused
	    reset();
	}

	// EVENT HOOK FOR [(AndroidAudioPlayer)] MediaPlayer.OnErrorListener
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// The error is treated as handled
		return true;
	}

	/** Starts to play an audio file. */
	private void playFile(String filename) {

		try {
			// setDataSource is only allowed in the idle state, which reset restores.
			androidPlayer.reset();

		    File musicFile = new File(filename);
			
			// Convert the file to a FileDescriptor
			FileInputStream inputStream = new FileInputStream(musicFile);
			try {
				FileDescriptor fd = inputStream.getFD();
				
				// Set the file descriptor of the MediaPlayer object to the file descriptor 
				try {
					androidPlayer.setDataSource(fd);
				} catch (IllegalStateException e) {
					// Reset the player and retry
					androidPlayer.reset();
					androidPlayer.setDataSource(fd);
				}
			} finally {
				// MediaPlayer lets the caller close the descriptor once setDataSource returns.
				inputStream.close();
			}

			androidPlayer.prepare();
			androidPlayer.start();

		} catch (IOException e) {
			e.printStackTrace();
			SysLogFile.getInstance().saveLogs("Could play current file:" + filename);
		}
	}

	/**
	 * This function writes a byte array bData on the filesystem into the given file, replacing
	 * any existing content.
	 */
	private void writeFile(byte[] bData, String nameOfNewFile) {

		try {
			// Convert the file to a OutputStream
			OutputStream outputStream = new FileOutputStream(new File(nameOfNewFile));
			try {
				outputStream.write(bData);
			} catch (IOException e) {
				outputStream.close();
				throw e;
			}
			try {
				outputStream.flush();
				outputStream.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("IOException while writing file to filesystem: \n" + e.getMessage());
		}
	}

	@Override
	public int getMaxVolume() {

		return maxVolume;
	}

	@Override
	public float getVolume() {

		return volume;
	}

	@Override
	public boolean isBusy() {

		return isBusy;
	}

	@Override
	public void playAdvice(String[] tokens) throws IOException {
	    
	    // A new advice interrupts the current one: reset stops playback and deletes the temp file
	    // before it is rewritten.
	    if (isBusy) {
	        SysLogFile.getInstance().saveLogs("AudioPlayer busy - resetting");
	        reset();
	    }
	    
	    isBusy = true;
	    
	    ByteArrayOutputStream writeStream = new ByteArrayOutputStream();

	    int tokensNo = tokens.length;
	    String token;

	    for (int i = 0; i < tokensNo; i++) {
	        
	        token = tokens[i];
	        
	        // A null ends the list, so a partly filled array can be passed.
	        if (token == null)
	            break; 
	        
	        String fullPathToToken = attachFullResourcePathToToken(modifyTokenToFilename(token));
	        
	        // drop any stream left over from a previous advice
	        is[i] = null;
	        try {
	            // i indexes is, so at most MAXPLAYERS (16) tokens may come before the first null.
	            is[i] = new FileInputStream(new File(fullPathToToken));
	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	        // READ TOKEN INTO BYTE ARRAY
	        if (is[i] != null) {
	            byte[] byteArray;
	            int bytesInStream = is[i].available();
	            
	            byteArray = new byte[bytesInStream];
	            is[i].read(byteArray, 0, bytesInStream);

	            if (writeStream != null) {
	                writeStream.write(byteArray);
	            }
	            
	            is[i].close();
	        } else {
	            // adviceTokenPath still holds the path just built for this token.
	            SysLogFile.getInstance().saveLogs("Not found: " + adviceTokenPath);
	        }
	    } // end for
	    
	    // write the concatenated tokens to the temp file
	    byte bData[] = writeStream.toByteArray();
	    // Token files are joined byte for byte, so the player sees them as one stream.
	    writeFile(bData, tempAdviceFile);

	    playFile(tempAdviceFile);
	}

	/**
	 * Runs on completion and before a new advice. Errors are swallowed so that isBusy is always
	 * cleared.
	 */
	@Override
	public void reset() {
		SysLogFile.getInstance().saveLogs("Entering reset");

	    if (androidPlayer != null) {
			try {
				androidPlayer.reset();
			    deleteTempFile();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		isBusy = false;
	}

	@Override
	public void setMute(boolean isMuted) {

		// The flag lets setVolume store a new volume while muted without making it audible.
		// Unmuting restores the stored volume.
		this.isMuted = isMuted;
		if(isMuted) {
			SysLogFile.getInstance().saveLogs("Set volume to 0");
		    androidPlayer.setVolume(0f, 0f);
		} else {
			SysLogFile.getInstance().saveLogs("Set volume");
		    androidPlayer.setVolume(this.volume, this.volume);
		}				
	}

	@Override
	public void setVolume(int percent) {
		try {
			// Out-of-range values are logged and ignored, leaving the stored volume unchanged.
			if (percent < 0 || percent > 100) {
				SysLogFile.getInstance().saveLogs("Illegal value for Volume");
			} else {
				// With maxVolume 100, a percent of 75 gives 100 / 10000 * 75 = 0.75.
				this.volume = this.maxVolume / 10000.0f * percent;
				
				if(isMuted) {
					androidPlayer.setVolume(0f, 0f);
				} else {
			        androidPlayer.setVolume(this.volume, this.volume);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}	
}
