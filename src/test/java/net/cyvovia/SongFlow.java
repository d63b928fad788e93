package net.cyvovia;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.cyvovia.metadata.MetadataRequestCallback;
import net.cyvovia.metadata.SongDataManager;
import net.cyvovia.root.RootStub;

import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers for the song, rating and schedule tests: song lookups, taps, what the window shows. */
final class SongFlow {

	private SongFlow() {
	}

	/**
	 * Every song made here has collectionName "Tests" and starVoters 7.
	 */
	static JSONObject song(int liquidID, String track, String artist, int starRating) throws Exception {
		JSONObject song = new JSONObject().put("trackName", track).put("artistName", artist)
				.put("collectionName", "Tests").put("starRating", starRating).put("starVoters", 7);
		// A negative liquidID leaves the key out instead of storing the number.
		return liquidID < 0 ? song : song.put("liquidID", liquidID);
	}

	/** Hands SongDataManager a songMetadataUrl answer, as MetadataRequest does when the lookup returns. */
	static void lookupAnswers(JSONObject song) throws Exception {
		// The private field is reached by name, so renaming it fails here at run time with
		// NoSuchFieldException.
		Field callback = SongDataManager.class.getDeclaredField("metadataRequestCallback");
		callback.setAccessible(true);
		// The song becomes the only element of "results", as in {"results":[{...}]}.
		String answer = new JSONObject().put("results", new JSONArray().put(song)).toString();
		((MetadataRequestCallback) callback.get(SongDataManager.getInstance())).gotMetadata(answer);
		AppHost.run(600);
	}

	static List<String> screenTexts() {
		return TestViews.texts(RootStub.getInstance().getWindow().getDecorView());
	}

	/** Presses and releases the control showing the text, as a finger does. */
	static void tap(String text) {
		View view = TestViews.withText(RootStub.getInstance().getWindow().getDecorView(), text);
		TestViews.touch(view);
		AppHost.run(800);
	}

	/** The RGB colour at the middle of the control's background image. */
	static int backgroundColour(String text) {
		View view = TestViews.withText(RootStub.getInstance().getWindow().getDecorView(), text);
		Bitmap bitmap = ((BitmapDrawable) view.getBackground()).getBitmap();
		// The mask drops alpha, so 0xFF2070D0 compares as 0x2070D0.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
	}

	static String get(String path) throws Exception {
		// Same host and port as the stream URLs the tests give the app. The whole body is read as
		// UTF-8.
		try (InputStream in = new URL("http://127.0.0.1:8642" + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
