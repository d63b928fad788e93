package net.cyvovia;

import static net.cyvovia.TestViews.withText;
import static net.cyvovia.StreamTestSupport.screen;
import static net.cyvovia.StreamTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J6: the stream's song metadata is looked up (signed) in the station's catalogue and fills the
 * Listen tab's title, artist and album art; a commercial break posts CommercialBreak, and an entry
 * whose category is not in musicCodes is not looked up and posts eventSongUpdateFailed.
 */
@RunWith(RobolectricTestRunner.class)
public class SongInfoTest {

	@Test
	public void songInfoFillsTheListenTab() throws Exception {
		AppHost.start();
		// The app starts playing at launch, so Stop is what shows first.
		assertTrue(AppHost.runUntil(() -> withText(screen(), "Stop") != null, 15000));
		// Play starts the stream from its first playlist entry.
		tap(withText(screen(), "Stop"));
		assertTrue(AppHost.runUntil(() -> withText(screen(), "Play") != null, 5000));
		// The recorder is made before Play so that every post from this play is kept.
		StreamTestSupport.Events events = new StreamTestSupport.Events("eventSongUpdateReady", "eventSongUpdateFailed",
				"CommercialBreak");
		tap(withText(screen(), "Play"));

		assertTrue(AppHost.runUntil(() -> withText(screen(), "Four Forty") != null && withText(screen(), "The Sine Waves") != null
				&& hasImageOfColour(screen(), 0xFFE04040), 15000));
		JSONObject song = (JSONObject) events.last("eventSongUpdateReady");
		assertEquals(1001, song.getInt("liquidID"));
		assertEquals("Pure Tones", song.getString("collectionName"));

		assertTrue(AppHost.runUntil(() -> events.contents("eventSongUpdateFailed").size() > 0, 15000));
		// By the time the failure is posted, exactly one commercial break has been.
		assertEquals(1, events.contents("CommercialBreak").size());
		// The failure from the entry that was not looked up carries null contents.
		assertNull(events.last("eventSongUpdateFailed"));
		// A failed update leaves the last good title on screen.
		assertTrue(withText(screen(), "Four Forty") != null);
	}

	/** Whether an image below the view shows the colour at its centre (album art is one colour). */
	private static boolean hasImageOfColour(View view, int colour) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			// isShown needs every ancestor visible, not only the image. getPixel compares full
			// ARGB.
			if (view.isShown() && bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == colour) {
				return true;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasImageOfColour(((ViewGroup) view).getChildAt(i), colour)) {
					return true;
				}
			}
		}
		return false;
	}
}
