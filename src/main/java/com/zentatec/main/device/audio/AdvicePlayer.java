package com.zentatec.main.device.audio;

import com.zentatec.main.device.Device;

import java.io.IOException;

/**
 * This class provides access to the audio advice files and their playback. Subclasses
 * maintain the writing and deleting of the temp audio file to play.
 */
public abstract class AdvicePlayer {
    /**
     * Created lazily by getInstance under lock and then shared by every caller.
     */
    private static AdvicePlayer instance;

    public static final int DEFAULT_VOLUME = 100;

    public static String ADDITIONAL_FILENAME_EXT = "_nav";

    private static final Object lock = new Object();

    // AndroidAudioPlayer values
    public static final String FORMAT_AMR = "audio/amr"; // .amr
    public static final String FORMAT_AWB = "audio/amr-wb"; // .awb
    public static final String FORMAT_MP3 = "audio/mpeg"; // .mp3
    public static final String FORMAT_MP4 = "audio/mp4a-latm"; // .mp4
    /**
     * These type codes select the EXT_* extension in the AndroidAudioPlayer constructor.
     */
    public static final int TYPE_INVALID = -1;
    public static final int TYPE_AMR = 0;
    public static final int TYPE_AWB = 1;
    public static final int TYPE_MP3 = 2;
    public static final int TYPE_MP4 = 3;
    public static final String EXT_AMR = ".amr";
    public static final String EXT_AWB = ".awb";
    public static final String EXT_MP3 = ".mp3";
    public static final String EXT_MP4 = ".mp4";

    public static final int TYPE_NAV = 4;

    protected AdvicePlayer() {

    }

    /**
     * The lock ensures that concurrent first calls create only one player. That player always uses
     * MP3 files in the download directory and starts at full volume (100 percent).
     */
    public static AdvicePlayer getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new AndroidAudioPlayer(Device.getInstance().getDownloadDirectory(), TYPE_MP3);
                instance.setVolume(DEFAULT_VOLUME);
            }
            return instance;
        }
    }

    /** Returns the max volume value of the underlying audio player. */
    public abstract int getMaxVolume();

    /** Returns the current volume of the underlying audio player. */
    public abstract float getVolume();

    /** Returns true if an audio file is currently playing. */
    public abstract boolean isBusy();

    /**
     * Plays the audio resources associated to the specified token(s) sequentially.
     * 
     * @param tokens
     *            an array of audio tokens
     */
    public abstract void playAdvice(String[] tokens) throws IOException;

    /** Resets the underlying audio player. */
    public abstract void reset();

    /**
     * Mutes/unmutes the audio player according to the given state.
     * 
     * @param mute
     *            the muting state
     */
    public abstract void setMute(boolean mute);

    /**
     * Sets the volume percentage for the underlying audio player.
     * 
     * @param percent
     *            the percentage value (between 0 and 100 inclusive)
     */
    public abstract void setVolume(int percent);
}
