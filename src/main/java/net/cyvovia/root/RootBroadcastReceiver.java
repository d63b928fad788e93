package net.cyvovia.root;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.cyvovia.audio.AudioStreamer;

/**
 * Stops this app's stream when an AUDIO_STARTED broadcast arrives, except for the broadcast this
 * app sends itself.
 */
public class RootBroadcastReceiver extends BroadcastReceiver {

	// Constants
	
	public static final String AUDIO_STARTED_INTENT = "net.cyvovia.AUDIO_STARTED";
	
	// Log Tag
	
	private static final String LOG_TAG = "RootBroadcastReceiver";

	// Register
	private static RootBroadcastReceiver instance = null;
	
	/**
	 * Registers only once per process; later calls do nothing even with a different context.
	 */
	public static final void register(Context context) {
		if (instance == null) {
			instance = new RootBroadcastReceiver();
			
			context.registerReceiver(instance, 
					new IntentFilter(AUDIO_STARTED_INTENT));
		}
	}	

	// Fields
	
	private static boolean listenToAudioIntent = true;

	// Singleton
	
	private RootBroadcastReceiver() {
		super();
	}
	
	// Implement BroadcastReceiver
	
	public void onReceive(Context context, Intent intent) {
		if (listenToAudioIntent) {
			AudioStreamer streamer = RootStub.getStreamer();
			if (streamer != null)
				streamer.stop();
		}
		// Resets after each receipt, so only the next broadcast after fireAudioStarted is ignored.
		listenToAudioIntent = true;
	}
	
	public static void fireAudioStarted() {
		Intent audioStartedIntent = new Intent(RootBroadcastReceiver.AUDIO_STARTED_INTENT);
		
		// Cleared before sending so onReceive skips the stop for this app's own broadcast.
		listenToAudioIntent = false;
		RootStub.getInstance().sendBroadcast(audioStartedIntent);
	}
}
