package com.telvonor.mimusops.mobile;

import static com.telvonor.mimusops.mobile.Launcher.LATITUDE;
import static com.telvonor.mimusops.mobile.Launcher.LONGITUDE;

import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.fragment.ScanMapFragment;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;

import java.util.ArrayList;
import java.util.List;

/**
 * The map tests' user: spheres of several colours and owners around the device's position (four
 * alone, twelve close together near the user), then a logged-in start up to the map with its markers.
 */
public class MapUser {

	public static final LatLng GREEN = new LatLng(LATITUDE, LONGITUDE + 0.06), BLUE = new LatLng(LATITUDE, LONGITUDE - 0.06),
			RED = new LatLng(LATITUDE + 0.05, LONGITUDE), YELLOW = new LatLng(LATITUDE - 0.05, LONGITUDE),
			NEAR = new LatLng(LATITUDE + 0.002, LONGITUDE + 0.002);
	/** Colours of the twelve spheres close together: 0 green, 1 blue, 2 pink, 3 yellow. */
	public static final int[] CLUSTER = {0, 2, 0, 1, 2, 0, 3, 0, 2, 0, 1, 0};

	public final List<Long> cluster = new ArrayList<>();
	public long green, blue, red, yellow;
	public Api vera, tom, shop;
	public Launcher launcher;

	public MapUser seed() {
		vera = Api.account("Vera", "vera@example.org", "secret3");
		tom = Api.account("Tom", "tom@example.org", "secret4");
		shop = Api.account("AcmeShop", "shop@example.org", "secret5");
		green = vera.post(0, "Fresh bread at the corner", GREEN.latitude, GREEN.longitude, 0, null);
		blue = tom.post(1, "Bike for sale", BLUE.latitude, BLUE.longitude, 0, null);
		red = shop.post(4, "Shoes -30%", RED.latitude, RED.longitude, 11, "Acme Shoes");
		yellow = shop.post(3, "Menu of the day", YELLOW.latitude, YELLOW.longitude, 34, "Acme Food");
		for (int i = 0; i < CLUSTER.length; i++) {
			Api owner = CLUSTER[i] == 3 ? shop : i % 2 == 0 ? vera : tom;
			cluster.add(owner.post(CLUSTER[i], "Near " + i, NEAR.latitude + i * 0.0001, NEAR.longitude, 34, "Acme Bar"));
		}
		return this;
	}

	/** Logs Bob in at the start (stored e-mail and password hash) and waits for the map's markers. */
	public MapUser start(int markers) {
		Api.account("Bob", "bob@example.org", "secret2");
		launcher = new Launcher();
		launcher.app.getSharedPreferences("ImsSessionPref", 0).edit().putString("user_email", "bob@example.org")
				.putString("user_password", ImsToolKit.getHash("secret2")).commit();
		launcher.launch();
		launcher.waitFor("map markers", 60000, () -> map().getMarkers().size() == markers);
		return this;
	}

	public ScanMapActivityImsMobile activity() {
		return launcher.top(ScanMapActivityImsMobile.class);
	}

	public SupportMapFragment mapFragment() {
		for (Fragment f : ((FragmentActivity) activity()).getSupportFragmentManager().getFragments()) {
			if (f instanceof ScanMapFragment && f.isAdded()) {
				for (Fragment c : f.getChildFragmentManager().getFragments()) {
					if (c instanceof SupportMapFragment) {
						return (SupportMapFragment) c;
					}
				}
			}
		}
		return null;
	}

	public GoogleMap map() {
		GoogleMap[] map = new GoogleMap[1];
		mapFragment().getMapAsync(m -> map[0] = m);
		launcher.step();
		return map[0];
	}

	/** The marker nearest to a position on the screen, or null. */
	public Marker markerAt(LatLng position) {
		GoogleMap map = map();
		Point p = map.getProjection().toScreenLocation(position);
		for (Marker m : map.getMarkers()) {
			Point q = map.getProjection().toScreenLocation(m.getPosition());
			if (Math.hypot(p.x - q.x, p.y - q.y) < 10) {
				return m;
			}
		}
		return null;
	}

	/** Whether a marker shows that picto. */
	public boolean isPicto(Marker marker, int picto) {
		return marker.getIcon().getBitmap().sameAs(((BitmapDrawable) activity().getResources().getDrawable(picto)).getBitmap());
	}

	/** A finger tap on the map view at a position. */
	public void tap(LatLng position) {
		View view = mapFragment().getView();
		Point p = map().getProjection().toScreenLocation(position);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		launcher.step();
	}

	/** The data of the last request of that action the backend got. */
	public String last(String action) {
		return Launcher.backend().store().requests().stream().filter(r -> r[0].equals(action)).reduce((a, b) -> b).get()[1];
	}

	public long requests(String action) {
		return Launcher.backend().store().requests().stream().filter(r -> r[0].equals(action)).count();
	}
}
