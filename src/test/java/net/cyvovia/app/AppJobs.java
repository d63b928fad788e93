package net.cyvovia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.cyvovia.AppHost;
import net.cyvovia.TestViews;
import net.cyvovia.root.RootStub;

import org.robolectric.shadows.ShadowDialog;

/** What the app-level job tests do as a user would: wait out the splash, tap, answer dialogs. */
final class AppJobs {

	private AppJobs() {
	}

	/** Runs until the splash has given way to the tabs. */
	static boolean waitForTabs() {
		return AppHost.runUntil(() -> RootStub.getInstance().getRootView().getChildCount() == 1
				&& RootStub.getInstance().getTabView().getVisibility() == View.VISIBLE, 8000);
	}

	/** Whether a visible text of the window equals the given one. */
	static boolean shows(String text) {
		return TestViews.texts(RootStub.getInstance().getRootView()).contains(text);
	}

	/** The visible button with the given title. */
	static Button button(String title) {
		return find(RootStub.getInstance().getRootView(), title);
	}

	private static Button find(View view, String title) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof Button && title.equals(((TextView) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses and releases the view, as a finger does. */
	static void tap(View view) {
		TestViews.touch(view);
		AppHost.run(100);
	}

	/** Runs until an alert with the message shows, and returns it (null if none came). */
	static AlertDialog alert(String message, long millis) {
		AppHost.runUntil(() -> showing(message) != null, millis);
		return showing(message);
	}

	private static AlertDialog showing(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing() && message.equals(message((AlertDialog) dialog))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Clicks one of the dialog's buttons (AlertDialog.BUTTON_POSITIVE, ...). */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		AppHost.run(300);
	}

	/** What the station stand-in answers at the path. */
	static String fetch(String path) throws IOException {
		try (InputStream in = new URL("http://127.0.0.1:" + Integer.getInteger("station.port", 8642) + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
