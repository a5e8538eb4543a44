package com.telvonor.mimusops.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;

/** Steps the profile tests share: a start logged in, the screen shown, a view by its text. */
class Profiles {

	/** Starts the app with the account stored by an earlier login and waits for the map screen. */
	static Launcher start(String email, String password) {
		Launcher launcher = new Launcher();
		launcher.app.getSharedPreferences("ImsSessionPref", 0).edit().putString("user_email", email)
				.putString("user_password", ImsToolKit.getHash(password)).commit();
		launcher.launch();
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
