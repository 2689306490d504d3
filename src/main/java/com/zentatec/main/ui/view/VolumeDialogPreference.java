package com.zentatec.main.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.device.audio.AdvicePlayer;
import com.zentatec.main.device.audio.AndroidAudioPlayer;

/**
 * Represents a preference that shows a dialog allowing the user to change the voice commands volume
 */
public class VolumeDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
	
	/** The {@link AudioManager} object. */
	private AudioManager audioManager;
	
	/** The {@link AndroidAudioPlayer} object. */
	private AdvicePlayer advicePlayer;
	
	/** The volume level. */
	private int volume;
	
	/** The new volume. */
	private int newVolume;
	
	/** The maximum volume allowed on the device. */
	private int maxVolume;
	
	/** The {@link SeekBar} which allows the user to set the volume. */
	private SeekBar volumeSeekBar;
	
	/** The text view that shows the volume level as a percent of the maximum volume. */
	private TextView volumePercent;
	
	/**
	 * Instantiates a new VolumeDialogPreference.
	 * 
	 * @param context
	 *            A context.
	 * @param attrs
	 *            The attribute set.
	 */
	public VolumeDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		advicePlayer = (AndroidAudioPlayer)AdvicePlayer.getInstance();
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	public VolumeDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public String getEntry() {
		// Integer percentage, truncated. Volume 7 of a maximum of 15 gives 700/15 = 46%.
		return (volume * 100 / maxVolume) + "%";
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// newVolume is stored and applied only when the positive button closed the dialog;
		// otherwise the volume from before the dialog opened is restored.
		advicePlayer.setVolume(100);
		if (which != DialogInterface.BUTTON_POSITIVE) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			return;
		}
		setValue(newVolume);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
		notifyChanged();
	}
	
	@Override
	protected View onCreateDialogView() {
		
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		newVolume = volume;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View rootView = inflater.inflate(R.layout.volume_settings, null);
		volumeSeekBar = (SeekBar)rootView.findViewById(R.id.volumeSeekBar);
		// The seek bar works in percent from 0 to 100; onProgressChanged maps it to device volume
		// steps.
		volumeSeekBar.setMax(100);
		volumeSeekBar.setOnSeekBarChangeListener(this);
		volumePercent = (TextView)rootView.findViewById(R.id.volumePercent);
		int volPercent = volume * 100 / maxVolume;
		if (volPercent == 0) {
			volumePercent.setText("0%");
			volumeSeekBar.setProgress(0);
		} else {
			// The shown value adds the integer 100/maxVolume to the percentage. With a maximum of
			// 15 and volume 7, this gives 46 + 6 = 52%.
			volumePercent.setText(Math.round(100 / maxVolume) + volPercent + "%");
			volumeSeekBar.setProgress(volPercent + Math.round(100 / maxVolume));
		}
		return rootView;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		// Integer division happens before rounding. With a maximum of 15 and progress 50, 750/100
		// gives step 7. The volume is applied while dragging, and FLAG_PLAY_SOUND plays a feedback
		// sound.
		newVolume = Math.round((maxVolume * progress) / 100);
		int volPercent = Math.round(newVolume * 100 / maxVolume);
		volumePercent.setText(volPercent + "%");
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_PLAY_SOUND);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
	
	/**
	 * Sets the new volume value.
	 * 
	 * @param value
	 *            The value of the volume.
	 */
	public void setValue(int value) {
		// Also updates volume, which getEntry reads, and persists the value as the preference.
		volume = value;
		persistInt(value);
	}
}
