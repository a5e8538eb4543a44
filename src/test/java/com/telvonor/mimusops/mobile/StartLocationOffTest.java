package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertNull;

import com.telvonor.mimusops.mobile.activity.LoginActivityImsMobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1 with location switched off on the device: the gps_location_error dialog instead of the login page. */
@RunWith(RobolectricTestRunner.class)
public class StartLocationOffTest {

	@Test
	public void locationOffShowsTheGpsDialog() {
		Launcher launcher = new Launcher();
		launcher.setLocation(false);
		launcher.launch();
		String error = launcher.app.getString(R.string.gps_location_error);
		launcher.waitFor("gps dialog", 30000, () -> launcher.texts().contains(error));
		launcher.run(1000);
		assertNull(launcher.top(LoginActivityImsMobile.class));
	}
}
