/*
 * Logs Fay in from stored credentials and opens the filter screen. It steps through the three-step
 * tutorial overlay, turns the mode switch off, and turns off the first row of a category screen.
 * Each change is checked in the session strings and then in the backend user's disabled codes. A
 * fresh login must return one code per disabled type. Reopening the filters must keep the switches
 * and show no tutorial.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;

import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.SphereDataType;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;

import org.json.simple.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J24: the notification filters, a group's switch and a category screen, saved by the backend. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	@Test
	public void aSwitchAndACategoryScreen() {
		Api.account("Fay", "fay@example.org", "secret9");
		// storedLogin starts straight on the map without the login form.
		Launcher launcher = new Launcher().storedLogin("fay@example.org", "secret9").launch();
		launcher.waitFor("map screen", 40000, () -> launcher.top(ScanMapActivityImsMobile.class) != null
				&& launcher.visible(R.id.tabbar_filter) != null);
		ImsSession session = ImsSession.get_instance(launcher.app);

		launcher.click(R.id.tabbar_filter);
		SwitchCompat mode = (SwitchCompat) launcher.waitFor("filters", 10000, () -> launcher.visible(R.id.filter_mode_check_box));
		assertTrue(mode.isChecked());
		launcher.waitFor("filter tutorial", 10000, () -> tutorial(launcher));
		// While the tutorial is shown the service title is dimmed to 0.1; after its three button
		// presses it is back at 1.
		assertEquals(0.1f, launcher.visible(R.id.filter_service_title).getAlpha(), 0.01f);
		for (int i = 0; i < 3; i++) {
			// Each step's overlay is fetched again, because tutorial() returns the newest shown
			// one.
			launcher.waitFor("filter tutorial", 10000, () -> tutorial(launcher)).findViewById(R.id.showcase_button).performClick();
		}
		launcher.waitFor("tutorial gone", 10000, () -> tutorial(launcher) == null);
		assertEquals(1f, launcher.visible(R.id.filter_service_title).getAlpha(), 0.01f);

		launcher.click(R.id.filter_mode_check_box);
		assertFalse(mode.isChecked());
		assertFalse(ImsToolKit.isOneFilterEnabled(session.getStringParameter("user_notification_filter_mode")));

		// The mode switch is already off, so every code of the mode group must reach the backend.
		launcher.click(R.id.filter_service_title);
		List<Long> off = codes(ImsToolKit.getNotificationsId(R.id.filter_mode_title));
		launcher.waitFor("mode codes held", 10000, () -> user().disabledNotif.containsAll(off));
		// Turning off the first category row hides its tick and changes the session's service
		// string.
		launcher.click(R.id.service_row_1);
		assertEquals(View.INVISIBLE, launcher.visible(R.id.service_row_1).findViewById(R.id.simageView1).getVisibility());
		assertTrue(session.getStringParameter("user_notification_filter_service").startsWith("-1|"));

		// Leaving the filter screen is when the extra hotel code is expected to reach the backend.
		launcher.click(R.id.tabbar_map);
		off.add((long) SphereDataType.TYPE_HOTEL_ET_HEBERGEMENT.get_code());
		launcher.waitFor("hotel code held", 10000, () -> user().disabledNotif.containsAll(off));
		JSONArray answered = (JSONArray) new Api().login("fay@example.org", "secret9").get("filter_notification");
		assertEquals(off.size(), answered.size());

		launcher.click(R.id.tabbar_filter);
		mode = (SwitchCompat) launcher.waitFor("filters again", 10000, () -> launcher.visible(R.id.filter_mode_check_box));
		// Gives a tutorial time to appear if it still would, so its null below means it stays
		// hidden once seen.
		launcher.run(1000);
		assertNull(tutorial(launcher));
		assertFalse(mode.isChecked());
		assertTrue(((SwitchCompat) launcher.visible(R.id.filter_service_check_box)).isChecked());
	}

	/** The newest tutorial overlay on screen, if any. */
	private static ShowcaseView tutorial(Launcher launcher) {
		ViewGroup content = launcher.top().findViewById(android.R.id.content);
		// Children are scanned from the last because later overlays are added on top; hidden ones
		// are skipped.
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			if (content.getChildAt(i) instanceof ShowcaseView && content.getChildAt(i).isShown()) {
				return (ShowcaseView) content.getChildAt(i);
			}
		}
		return null;
	}

	private static backend.Store.User user() {
		return Launcher.backend().store().userByEmail("fay@example.org");
	}

	/**
	 * Widens each code to long so containsAll compares it with the backend's values.
	 */
	private static List<Long> codes(SphereDataType[] types) {
		List<Long> codes = new ArrayList<>();
		for (SphereDataType t : types) {
			codes.add((long) t.get_code());
		}
		return codes;
	}
}
