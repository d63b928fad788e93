package net.cyvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cyvovia.metadata.ComposeView;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * J13: choosing a network in Settings, the Social tab's feeds, compose, retweet, reply, like,
 * unlike, comment, comments, remove and "share this song", against the station stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	/**
	 * The feed table is found by climbing from a known story, so the background check only needs
	 * that story to be on screen.
	 */
	@Test
	public void twitterAndFacebookThroughTheSocialTab() throws Exception {
		AppHost.start();
		AppHost.run(500);

		// Twitter: the station's timeline, then "hello" from Compose shows up in "my feed"
		choose("Twitter");
		showTab("SocialTabItem");
		waitFor("Traffic update: the bridge is clear again.");
		assertTrue(shows("KLJT FM"));
		// the feed table shows its background color (0x101820) opaque
		View table = find(root(), "Traffic update: the bridge is clear again.");
		// The climb stops only at a TableLayout; a text outside any table runs it past the
		// window's root and fails there.
		while (!(table instanceof TableLayout)) {
			table = (View) table.getParent();
		}
		// The expected value is 0x101820 with alpha 0xFF added. The cast needs the table's
		// background to be a ColorDrawable.
		assertEquals(0xFF101820, ((ColorDrawable) table.getBackground()).getColor());

		tap("Compose");
		compose("hello");
		tap("My Feed");
		waitFor("hello");
		assertTrue(shows("Loving the morning mix on @KLJTFM"));

		// Retweet and reply from a story of the station feed
		tap("Station");
		waitFor("Traffic update: the bridge is clear again.");
		openRow("Win tickets to the summer concert: call in after the next song.");
		waitFor("Retweet");
		tap("Retweet");
		tap("Reply");
		compose("me please");
		// The Retweet view must be gone before the tab switch. The wait's result is not asserted;
		// a later lookup fails instead.
		AppHost.runUntil(() -> !shows("Retweet"), 3000);

		// Share this song, with the song object SongDataManager posts (the live stream stopped, so
		// that its own songs do not take its place)
		showTab("ListenTabItem");
		LCNotificationCenter.getDefault().postNotification("fireStopEvent", null, SocialTest.class);
		AppHost.run(1000);
		JSONObject song = new JSONObject().put("liquidID", -1).put("artistName", "Night Owls")
				.put("trackName", "Moonlight Drive").put("collectionName", "After Hours");
		LCNotificationCenter.getDefault().postNotification("eventSongUpdateReady", song, SocialTest.class);
		AppHost.run(300);
		tap("Share this song");
		waitFor("Thanks for sharing!");

		showTab("SocialTabItem");
		tap("My Feed");
		waitFor("RT @KLJTFM: Win tickets to the summer concert: call in after the next song.");
		assertTrue(shows("@KLJTFM me please"));
		String share = "Listening to Night Owls - Moonlight Drive from @KLJTFM on my #Android "
				+ "http://market.android.com/details?id=net.cyvovia.KLJTFM";
		// The share text is 125 characters, so min keeps all of it. A longer song would be
		// expected cut at 140.
		assertTrue(shows(share.substring(0, Math.min(140, share.length()))));

		// Facebook: signs in through the stand-in, shows the station page's feed with actor names
		choose("Facebook");
		showTab("SocialTabItem");
		waitFor("Please play more jazz in the evenings.");
		assertTrue(shows("Sam Rivera"));

		// Unlike a liked post, then read and add comments
		openRow("Concert tickets giveaway today: tell us your favourite song.");
		waitFor("Unlike");
		// The liked post shows a count of 2 next to Unlike.
		assertTrue(shows("2"));
		tap("Unlike");
		waitFor("Like");
		tap("Comments");
		waitFor("Anything by the Night Owls!");
		assertTrue(shows("Good choice, Sam."));
		tap("Close");
		AppHost.runUntil(() -> !shows("Anything by the Night Owls!"), 3000);
		tap("Comment");
		compose("Count me in");
		AppHost.run(1000);
		tap("Comments");
		waitFor("Count me in");
		assertTrue(shows("Pat Listener"));
		tap("Close");
		AppHost.runUntil(() -> !shows("Count me in"), 3000);

		// A message on the station's wall is the user's own post there, which can be removed
		tap("Message");
		compose("Hello from the app");
		tap("Close");
		waitFor("Hello from the app");
		openRow("Hello from the app");
		waitFor("Remove");
		tap("Remove");
		// This wait allows 10 s, longer than the other waits for text to disappear.
		assertTrue(AppHost.runUntil(() -> !shows("Hello from the app"), 10000));

		// The unliked post now comes back from the server with one like and no "Unlike"
		openRow("Concert tickets giveaway today: tell us your favourite song.");
		waitFor("Like");
		assertFalse(shows("Unlike"));
		// After the unlike, the count the server returns drops from 2 to 1.
		assertTrue(shows("1"));
		tap("Close");

		// Off clears the feed
		choose("Off");
		showTab("SocialTabItem");
		assertTrue(AppHost.runUntil(() -> !shows("Please play more jazz in the evenings."), 5000));
		// With no network chosen, the latest alert dialog carries this title.
		assertEquals("No Social Network", shadowTitle());
	}

	/**
	 * valueOf turns a missing title into "null", so the comparison fails instead of throwing.
	 */
	static String shadowTitle() {
		return String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Presses the network's button on the Settings tab. */
	static void choose(String network) {
		showTab("SettingsTabItem");
		tap(network);
		AppHost.run(500);
	}

	/**
	 * Switches by tag, so the tab bar is not used.
	 */
	static void showTab(String tab) {
		RootStub.getInstance().getTabView().setCurrentTabByTag(tab);
		AppHost.run(300);
	}

	static View root() {
		return RootStub.getInstance().getWindow().getDecorView();
	}

	static boolean shows(String text) {
		return TestViews.texts(root()).contains(text);
	}

	static void waitFor(String text) {
		// The failure message lists every visible text, and the wait is up to 15 s.
		assertTrue("shows " + text + " in " + TestViews.texts(root()), AppHost.runUntil(() -> shows(text), 15000));
	}

	/** The top-most visible text view with exactly this text. */
	static TextView find(View view, String text) {
		List<TextView> found = new ArrayList<TextView>();
		collect(view, text, found);
		assertFalse("no " + text + " in " + TestViews.texts(view), found.isEmpty());
		// Depth-first order puts later siblings last, and those draw over earlier ones; taking the
		// last match picks the top-most.
		return found.get(found.size() - 1);
	}

	private static void collect(View view, String text, List<TextView> found) {
		// A hidden view hides its whole subtree, so the children are not searched.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			found.add((TextView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text, found);
			}
		}
	}

	/** Touches a button down and up, as a finger does. */
	static void tap(String title) {
		// The wait's result is ignored; if the title never appears, find fails with the screen's
		// texts.
		AppHost.runUntil(() -> shows(title), 5000);
		View button = find(root(), title);
		TestViews.touch(button);
		AppHost.run(300);
	}

	/** Taps the feed row that shows this text. */
	static void openRow(String text) {
		View row = find(root(), text);
		while (!(row instanceof TableRow)) {
			row = (View) row.getParent();
		}
		// A row is opened with performClick, not a touch.
		row.performClick();
		AppHost.run(1500);
	}

	/** Types after the text the compose view starts with and presses Send. */
	static void compose(String text) {
		Dialog dialog = composeView();
		EditText field = composeField(dialog);
		// append keeps the text the compose view starts with: the reply "me please" shows as
		// "@KLJTFM me please".
		field.append(text);
		// Send lives in the dialog's own window, which root() does not reach.
		find(dialog.getWindow().getDecorView(), "Send").performClick();
		AppHost.run(1000);
	}

	static Dialog composeView() {
		// Until the compose view opens, the latest dialog may still be an earlier one.
		AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ComposeView && ShadowDialog.getLatestDialog().isShowing(), 5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ComposeView && dialog.isShowing());
		return dialog;
	}

	static EditText composeField(Dialog dialog) {
		RootStub root = RootStub.getInstance();
		// The id is looked up by name. If it is missing, the lookup gives no field and append
		// fails.
		return (EditText) dialog.findViewById(root.getResources().getIdentifier("composeText", "id", root.getPackageName()));
	}
}
