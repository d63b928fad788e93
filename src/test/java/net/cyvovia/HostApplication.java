package net.cyvovia;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import net.cyvovia.audio.AudioStreamer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for the app's service, as Android does it on a device: the first start or bind
 * of AudioStreamer creates it, a bind delivers its binder to the connection on the main looper,
 * and stopping it destroys it. Named in robolectric.properties.
 */
public class HostApplication extends Application {

	/** The running AudioStreamer, or null. */
	public static ServiceController<AudioStreamer> streamer;

	private static boolean isStreamer(Intent intent) {
		// Only intents that name AudioStreamer's class are handled here; all others go to the
		// default handling.
		return intent.getComponent() != null
				&& AudioStreamer.class.getName().equals(intent.getComponent().getClassName());
	}

	private static ServiceController<AudioStreamer> ensure(Intent intent) {
		if (streamer == null) {
			// The first start or bind creates the service; later ones reuse it.
			streamer = Robolectric.buildService(AudioStreamer.class, intent).create();
		}
		return streamer;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every device has an ANDROID_ID; Robolectric's settings start without one.
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5a17c0de2f9b8e41");
	}

	@Override
	public ComponentName startService(Intent intent) {
		if (!isStreamer(intent)) {
			return super.startService(intent);
		}
		// Every start is delivered with flags 0 and startId 1.
		ensure(intent).startCommand(0, 1);
		return intent.getComponent();
	}

	@Override
	public boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
		if (!isStreamer(intent)) {
			return super.bindService(intent, connection, flags);
		}
		// onBind runs at once, but the connection gets the binder only later on the main looper,
		// because binding is asynchronous on a device.
		final IBinder binder = ensure(intent).get().onBind(intent);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				connection.onServiceConnected(intent.getComponent(), binder);
			}
		});
		return true;
	}

	@Override
	public void unbindService(ServiceConnection connection) {
		// While AudioStreamer runs, every unbind is ignored, whatever it was for; the service ends
		// only through stopService.
		if (streamer == null) {
			super.unbindService(connection);
		}
	}

	@Override
	public boolean stopService(final Intent intent) {
		if (!isStreamer(intent) || streamer == null) {
			return super.stopService(intent);
		}
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// As on a device, the service is destroyed on the main thread whoever stops it.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// Runs this method again on the main thread, where the destroy branch is
					// taken.
					stopService(intent);
				}
			});
			return true;
		}
		streamer.destroy();
		// Cleared so that the next start or bind creates a new service.
		streamer = null;
		return true;
	}
}
