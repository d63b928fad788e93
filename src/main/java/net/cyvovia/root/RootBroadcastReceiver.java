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
	
	/** This app's own broadcasts sent and not yet received; each is skipped once it arrives. */
	private static int ownBroadcastsPending = 0;

	// Singleton
	
	private RootBroadcastReceiver() {
		super();
	}
	
	// Implement BroadcastReceiver
	
	public void onReceive(Context context, Intent intent) {
		synchronized (RootBroadcastReceiver.class) {
			// One pending own broadcast is used up by each receipt, so two quick starts (e.g. a
			// restart) do not stop this app's stream when their broadcasts arrive later.
			if (ownBroadcastsPending > 0) {
				ownBroadcastsPending--;
				return;
			}
		}
		AudioStreamer streamer = RootStub.getStreamer();
		if (streamer != null)
			streamer.stop();
	}
	
	public static void fireAudioStarted() {
		Intent audioStartedIntent = new Intent(RootBroadcastReceiver.AUDIO_STARTED_INTENT);
		
		// Counted before sending so onReceive skips the stop for this app's own broadcast.
		synchronized (RootBroadcastReceiver.class) {
			ownBroadcastsPending++;
		}
		RootStub.getInstance().sendBroadcast(audioStartedIntent);
	}
}
