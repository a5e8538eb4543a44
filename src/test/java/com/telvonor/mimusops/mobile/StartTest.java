package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvonor.mimusops.mobile.activity.LoginActivityImsMobile;
import com.telvonor.mimusops.mobile.service.GpsLocationService;
import com.telvonor.mimusops.mobile.service.HttpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J1: the start opens the login page once the services are bound and location is granted and on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startShowsTheLoginPage() {
		Launcher launcher = new Launcher().launch();
		launcher.waitFor("login form", 30000, () -> launcher.top(LoginActivityImsMobile.class) != null
				&& launcher.visible(R.id.user_email) != null && launcher.visible(R.id.login_validate_button) != null);
		assertNotNull(launcher.service(HttpService.class));
		assertNotNull(launcher.service(GpsLocationService.class));
		assertTrue(launcher.texts().contains(launcher.app.getString(R.string.app_name)));
		// The start's checking thread ends once it has opened the login page.
		launcher.waitFor("start check ended", 10000, () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("starting_check")));
	}
}
