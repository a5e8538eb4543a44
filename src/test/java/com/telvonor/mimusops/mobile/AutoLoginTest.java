package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: with the e-mail and password hash an earlier login stored, the start logs in by itself. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

	@Test
	public void storedAccountLogsInAtStart() {
		Api.account("Bob", "bob@example.org", "secret2");
		Launcher launcher = new Launcher().storedLogin("bob@example.org", "secret2").launch();
		launcher.waitFor("map screen", 40000, () -> launcher.top(ScanMapActivityImsMobile.class) != null
				&& launcher.visible(R.id.tabbar_map) != null);
		// the screens bound the HTTP and GPS services many times: the app keeps one binding of each
		launcher.run(3000);
		assertEquals(2, shadowOf(launcher.app).getBoundServiceConnections().size());
	}
}
