package com.telvonor.mimusops.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.activity.LoginActivityImsMobile;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;

/** Steps the profile tests share: a start logged in, the screen shown, a view by its text. */
class Profiles {

	/** Starts the app, logs in through the login form and waits for the map screen. */
	static Launcher start(String email, String password) {
		Launcher launcher = new Launcher().launch();
		launcher.waitFor("login form", 60000, () -> launcher.top(LoginActivityImsMobile.class) != null
				&& launcher.visible(R.id.user_email) != null);
		launcher.type(R.id.user_email, email);
		launcher.type(R.id.user_password, password);
		launcher.click(R.id.login_validate_button);
		launcher.waitFor("map screen", 90000, () -> launcher.top(ScanMapActivityImsMobile.class) != null
				&& launcher.visible(R.id.tabbar_map) != null);
		return launcher;
	}

	static Fragment shown(Launcher launcher) {
		return ((FragmentActivity) launcher.top()).getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** The shown view with exactly this text, on the top activity. */
	static View text(Launcher launcher, String text) {
		return find(launcher.top().getWindow().getDecorView(), text);
	}

	/** Scrolls the list, as a user does, until a row shows this text. */
	static View reveal(Launcher launcher, int list, String text) {
		int[] position = { 0 };
		return launcher.waitFor(text, 30000, () -> {
			View found = text(launcher, text);
			if (found == null) {
				RecyclerView rv = (RecyclerView) launcher.visible(list);
				rv.scrollToPosition(position[0]++ % rv.getAdapter().getItemCount());
			}
			return found;
		});
	}

	private static View find(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The nearest ancestor (or the view itself) with this id. */
	static View up(View v, int id) {
		while (v != null && v.getId() != id)
			v = (View) v.getParent();
		return v;
	}

	static void answer(Launcher launcher, int button) {
		((AlertDialog) launcher.dialog()).getButton(button).performClick();
		launcher.step();
	}

	static void yes(Launcher launcher) {
		answer(launcher, DialogInterface.BUTTON_POSITIVE);
	}

	/** How many requests of this action the backend has received. */
	static long sent(int action) {
		return Launcher.backend().store().requests().stream().filter(r -> r[0].equals("" + action)).count();
	}
}
