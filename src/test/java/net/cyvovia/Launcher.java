package net.cyvovia;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app under Robolectric, its host, for launch.seconds
 * (default 20) and saves a screenshot of the window to launch.screenshot (default
 * target/screenshot.png). launch.server=false starts it without the station stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		AppHost host = AppHost.start(!"false".equals(System.getProperty("launch.server")));
		AppHost.run(Long.getLong("launch.seconds", 20) * 1000);
		File shot = new File(System.getProperty("launch.screenshot", "target/screenshot.png"));
		host.screenshot(shot);
		System.out.println("Screenshot saved to " + shot.getAbsolutePath());
	}
}
