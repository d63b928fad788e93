package net.cyvovia;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

/** Helpers for the live radio tests: an event recorder, and finding and tapping what the screen shows. */
final class StreamTestSupport {

	private StreamTestSupport() {
	}

	/** Records the posts of the given events, in order, with their contents. */
	static final class Events implements NotificationFunction {
		/**
		 * Posts may arrive on other threads. Iteration must hold the list's lock, as contents
		 * does.
		 */
		final List<LCNotification> posts = Collections.synchronizedList(new ArrayList<LCNotification>());

		Events(String... eventNames) {
			for (String eventName : eventNames) {
				// One recorder listens to every name given, and nothing here removes it.
				LCNotificationCenter.getDefault().addMessageFunction(eventName, this);
			}
		}

		public void handleNotification(LCNotification notification) {
			posts.add(notification);
		}

		public String getDestinationId() {
			return "StreamTestSupport";
		}

		public String getDestinationClass() {
			return "StreamTestSupport";
		}

		/** The contents of every post of the event, oldest first. */
		List<Object> contents(String eventName) {
			List<Object> contents = new ArrayList<Object>();
			synchronized (posts) {
				for (LCNotification post : posts) {
					if (post.eventName.equals(eventName)) {
						contents.add(post.eventContents);
					}
				}
			}
			// A copy, so callers read it without the lock.
			return contents;
		}

		/** The contents of the latest post of the event, or null. */
		Object last(String eventName) {
			List<Object> contents = contents(eventName);
			// Gives null both when nothing was posted and when the latest post had null contents.
			return contents.isEmpty() ? null : contents.get(contents.size() - 1);
		}
	}

	/** The window's root view. */
	static View screen() {
		return RootStub.getInstance().getWindow().getDecorView();
	}

	/** Taps the view as a finger does: down, then up. */
	static void tap(View view) {
		TestViews.touch(view);
		AppHost.run(100);
	}

	/** The colour (ARGB) at the centre of the view's background image, or 0 when it has none. */
	static int backgroundColour(View view) {
		Drawable background = view.getBackground();
		if (!(background instanceof BitmapDrawable)) {
			// A background of transparent black also gives 0 and cannot be told apart.
			return 0;
		}
		Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
		// Keeps alpha, unlike SongFlow.backgroundColour.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}
}
