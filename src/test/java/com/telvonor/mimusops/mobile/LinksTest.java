/*
 * Starts the app on the login form and checks two links: forgotten-password there, then terms on
 * the account page. Each must send a view intent whose data is the page from the matching string
 * resource.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: the forgotten-password and terms links open the browser on their pages. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	@Test
	public void linksOpenTheBrowser() {
		Launcher launcher = new Launcher().launch();
		launcher.waitFor("login form", 30000, () -> launcher.visible(R.id.login_forgot_user_password));
		open(launcher, R.id.login_forgot_user_password, R.string.ims_reset_password_page);
		CreateAccountTest.openAccountPage(launcher);
		open(launcher, R.id.account_user_cgu_link, R.string.ims_cgu_page);
	}

	private static void open(Launcher launcher, int link, int page) {
		// Clearing the recorded external intents first keeps an earlier one from satisfying the
		// wait; the newest one is the one checked.
		launcher.external.clear();
		launcher.click(link);
		Intent browser = launcher.waitFor("browser", 10000, () -> launcher.external.isEmpty() ? null
				: launcher.external.get(launcher.external.size() - 1));
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(launcher.app.getString(page), browser.getDataString());
	}
}
