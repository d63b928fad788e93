/*
 * Stops the shared audio stream when a call rings or is active, or when mobile data connects,
 * disconnects or is suspended, and starts it again once the call ends or data is connected. Two
 * separate flags record whether the stream was playing before each cause stopped it.
 * registerListener attaches the single instance to call-state and data-state events. Each callback
 * does nothing when no streamer exists.
 */
package net.cyvovia.root;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import net.cyvovia.audio.AudioStreamer;

public class PhoneListener extends PhoneStateListener {

	// Log tag
	private static final String LOG_TAG = "<------- PhoneStateListener ------->";
	
	// Singleton
	private static final PhoneListener instance = new PhoneListener();
	
	private PhoneListener() {
		super();
	}
	
	// Register
	
	public static final void registerListener(Context context) {
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			telManager.listen(instance, PhoneStateListener.LISTEN_CALL_STATE|PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}
	}	
	
	// Pause / Resume
	
	private boolean resumePlayingOnCallEnd = false;
	/**
	 * Kept apart from the call flag so a data change does not clear a pending resume after a call.
	 */
	private boolean resumePlayingOnData = false;
	
	@Override
	public void onCallStateChanged(int state, String ignore) {
		
		AudioStreamer streamer = RootStub.getStreamer();
		
		if (streamer != null) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				if (resumePlayingOnCallEnd) {
					streamer.start();
				}
				// Cleared on idle so a later call end does not start the stream again.
				resumePlayingOnCallEnd = false;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// The OR keeps the flag across ringing then off-hook: after ringing stops the
				// stream, isPlaying is false, yet the flag stays true.
				resumePlayingOnCallEnd = resumePlayingOnCallEnd || streamer.isPlaying();
				streamer.stop();
				break;
			}
		}
	}
	
	@Override
	public void onDataConnectionStateChanged(int state) {
		
		AudioStreamer streamer = RootStub.getStreamer();
		
		if (streamer != null) {
			switch (state) {
			case TelephonyManager.DATA_CONNECTED:
				if (resumePlayingOnData) {
					streamer.start();
				}
				resumePlayingOnData = false;
				break;
			case TelephonyManager.DATA_CONNECTING:
			case TelephonyManager.DATA_DISCONNECTED:
			case TelephonyManager.DATA_SUSPENDED:
				// Connecting, disconnected and suspended all stop the stream; the OR keeps the
				// earlier playing state through a run of them.
				resumePlayingOnData = resumePlayingOnData || streamer.isPlaying();
				streamer.stop();
				break;
			}
		}
	}
}
