package com.telvonor.mimusops.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the backend stand-in on this machine, launches the app with the
 * launcher's intent and runs it until it waits for the user, printing each screen's texts and leaving
 * a PNG of each screen in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() {
		Launcher launcher = new Launcher().launch();
		String shown = "";
		long quietSince = System.currentTimeMillis();
		long end = System.currentTimeMillis() + Long.getLong("start.seconds", 60) * 1000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 8000) {
			launcher.run(500);
			String texts = launcher.texts();
			if (!texts.equals(shown)) {
				shown = texts;
				quietSince = System.currentTimeMillis();
				System.out.println("----- screen -----\n" + texts);
			}
		}
		System.out.println("Backend stand-in on https://localhost:" + Launcher.backend().port()
				+ "; screens in target/screens/");
	}
}
