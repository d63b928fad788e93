package net.cyvovia.pages;

import static net.cyvovia.pages.PagesStudioTest.button;
import static net.cyvovia.pages.PagesStudioTest.click;
import static net.cyvovia.pages.PagesStudioTest.find;
import static net.cyvovia.pages.PagesStudioTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

import net.cyvovia.AppHost;
import net.cyvovia.TestViews;
import net.cyvovia.image.AssetImageCache;
import net.cyvovia.root.RootStub;
import net.cyvovia.selector.SelectorUtils;
import net.cyvovia.tracking.LCNotificationCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J21, the Studio screen's status parts: the on-air lamp (LCApplicationImage with a selector), the
 * song line and its selector chain, the songs-heard count; and the Listen tab's volume view: the
 * volume keys move it, dragging it sets the music volume.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesStatusTest {

	@Test
	public void lampSongLineAndVolumeFollowTheAppAndTheDevice() throws Exception {
		AppHost.start();
		AppHost.run(4500);
		View studio = open("SettingsTabItem", "Studio", "pagesStudioScreen");
		ImageView lamp = find(studio, ImageView.class).get(0);
		TextView songLine = label(studio, "No song info yet", "ERROR", "BUFFERING", "STOPPED", "PLAYING");
		// the Studio asks for the recent songs when shown, and counts them (MethodSelector length)
		assertTrue(TestViews.texts(studio).stream().anyMatch(text -> text.matches("\\d+")));
		// the count is the list's length (MethodSelector), and nothing is not a song (IsClassSelector)
		assertEquals(3, SelectorUtils.runSubSelector("pagesListLength", new JSONArray("[1,2,3]"), null, new HashSet<String>()));
		assertNull(SelectorUtils.runSubSelector("pagesSongIsObject", null, null, new HashSet<String>()));

		// a topic event without contents, as launch.events posts it, leaves the message field's
		// text (IsEqualSelector: nothing is not the topic shown)
		EditText field = find(studio, EditText.class).get(0);
		post("pagesTopicPicked", "Sports");
		assertTrue(AppHost.runUntil(() -> "Sports".equals(field.getText().toString()), 3000));
		post("pagesTopicPicked", null);
		assertTrue(AppHost.runUntil(() -> !LCNotificationCenter.getDefault().hasMessages("pagesTopicPicked"), 3000));
		assertEquals("Sports", field.getText().toString());

		post("fireStatusStreaming", "PLAYING");
		assertTrue(AppHost.runUntil(() -> lampIs(lamp, "pages_lamp_on.png"), 3000));
		post("fireStatusBuffering", "BUFFERING");
		assertTrue(AppHost.runUntil(() -> lampIs(lamp, "pages_lamp_wait.png"), 3000));
		post("fireStatusStopped", "STOPPED");
		assertTrue(AppHost.runUntil(() -> lampIs(lamp, "pages_lamp_off.png"), 3000));

		// a status string is shown as is (IsClassSelector: not a song)
		post("eventStreamingStatus", "STOPPED");
		assertTrue(AppHost.runUntil(() -> "STOPPED".equals(songLine.getText().toString()), 3000));
		// a song shows its track (IsClassSelector: a song, DictionarySelector trackName)
		post("eventSongUpdateReady", new JSONObject().put("trackName", "Blue Train").put("artistName", "John Coltrane"));
		assertTrue(AppHost.runUntil(() -> "Blue Train".equals(songLine.getText().toString()), 3000));
		// a commercial break keeps the song shown (IsSetSelector set, OldObjectSelector)
		post("CommercialBreak", null);
		AppHost.run(500);
		assertEquals("Blue Train", songLine.getText().toString());
		// so does a failed update without a song (IsNilSelector); with no song shown yet, the line
		// keeps its own text (NilSelector), as it did when the screen opened
		post("eventSongUpdateFailed", null);
		AppHost.run(500);
		assertEquals("Blue Train", songLine.getText().toString());

		// the Listen tab's volume view, after closing the Studio
		click(button(studio, "Close"));
		AppHost.run(1000);
		RootStub.getInstance().getTabView().setCurrentTabByTag("ListenTabItem");
		AppHost.run(300);
		List<SeekBar> bars = find(RootStub.getInstance().getWindow().getDecorView(), SeekBar.class);
		bars.removeIf(bar -> !bar.isShown());
		assertEquals(1, bars.size());
		SeekBar volume = bars.get(0);
		AudioManager audio = (AudioManager) RootStub.getInstance().getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(max, volume.getMax());

		// a volume key: the device changes the music volume on key down, the app's listeners
		// follow it on key up
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, volume.getProgress());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(3, volume.getProgress());

		// dragging the bar to its right end sets the music volume to the maximum
		long t = SystemClock.uptimeMillis();
		float y = volume.getHeight() / 2f;
		volume.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, volume.getWidth() / 2f, y, 0));
		volume.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, volume.getWidth() - 1, y, 0));
		volume.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, volume.getWidth() - 1, y, 0));
		AppHost.run(200);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	private static void key(int action, int code) {
		RootStub.getInstance().dispatchKeyEvent(new KeyEvent(action, code));
		AppHost.run(100);
	}

	private static void post(String eventName, Object contents) {
		LCNotificationCenter.getDefault().postNotification(eventName, contents, PagesStatusTest.class);
	}

	private static boolean lampIs(ImageView lamp, String image) {
		try {
			return ((android.graphics.drawable.BitmapDrawable) lamp.getDrawable()).getBitmap() == AssetImageCache.getAssetImage(image);
		}
		catch (Exception e) {
			return false;
		}
	}

	/** The label showing one of the given texts */
	private static TextView label(View root, String... texts) {
		for (TextView view : find(root, TextView.class)) {
			for (String text : texts) {
				if (text.equals(view.getText().toString())) {
					return view;
				}
			}
		}
		throw new AssertionError("no song line");
	}
}
