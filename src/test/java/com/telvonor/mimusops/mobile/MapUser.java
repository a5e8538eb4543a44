/*
 * Seeds the map tests' backend with three accounts. It places four spheres 0.05 to 0.06 degrees
 * from the launcher's start position and twelve in a line going north from NEAR. start() then logs
 * in through a stored login and waits until the map holds a given number of markers. The other
 * helpers all go through the map fragment inside the activity's frame container: they project
 * positions to screen points to find, compare or tap markers, and they read back the backend's
 * stored requests.
 */
package com.telvonor.mimusops.mobile;

import static com.telvonor.mimusops.mobile.Launcher.LATITUDE;
import static com.telvonor.mimusops.mobile.Launcher.LONGITUDE;

import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;

import java.util.ArrayList;
import java.util.List;

/** The map tests' user, Bob, with four spheres alone around him and twelve close together (one yellow). */
public class MapUser {

	/**
	 * Offsets from the launcher's LATITUDE and LONGITUDE are 0.06 east and west and 0.05 north and
	 * south; NEAR is 0.002 north-east, where the clustered spheres start.
	 */
	public static final LatLng GREEN = new LatLng(LATITUDE, LONGITUDE + 0.06), BLUE = new LatLng(LATITUDE, LONGITUDE - 0.06),
			RED = new LatLng(LATITUDE + 0.05, LONGITUDE), YELLOW = new LatLng(LATITUDE - 0.05, LONGITUDE),
			NEAR = new LatLng(LATITUDE + 0.002, LONGITUDE + 0.002);
	/**
	 * Keys of the twelve spheres posted from NEAR, in posting order.
	 */
	public final List<Long> cluster = new ArrayList<>();
	public long green, red, bob;
	public Api vera, tom, shop;
	public Launcher launcher;

	public MapUser seed() {
		vera = Api.account("Vera", "vera@example.org", "secret3");
		tom = Api.account("Tom", "tom@example.org", "secret4");
		shop = Api.account("AcmeShop", "shop@example.org", "secret5");
		green = vera.post(0, "Fresh bread at the corner", GREEN.latitude, GREEN.longitude, 0, null);
		tom.post(1, "Bike for sale", BLUE.latitude, BLUE.longitude, 0, null);
		red = shop.post(4, "Shoes -30%", RED.latitude, RED.longitude, 11, "Acme Shoes");
		shop.post(3, "Menu of the day", YELLOW.latitude, YELLOW.longitude, 34, "Acme Food");
		// One value per clustered sphere. The entry equal to 3 (index 6) is posted by the shop
		// account; the others alternate by index parity between the two personal accounts. Each
		// sphere sits 0.0001 degrees north of the previous, so index 11 is 0.0011 north of NEAR.
		int[] colours = {0, 2, 0, 1, 2, 0, 3, 0, 2, 0, 1, 0};
		for (int i = 0; i < colours.length; i++) {
			cluster.add((colours[i] == 3 ? shop : i % 2 == 0 ? vera : tom).post(colours[i], "Near " + i,
					NEAR.latitude + i * 0.0001, NEAR.longitude, 34, "Acme Bar"));
		}
		return this;
	}

	/** Bob logged in at the start (stored e-mail and password hash), up to the map's markers. */
	public MapUser start(int markers) {
		bob = Api.account("Bob", "bob@example.org", "secret2").key;
		launcher = new Launcher().storedLogin("bob@example.org", "secret2");
		launcher.launch().waitFor("map markers", 60000, () -> map().getMarkers().size() == markers);
		return this;
	}

	public ScanMapActivityImsMobile activity() {
		return launcher.top(ScanMapActivityImsMobile.class);
	}

	public Fragment shown() {
		return activity().getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	public GoogleMap map() {
		// getMapAsync hands the map to a callback; the one-element array catches it, and step()
		// lets the callback run, so the result is null if it has not.
		GoogleMap[] map = new GoogleMap[1];
		((com.google.android.gms.maps.SupportMapFragment) shown().getChildFragmentManager()
				.findFragmentById(R.id.scan_google_map_container)).getMapAsync(m -> map[0] = m);
		launcher.step();
		return map[0];
	}

	/** The marker drawn at a position, or null. */
	public Marker markerAt(LatLng position) {
		// The first marker in getMarkers() whose projected point lies within 10 pixels of the
		// position's point is returned, so among markers close on screen the earliest wins.
		Point p = map().getProjection().toScreenLocation(position);
		for (Marker m : map().getMarkers()) {
			Point q = map().getProjection().toScreenLocation(m.getPosition());
			if (Math.hypot(p.x - q.x, p.y - q.y) < 10) {
				return m;
			}
		}
		return null;
	}

	public boolean isPicto(Marker marker, int picto) {
		// Bitmap.sameAs is true only when the icon has the same size, configuration and pixels as
		// the drawable's bitmap.
		return marker.getIcon().getBitmap().sameAs(((BitmapDrawable) activity().getResources().getDrawable(picto)).getBitmap());
	}

	/** A finger tap on the map view at a position. */
	public void tap(LatLng position) {
		View view = shown().getChildFragmentManager().findFragmentById(R.id.scan_google_map_container).getView();
		Point p = map().getProjection().toScreenLocation(position);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the projected point, followed by a step, let the map
		// handle the tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		launcher.step();
	}

	/** The data of the last request of that action the backend got. */
	public String last(String action) {
		// reduce((a, b) -> b) keeps the last matching request, and [1] is its data; get() throws
		// when the backend stored none for that action.
		return Launcher.backend().store().requests().stream().filter(r -> r[0].equals(action)).reduce((a, b) -> b).get()[1];
	}
}
