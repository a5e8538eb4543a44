package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J8: each colour button leaves only its spheres (hidden ones neither markers nor in clusters); again, or all, shows all. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFilterTest {

	@Test
	public void colourButtonsFilterTheMap() {
		MapUser u = new MapUser().seed().start(5);
		shows(u, R.id.scan_map_sphere_filter_red, MapUser.RED);
		shows(u, R.id.scan_map_sphere_filter_red, MapUser.GREEN, MapUser.BLUE, MapUser.RED, MapUser.YELLOW, MapUser.NEAR);
		// The one yellow sphere among the twelve close together is alone on the map now.
		shows(u, R.id.scan_map_sphere_filter_yellow, MapUser.YELLOW, near(6));
		assertTrue(u.isPicto(u.markerAt(MapUser.NEAR), R.drawable.picto_restaurant));
		// The three pink ones stay one cluster.
		shows(u, R.id.scan_map_sphere_filter_pink, MapUser.NEAR);
		assertFalse(u.isPicto(u.markerAt(MapUser.NEAR), R.drawable.picto_rencontre_convivialitee));
		shows(u, R.id.scan_map_sphere_filter_all, MapUser.GREEN, MapUser.BLUE, MapUser.RED, MapUser.YELLOW, MapUser.NEAR);
	}

	private static LatLng near(int i) {
		return new LatLng(MapUser.NEAR.latitude + i * 0.0001, MapUser.NEAR.longitude);
	}

	private static void shows(MapUser u, int button, LatLng... markers) {
		u.launcher.click(button);
		u.launcher.waitFor("markers after " + button, 20000, () -> {
			if (u.map().getMarkers().size() != markers.length) {
				return false;
			}
			for (LatLng m : markers) {
				if (u.markerAt(m) == null) {
					return false;
				}
			}
			return true;
		});
	}
}
