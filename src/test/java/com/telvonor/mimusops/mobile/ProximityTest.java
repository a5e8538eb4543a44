/*
 * Seeds three shop spheres around the start position and has Alice drop category 2 from her
 * notifications before logging in. With the map screen sent home, location fixes are fed until a
 * notification appears. Only the first sphere should qualify: the second is in the dropped
 * category and the third is about 1 km away. The notification must carry the red text, and tapping
 * it must open the offer's commercial view.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.telvonor.mimusops.mobile.enumerates.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J30: with the map screen in the background, position fixes bring notifications of red/yellow spheres nearby. */
@RunWith(RobolectricTestRunner.class)
public class ProximityTest {

	@Test
	public void nearbyOfferNotifiesInBackground() {
		Api shop = Api.account("Shop", "shop@example.org", "secret5");
		// red, category 1, 100 m away; yellow, category 2 (filtered out by Alice), 50 m away; red 1 km away
		long offer = shop.post(4, "Two for one today", Launcher.LATITUDE + 0.0009, Launcher.LONGITUDE, 1, "Acme");
		shop.post(3, "Groceries news", Launcher.LATITUDE, Launcher.LONGITUDE + 0.0006, 2, "Corner");
		shop.post(4, "Far away deal", Launcher.LATITUDE + 0.009, Launcher.LONGITUDE, 1, "Acme");
		Api alice = Api.account("Alice", "alice@example.org", "secret1");
		// The [2] here matches the category argument of the yellow post, which is what filters
		// that post out.
		alice.send(MessageType.TYPE_UPDATE_PROFILE, "{\"user\":{},\"unsuscribe_notif\":[2]}");

		Launcher launcher = Profiles.start("alice@example.org", "secret1");

		// The fixes must arrive while the map screen is in the background.
		launcher.home();
		String red = launcher.app.getString(R.string.notification_red_sphere);
		// At most 60 fixes, each followed by 1000 ms of run time; the loop stops at the first
		// notification.
		for (int i = 0; i < 60 && launcher.notifications().isEmpty(); i++) {
			launcher.setLocation(true);
			launcher.run(1000);
		}
		// Extra time lets any further notification appear, so the size check of 1 can catch a
		// second one.
		launcher.run(3000);
		List<Notification> shown = launcher.notifications();
		assertEquals(1, shown.size());
		assertEquals(red, shown.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertTrue(Launcher.backend().store().requests().stream()
				.anyMatch(r -> r[0].equals("" + MessageType.TYPE_GET_NOTIFICATION.get_code())));

		launcher.tap(shown.get(0).contentIntent);
		// Needs both the commercial view and a request with first field "12" whose body names the
		// offer's id.
		launcher.waitFor("commercial view", 40000, () -> launcher.visible(R.id.full_sphere_commercial_content) != null
				&& Launcher.backend().store().requests().stream().anyMatch(r -> r[0].equals("12") && r[1].contains("\"sphere\":\"" + offer + "\"")));
	}
}
