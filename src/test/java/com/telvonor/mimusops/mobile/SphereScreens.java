/*
 * Helpers that let the sphere tests drive the app as a user would, under Robolectric. start
 * creates the account and launches with its stored login, then hides the tutorial's ShowcaseView
 * so later taps reach the map. post sends a TYPE_SPHERE message built as a JSON string and returns
 * the id from the reply. open finds the sphere's marker by comparing marker positions with the
 * coordinates the backend store holds, then taps it with synthetic touch events. rows reads the
 * forum list one item at a time, calling frame after each scroll so the row is laid out before it
 * is read.
 */
package com.telvonor.mimusops.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;

import org.json.simple.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Store;

/** For the sphere tests: a logged-in start on the map, spheres posted near the device, a sphere opened from its marker. */
class SphereScreens {

	/** Creates the account, starts with its stored login and lands on the map, its tutorial hidden. */
	static Launcher start(String pseudo, String email, String password) {
		// The account is created before the launch because the app logs in at start with these
		// same stored credentials.
		Api.account(pseudo, email, password);
		Launcher launcher = new Launcher().storedLogin(email, password).launch();
		launcher.waitFor("map screen", 60000, () -> launcher.top(ScanMapActivityImsMobile.class) != null
				&& launcher.visible(R.id.tabbar_map) != null);
		// find walks the decor view depth-first for the first ShowcaseView, and waitFor hands that
		// view on to hide().
		launcher.waitFor("tutorial", 20000, () -> find(launcher.top().getWindow().getDecorView(), ShowcaseView.class)).hide();
		return launcher;
	}

	/** Posts a sphere at an offset from the device's position; open_state 1 locks its comments. */
	static long post(Api api, int type, String text, double dLon, int openState, String mediaKey) {
		// With a null key the request carries no "media" object at all.
		String media = mediaKey == null ? "" : ",\"media\":{\"key\":\"" + mediaKey + "\",\"mime\":\"image/jpeg\"}";
		// Only types 3 and 4 get a sphere_data_type and a marque; Backend.sphere reads both from
		// the "sphere" object.
		String commercial = type == 3 || type == 4 ? ",\"sphere_data_type\":\"5\",\"marque\":\"Brand\"" : "";
		// Only the longitude is shifted, by dLon degrees, so dLon 0 puts the sphere on the device.
		// At the equator, 0.001 is about 111 m, shrinking with the cosine of the latitude.
		JSONObject reply = api.send(MessageType.TYPE_SPHERE, "{\"sphere\":{\"owner\":\"" + api.key + "\",\"type\":\"" + type
				+ "\",\"scope\":\"1\",\"life\":\"0\",\"open_state\":\"" + openState + "\"" + commercial
				+ "},\"sphere_data\":{\"short_content\":\"" + text + "\",\"full_content\":\"" + text + "\"" + media
				+ "},\"position\":{\"owner\":\"" + api.key + "\",\"owner_type\":\"0\",\"timestamp\":\"0\",\"altitude\":\"0\","
				+ "\"latitude\":\"" + Launcher.LATITUDE + "\",\"longitude\":\"" + (Launcher.LONGITUDE + dLon)
				+ "\",\"horizontal_accurancy\":\"5\",\"vertical_accurancy\":\"5\"}}");
		// Backend.sphere puts the id as a string, so it goes through String.valueOf before
		// parsing.
		return Long.parseLong(String.valueOf(reply.get("id")));
	}

	/** A JPEG picture uploaded by that client. */
	static String picture(Api api) throws Exception {
		File file = File.createTempFile("picture", ".jpg");
		Launcher.writePicture(file, Color.rgb(30, 160, 60));
		return api.upload(Files.readAllBytes(file.toPath()));
	}

	/** Taps the sphere's marker on the map, then the view of its short card, as a user does. */
	static void open(Launcher launcher, long sphere, int cardView) {
		Store.Sphere s = Launcher.backend().store().sphere(sphere);
		// The map fragment can sit in a child fragment manager. find recurses into those and
		// returns only a fragment whose view already exists.
		SupportMapFragment mapFragment = launcher.waitFor("map", 20000,
				() -> find(((FragmentActivity) launcher.top()).getSupportFragmentManager()));
		GoogleMap[] map = new GoogleMap[1];
		// The map arrives through getMapAsync's callback, so the one-element array lets the lambda
		// store it for the marker search.
		mapFragment.getMapAsync(m -> map[0] = m);
		// A marker matches when both coordinates are within 1e-6 degrees of the stored sphere,
		// about 0.1 m.
		Marker marker = launcher.waitFor("marker of sphere " + sphere, 30000, () -> {
			for (Marker m : map[0].getMarkers())
				if (Math.abs(m.getPosition().latitude - s.latitude) < 1e-6 && Math.abs(m.getPosition().longitude - s.longitude) < 1e-6)
					return m;
			return null;
		});
		// Converts the marker's position to pixels inside the map view, where both touch events
		// are sent.
		Point p = map[0].getProjection().toScreenLocation(marker.getPosition());
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point, 50 ms apart in event time, read as a tap rather than
		// a drag.
		mapFragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mapFragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		launcher.waitFor("short card", 20000, () -> launcher.visible(cardView));
		launcher.click(cardView);
	}

	/** The device's back key. */
	static void back(Launcher launcher) {
		// Both key actions are sent because an Activity handles KEYCODE_BACK on key up, after the
		// matching key down.
		launcher.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		launcher.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		launcher.step();
	}

	/** The fragment shown in the main frame. */
	static Fragment shown(Launcher launcher) {
		return ((FragmentActivity) launcher.top()).getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** Lets Android draw a frame (layout, scrolling). */
	static void frame(Launcher launcher) {
		// Advances the paused main looper by 20 ms, running the layout and scroll work due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		launcher.step();
	}

	/** The forum's comment rows as shown: "[day] " when its day header shows, then "pseudo: text". */
	static List<String> rows(Launcher launcher) {
		RecyclerView list = (RecyclerView) launcher.visible(R.id.scan_comment_list_frame);
		List<String> rows = new ArrayList<>();
		// Position 0 is never read; rows start at adapter position 1.
		for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
			// Scrolling and then drawing a frame binds the row, so
			// findViewHolderForAdapterPosition finds rows that were off screen.
			list.scrollToPosition(i);
			frame(launcher);
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			// For example, "[day] Ann: hello" when the row's day header is visible, else "Ann:
			// hello".
			rows.add((row.findViewById(R.id.header_cell_forum).getVisibility() == View.VISIBLE ? "[" + text(row, R.id.forum_date_header) + "] " : "")
					+ text(row, R.id.response_user_pseudo) + ": " + text(row, R.id.response_user_text));
		}
		return rows;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Fragments are searched depth-first. A map fragment whose view is still null is skipped,
	 * giving null so waitFor keeps trying.
	 */
	private static SupportMapFragment find(FragmentManager fm) {
		for (Fragment f : fm.getFragments()) {
			SupportMapFragment found = f instanceof SupportMapFragment ? (SupportMapFragment) f : find(f.getChildFragmentManager());
			if (found != null && found.getView() != null)
				return found;
		}
		return null;
	}

	/**
	 * Returns v itself when it matches, else the first match in a pre-order walk of its children,
	 * or null.
	 */
	static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}
}
