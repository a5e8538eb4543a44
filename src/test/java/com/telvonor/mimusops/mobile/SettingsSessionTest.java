/*
 * Runs one logged-in map screen session through four checks in order: the analytics screen hit,
 * the settings menu's outgoing intents, recovery after the backend drops sessions, and logout. The
 * logout step is tested once with No and once with Yes. The followed user's push topic is
 * subscribed at start, so its absence after logout shows the unsubscription. The backend's
 * recorded requests, read through requests(), are matched by their first field throughout.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Menu;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.gcm.GcmPubSub;
import com.telvonor.mimusops.mobile.activity.LoginActivityImsMobile;
import com.telvonor.mimusops.mobile.activity.LogoutActivityImsMobile;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.gcm.RegistrationIntentService;
import com.telvonor.mimusops.mobile.utils.ImsSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** J34 analytics, J33 settings menu, J31 session recovery, J32 logout, on one map screen run. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSessionTest {

	/**
	 * A field so menu() can open the settings popup on the same launcher.
	 */
	private Launcher launcher;

	@Test
	public void analyticsMenuSessionRecoveryAndLogout() {
		Api bob = Api.account("Bob", "bob@example.org", "secret2");
		Api alice = Api.account("Alice", "alice@example.org", "secret1");
		alice.send(MessageType.TYPE_ASK_SUB, "{\"user\":" + bob.key + "}");
		// The accepted follow gives Alice a followed-user topic, which is awaited below and must
		// be gone after logout.
		bob.send(MessageType.TYPE_ACCEPT_FOLLOWERS, "{\"user\":" + alice.key + "}");
		launcher = new Launcher();
		// A messaging app on the device takes shared text.
		ResolveInfo chat = new ResolveInfo();
		chat.activityInfo = new ActivityInfo();
		chat.activityInfo.packageName = "com.example.chat";
		chat.activityInfo.name = "com.example.chat.Share";
		chat.activityInfo.exported = true;
		chat.activityInfo.applicationInfo = new ApplicationInfo();
		// Registering this one resolver gives the share chooser a single entry, which is picked by
		// index 0 below.
		shadowOf(launcher.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
		// Stored before launch, so the app starts logged in and skips the login form.
		launcher.storedLogin("alice@example.org", "secret1");
		launcher.launch();
		launcher.waitFor("map screen", 60000, () -> launcher.top(ScanMapActivityImsMobile.class) != null
				&& launcher.visible(R.id.tabbar_map) != null);
		String followed = "/topics/" + RegistrationIntentService.getTopicUser(bob.key);
		launcher.waitFor("followed topic", 30000, () -> GcmPubSub.getInstance(launcher.app).getTopics().contains(followed));

		// J34: the app tracker's screen hit.
		assertEquals("screenview", GoogleAnalytics.getInstance(launcher.app).getTrackers().get(0).getHits().get(0).get("&t"));

		// J33: the settings menu's pages.
		int[] items = {R.id.action_item_about, R.id.action_item_mention_legal, R.id.action_item_contact, R.id.action_item_evaluate};
		// Indexed in parallel with items; each item must send an ACTION_VIEW intent with the page
		// at the same index.
		String[] pages = {launcher.app.getString(R.string.ims_about_page), launcher.app.getString(R.string.ims_cgu_page),
				launcher.app.getString(R.string.ims_contact_page), "https://play.google.com/store/apps/details?id=com.telvonor.mimusops.mobile"};
		for (int i = 0; i < items.length; i++) {
			menu().performIdentifierAction(items[i], 0);
			// step() lets the click's intent be dispatched before the last one in
			// launcher.external is read.
			launcher.step();
			Intent page = launcher.external.get(launcher.external.size() - 1);
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(pages[i], page.getDataString());
		}
		// Kept in a variable because the share submenu is read from this same menu after the
		// action.
		Menu menu = menu();
		menu.performIdentifierAction(R.id.action_item_share, 0);
		Menu chooser = menu.findItem(R.id.action_item_share).getSubMenu();
		chooser.performIdentifierAction(chooser.getItem(0).getItemId(), 0);
		launcher.step();
		Intent share = launcher.external.get(launcher.external.size() - 1);
		assertEquals("com.example.chat", share.getComponent().getPackageName());
		assertEquals(launcher.app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

		// J31: the backend loses the session; a refresh gets 401, the app says so, logs in again and scans.
		int before = requests().size();
		Launcher.backend().dropSessions();
		launcher.click(R.id.scan_map_sphere_refresh);
		String lost = launcher.app.getString(R.string.disconnection_error);
		launcher.waitFor("disconnection toast", 30000, () -> launcher.texts().contains(lost));
		// The codes are joined as "code " and must fully match, so the first later request has
		// code 7, with an 8 and then another 7 after it. Example: codes 7, 8, 7 give "7 8 7 ".
		launcher.waitFor("login and scan again", 30000, () -> requests().subList(before, requests().size()).stream()
				.map(r -> r[0] + " ").reduce("", String::concat).matches("7 .*8 .*7 .*"));
		assertTrue(launcher.top() instanceof ScanMapActivityImsMobile);

		// J32: logout asks; no stays, yes logs out.
		String confirm = launcher.app.getString(R.string.logout_confirm);
		menu().performIdentifierAction(R.id.action_item_logout, 0);
		launcher.waitFor("logout question", 10000, () -> launcher.texts().contains(confirm));
		// button2 is the dialog's negative button, so the app must stay on the map and send no
		// "99".
		launcher.click(android.R.id.button2);
		launcher.run(1000);
		assertTrue(launcher.top() instanceof ScanMapActivityImsMobile);
		assertFalse(requests().stream().anyMatch(r -> r[0].equals("99")));

		menu().performIdentifierAction(R.id.action_item_logout, 0);
		launcher.waitFor("logout question", 10000, () -> launcher.texts().contains(confirm));
		List<Class<?>> shown = new ArrayList<>();
		launcher.app.registerActivityLifecycleCallbacks(new ActivityCreated(a -> shown.add(a.getClass())));
		// The user leaves the logout screen before the backend answers, and comes back to it.
		synchronized (Launcher.backend().store()) {
			// The Yes click and the home press both happen while this thread holds the store's
			// lock, so the backend's answer comes after the app is in the background.
			launcher.click(android.R.id.button1);
			launcher.home();
		}
		// Restarts and resumes the last activity on the stack, as a user returning to the app.
		launcher.stack.get(launcher.stack.size() - 1).restart().resume();
		launcher.waitFor("login page", 30000, () -> launcher.top(LoginActivityImsMobile.class) != null
				&& launcher.visible(R.id.user_email) != null);
		assertEquals(LogoutActivityImsMobile.class, shown.get(0));
		assertTrue(requests().stream().anyMatch(r -> r[0].equals("99")));
		// The logout must also drop the followed user's topic and clear the IsLoggedIn flag.
		assertFalse(GcmPubSub.getInstance(launcher.app).getTopics().contains(followed));
		assertFalse(ImsSession.get_instance(launcher.app).getBooleanParameter("IsLoggedIn"));
	}

	/** The settings menu, opened by its button. */
	private Menu menu() {
		// Every call opens a fresh popup, so each menu action uses its own menu() call.
		launcher.click(R.id.icon_settings_panel);
		return ShadowPopupMenu.getLatestPopupMenu().getMenu();
	}

	/**
	 * Each entry's first field is the request's action code as a string.
	 */
	private static List<String[]> requests() {
		return Launcher.backend().store().requests();
	}

	/** Hears the screens Android creates. */
	private static class ActivityCreated implements Application.ActivityLifecycleCallbacks {
		private final Consumer<Activity> onCreated;

		ActivityCreated(Consumer<Activity> onCreated) {
			this.onCreated = onCreated;
		}

		/**
		 * Only creation is forwarded; the other callbacks do nothing.
		 */
		@Override public void onActivityCreated(Activity a, Bundle b) { onCreated.accept(a); }
		@Override public void onActivityStarted(Activity a) {}
		@Override public void onActivityResumed(Activity a) {}
		@Override public void onActivityPaused(Activity a) {}
		@Override public void onActivityStopped(Activity a) {}
		@Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		@Override public void onActivityDestroyed(Activity a) {}
	}
}
