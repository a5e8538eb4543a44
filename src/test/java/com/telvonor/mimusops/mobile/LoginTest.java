/*
 * Logs in through the login form three times in a row. A malformed e-mail must show the e-mail
 * error dialog with no new request tagged "8" reaching the backend. A wrong password must show the
 * login_failed dialog, and the right pair must reach the map screen with a welcome toast. The
 * session must then hold the e-mail and a password value other than "none".
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.telvonor.mimusops.mobile.activity.LoginActivityImsMobile;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.utils.ImsSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J2: logging in from the login page, with a malformed e-mail and a wrong password first. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void logInAfterABadEmailAndAWrongPassword() {
		Api.account("Alice", "alice@example.org", "secret1");
		Launcher launcher = new Launcher().launch();
		launcher.waitFor("login form", 30000, () -> launcher.top(LoginActivityImsMobile.class) != null
				&& launcher.visible(R.id.user_email) != null);
		// This baseline count of requests tagged "8" lets the e-mail check show that nothing was
		// sent.
		long requests = logins();

		launcher.type(R.id.user_email, "alice.example.org");
		launcher.type(R.id.user_password, "secret1");
		launcher.click(R.id.login_validate_button);
		String emailError = launcher.app.getString(R.string.user_email_error);
		launcher.waitFor("e-mail dialog", 10000, () -> launcher.texts().contains(emailError));
		assertEquals(requests, logins());
		launcher.dialog().dismiss();

		launcher.type(R.id.user_email, "alice@example.org");
		launcher.type(R.id.user_password, "wrong12");
		launcher.click(R.id.login_validate_button);
		String failed = launcher.app.getString(R.string.login_failed);
		launcher.waitFor("login_failed dialog", 20000, () -> launcher.texts().contains(failed));
		launcher.dialog().dismiss();

		// Only the password is retyped; the e-mail field keeps the corrected address from the
		// second attempt.
		launcher.type(R.id.user_password, "secret1");
		launcher.click(R.id.login_validate_button);
		launcher.waitFor("map screen", 30000, () -> launcher.top(ScanMapActivityImsMobile.class) != null
				&& launcher.visible(R.id.action_menu_bar_container) != null && launcher.visible(R.id.tabbar_map) != null);
		// The supplier returns null until the latest toast contains the upper-case pseudo, so
		// waitFor keeps polling and then hands back that text.
		String welcome = launcher.waitFor("welcome toast", 10000, () -> {
			CharSequence toast = ShadowToast.getTextOfLatestToast();
			return toast != null && toast.toString().contains("ALICE") ? toast.toString() : null;
		});
		assertNotNull(welcome);
		ImsSession session = ImsSession.get_instance(launcher.app);
		assertEquals("alice@example.org", session.getStringParameter("user_email"));
		assertFalse("none".equals(session.getStringParameter("user_password")));
	}

	private static long logins() {
		// Counts the stored backend requests whose first field is "8".
		return Launcher.backend().store().requests().stream().filter(r -> r[0].equals("8")).count();
	}
}
