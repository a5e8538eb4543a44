package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.fragment.SphereFullCommercialFragment;
import com.telvonor.mimusops.mobile.fragment.SphereFullFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: a sphere's marker opens its short card: like, open its forum or commercial view; a tap elsewhere closes it. */
@RunWith(RobolectricTestRunner.class)
public class ShortCardTest {

	@Test
	public void markerOpensTheShortCard() {
		MapUser u = new MapUser().seed();
		u.tom.send(MessageType.TYPE_GET_FULL_SPHERE, "{\"sphere\":\"" + u.green + "\"}");
		u.start(5);

		u.tap(MapUser.GREEN);
		u.launcher.waitFor("green card", 20000, () -> "Vera".equals(text(u, R.id.label_username_post)));
		assertTrue(u.last("19").contains("\"sphere\":\"" + u.green + "\""));
		assertEquals("Fresh bread at the corner", text(u, R.id.scan_short_sphere_text_input));
		assertEquals("1", text(u, R.id.short_nb_view));
		assertEquals("23h", text(u, R.id.short_nb_left_hour));
		assertNotNull(((ImageView) u.launcher.visible(R.id.avatar_user)).getDrawable());
		// the card as the system re-creates it, from its class and arguments alone
		Fragment card = u.activity().getSupportFragmentManager().findFragmentById(R.id.scan_short_sphere_container);
		Fragment again = Fragment.instantiate(u.activity(), card.getClass().getName(), card.getArguments());
		u.activity().getSupportFragmentManager().beginTransaction().add(R.id.scan_short_sphere_container, again).commitNow();
		assertEquals("Fresh bread at the corner",
				((TextView) again.getView().findViewById(R.id.scan_short_sphere_text_input)).getText().toString());
		u.activity().getSupportFragmentManager().beginTransaction().remove(again).commitNow();
		// the tap leaves the screen free while the hourglass turns: the like's time shows after it
		u.launcher.visible(R.id.imageView1).performClick();
		assertEquals("23h", text(u, R.id.short_nb_left_hour));
		u.launcher.waitFor("like", 20000, () -> Launcher.backend().store().sphere(u.green).likes.contains(u.bob));
		u.launcher.click(R.id.user_layout_no_img);
		u.launcher.waitFor("forum", 20000, () -> u.shown() instanceof SphereFullFragment && u.last("12").contains("\"" + u.green + "\""));

		u.launcher.click(R.id.tabbar_map);
		u.launcher.waitFor("map again", 30000, () -> u.map().getMarkers().size() == 5);
		// Home right after a tap: the card comes while the map screen is in the background, with
		// no card shown and then over one.
		tapThenHome(u, MapUser.GREEN);
		tapThenHome(u, MapUser.BLUE);
		assertEquals("Bike for sale", text(u, R.id.scan_short_sphere_text_input));
		u.tap(MapUser.RED);
		u.launcher.waitFor("commercial card", 20000, () -> u.launcher.visible(R.id.scan_short_sphere_commercial));
		assertNull(u.launcher.visible(R.id.scan_short_ims));
		u.tap(new LatLng(Launcher.LATITUDE - 0.03, Launcher.LONGITUDE - 0.04));
		u.launcher.waitFor("card closed", 20000, () -> u.launcher.visible(R.id.scan_short_sphere_commercial) == null);
		u.tap(MapUser.RED);
		u.launcher.click(R.id.scan_short_sphere_commercial);
		u.launcher.waitFor("commercial view", 20000, () -> u.shown() instanceof SphereFullCommercialFragment);
	}

	private static void tapThenHome(MapUser u, LatLng marker) {
		Fragment before = u.activity().getSupportFragmentManager().findFragmentById(R.id.scan_short_sphere_container);
		synchronized (Launcher.backend().store()) { // the backend answers once the screen is in the background
			u.tap(marker);
			u.launcher.home();
		}
		u.launcher.waitFor("card in the background", 20000, () -> {
			Fragment card = u.activity().getSupportFragmentManager().findFragmentById(R.id.scan_short_sphere_container);
			return card != null && card != before;
		});
		u.launcher.stack.get(u.launcher.stack.size() - 1).restart().resume();
		u.launcher.waitFor("card", 20000, () -> u.launcher.visible(R.id.scan_short_sphere_text_input));
	}

	private static String text(MapUser u, int id) {
		return String.valueOf(((TextView) u.launcher.visible(id)).getText());
	}
}
