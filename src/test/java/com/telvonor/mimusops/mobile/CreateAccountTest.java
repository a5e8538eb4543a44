/*
 * Walks the account page of LoginActivityImsMobile. It counts the backend's recorded requests by
 * their first element to prove two things: the page's own checks send nothing, and the taken
 * e-mail and taken pseudo each cost one request. The static helpers are reused by other tests in
 * the order openAccountPage, form, pickBirthdayAndSex, then a press of next_step.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;

import com.telvonor.mimusops.mobile.activity.LoginActivityImsMobile;
import com.telvonor.mimusops.mobile.utils.ImsSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Store;

/** J4: creating an account, after the page's own checks, a taken e-mail and a taken pseudo. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

	@Test
	public void createAccountAfterChecksAndTakenNames() {
		// Dave must exist first: his e-mail and then his pseudo are the taken values this test
		// runs into.
		Api.account("Dave", "dave@example.org", "secret4");
		Launcher launcher = new Launcher().launch();
		openAccountPage(launcher);

		// The page's own checks: a dialog, nothing sent.
		long hellos = count("0");
		// An empty form fails first on the pseudo.
		next(launcher, R.string.user_pseudo_error);
		// The passwords differ on purpose, so the next press stops at the match check.
		form(launcher, "Carol", "dave@example.org", "secret3", "secret4");
		next(launcher, R.string.account_user_password_match_error);
		launcher.type(R.id.account_user_password_confirm, "secret3");
		// With the passwords matching but no birthday yet, the birthday check is the one that
		// fails.
		next(launcher, R.string.account_user_birthday_error);
		assertEquals(hellos, count("0"));

		// Leaving the e-mail field checks it: the taken one turns red.
		long checks = count("98");
		// Focusing the name field after the e-mail field makes the e-mail field lose focus, which
		// starts its check; exactly one "98" request must follow.
		launcher.visible(R.id.account_user_mail).requestFocus();
		launcher.visible(R.id.account_user_name).requestFocus();
		int red = launcher.app.getColor(R.color.red_error_background);
		launcher.waitFor("red e-mail field", 10000, () -> ((GradientDrawable) launcher.visible(R.id.account_user_mail)
				.getBackground()).getColor().getDefaultColor() == red);
		assertEquals(checks + 1, count("98"));

		pickBirthdayAndSex(launcher);
		next(launcher, R.string.account_user_used);
		launcher.type(R.id.account_user_name, "Dave");
		launcher.type(R.id.account_user_mail, "carol@example.org");
		// A new e-mail with Dave's pseudo is refused too, giving the second send (hellos + 2).
		next(launcher, R.string.account_user_pseudo_used);
		assertEquals(hellos + 2, count("0"));

		// Only the pseudo changes; Carol is free, so the pager moves to its page at index 2.
		launcher.type(R.id.account_user_name, "Carol");
		launcher.click(R.id.next_step);
		launcher.waitFor("first profile page", 20000, () -> LoginActivityImsMobile.mPager.getCurrentItem() == 2);
		Store.User carol = Launcher.backend().store().userByEmail("carol@example.org");
		assertEquals("Carol", carol.pseudo);
		// The stored date comes from updateDate(1990, 4, 17): DatePicker months count from 0, so 4
		// is May.
		assertEquals("1990-05-17", carol.birthday);
		assertEquals(1, carol.sexe);
		assertEquals("carol@example.org", ImsSession.get_instance(launcher.app).getStringParameter("user_email"));
	}

	static void openAccountPage(Launcher launcher) {
		launcher.waitFor("login form", 30000, () -> launcher.top(LoginActivityImsMobile.class) != null
				&& launcher.visible(R.id.account_show_button) != null);
		launcher.click(R.id.account_show_button);
		// waitFor keeps polling until the lambda returns a non-null view.
		launcher.waitFor("account page", 10000, () -> launcher.visible(R.id.next_step));
	}

	static void form(Launcher launcher, String pseudo, String email, String password, String confirm) {
		launcher.type(R.id.account_user_name, pseudo);
		launcher.type(R.id.account_user_mail, email);
		launcher.type(R.id.account_user_password, password);
		launcher.type(R.id.account_user_password_confirm, confirm);
	}

	/** The birthday through its DatePicker dialog, then the sex. */
	static void pickBirthdayAndSex(Launcher launcher) {
		launcher.click(R.id.account_user_birthday_day);
		DatePickerDialog picker = launcher.waitFor("date picker", 10000, () -> (DatePickerDialog) launcher.dialog());
		// Sets the picker directly rather than tapping its wheels.
		picker.getDatePicker().updateDate(1990, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		launcher.waitFor("birthday shown", 10000, () -> launcher.texts().contains("1990"));
		launcher.click(R.id.user_men_label);
	}

	/** Presses next_step and the OK of the dialog that must then show the message. */
	private static void next(Launcher launcher, int message) {
		launcher.click(R.id.next_step);
		String text = launcher.app.getString(message);
		launcher.waitFor(text, 20000, () -> launcher.texts().contains(text));
		((AlertDialog) launcher.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dismissed dialog go before the caller taps again.
		launcher.step();
	}

	static long count(String action) {
		// Each recorded request is an array whose first element is its action.
		return Launcher.backend().store().requests().stream().filter(r -> r[0].equals(action)).count();
	}
}
