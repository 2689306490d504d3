/*
 * Mutes advice playback while the phone rings and restores the user's mute setting when the call
 * ends.
 */
package com.zentatec.main.device;

import android.telephony.PhoneStateListener;

import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.audio.AdvicePlayer;

public class AndroidPhoneStateListener extends PhoneStateListener {
	@Override
	public void onCallStateChanged(int state,String incomingNumber){
		SysLogFile.getInstance().saveLogs("Phone State is "+state);
		// State 1 is ringing and 0 is idle. Off-hook (2) leaves the mute state unchanged.
		if(state==1){
			SysLogFile.getInstance().saveLogs(">> Phone state ringing << ");
			AdvicePlayer.getInstance().setMute(true);
		} else if(state==0){
			SysLogFile.getInstance().saveLogs(">> PHONE STATE IDLE <<");
			AdvicePlayer.getInstance().setMute(NavigationModel.getInstance().isSoundIsMuted());
		}
	}
}
