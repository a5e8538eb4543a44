/*
 * Sets up three accounts through the Api: Sam asks to follow Ann and Ben, and only Ann accepts, so
 * Sam has one followed user and one pending request. The app then starts as Sam and waits until
 * the GCM topic for Ann is subscribed. It opens Ann's profile from the subscriptions tab, then
 * removes Ben's row and Ann's row, checking the backend store after each. Finally it checks that
 * the tab shows the noSubscribe text. row finds a row by searching the window's views for a shown
 * pseudo_user text.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmPubSub;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.fragment.NewProfileFragment;
import com.telvonor.mimusops.mobile.gcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** J25: the subscriptions tab lists a pending request and a followed user; cancel and unfollow. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

	@Test
	public void cancelARequestAndUnfollow() {
		Api sam = Api.account("Sam", "sam@example.org", "secret5");
		Api ann = Api.account("Ann", "ann@example.org", "secret6");
		Api ben = Api.account("Ben", "ben@example.org", "secret7");
		sam.send(MessageType.TYPE_ASK_SUB, "{\"user\":" + ann.key + "}");
		sam.send(MessageType.TYPE_ASK_SUB, "{\"user\":" + ben.key + "}");
		ann.send(MessageType.TYPE_ACCEPT_FOLLOWERS, "{\"user\":" + sam.key + "}");
		Launcher launcher = new Launcher().storedLogin("sam@example.org", "secret5").launch();
		launcher.waitFor("map screen", 40000, () -> launcher.top(ScanMapActivityImsMobile.class) != null
				&& launcher.visible(R.id.tabbar_mypost) != null);
		String annTopic = "/topics/" + RegistrationIntentService.getTopicUser(ann.key);
		GcmPubSub pubSub = GcmPubSub.getInstance(launcher.app);
		// This is the same topic the unfollow step later requires to be gone.
		launcher.waitFor("Ann's topic", 20000, () -> pubSub.getTopics().contains(annTopic));

		launcher.click(R.id.tabbar_mypost);
		// Tapping the row itself, not its menu button, opens that user's profile.
		launcher.waitFor("Ann's row", 20000, () -> row(launcher, "Ann")).performClick();
		ScanMapActivityImsMobile map = launcher.top(ScanMapActivityImsMobile.class);
		Object profile = launcher.waitFor("Ann's profile", 10000,
				() -> map.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof NewProfileFragment
						? map.getSupportFragmentManager().findFragmentById(R.id.frame_container) : null);
		// Checks that the profile opened is Ann's, by her key.
		assertEquals(ann.key, ((NewProfileFragment) profile).get_userProfileKey());
		launcher.waitFor("Ann's name", 20000, () -> launcher.texts().contains("Ann"));

		// The profile replaced the list in the frame, so the tab is tapped again to bring the rows
		// back.
		launcher.click(R.id.tabbar_mypost);
		remove(launcher, "Ben");
		// Ben never accepted, so this removal cancels a pending request. follow() giving null
		// means Backend.deleteFollow dropped the record.
		launcher.waitFor("request cancelled", 10000, () -> Launcher.backend().store().follow(sam.key, ben.key) == null);
		remove(launcher, "Ann");
		// Unfollowing Ann must both drop the follow record and unsubscribe her topic.
		launcher.waitFor("unfollowed", 10000, () -> Launcher.backend().store().follow(sam.key, ann.key) == null
				&& !pubSub.getTopics().contains(annTopic));

		// Leaving for the map and coming back shows the tab again, now with no rows.
		launcher.click(R.id.tabbar_map);
		launcher.click(R.id.tabbar_mypost);
		String none = launcher.app.getString(R.string.noSubscribe);
		launcher.waitFor("noSubscribe", 20000, () -> launcher.texts().contains(none));
	}

	/** Opens a row's menu and taps its one item, then waits for the row to go. */
	private static void remove(Launcher launcher, String pseudo) {
		// secondary_action opens a PopupMenu, which ShadowPopupMenu keeps as the latest one for
		// the next line.
		launcher.waitFor(pseudo + "'s row", 20000, () -> row(launcher, pseudo)).findViewById(R.id.secondary_action)
				.performClick();
		// Runs the delete item as if it had been tapped in the menu.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_item_delete, 0);
		launcher.waitFor(pseudo + "'s row gone", 10000, () -> row(launcher, pseudo) == null);
	}

	/** The row on screen that shows that pseudo, or null. */
	static View row(Launcher launcher, String pseudo) {
		return row(launcher.top().getWindow().getDecorView(), pseudo);
	}

	private static View row(View v, String pseudo) {
		// Matches only a pseudo_user view that is shown and whose text equals the pseudo exactly;
		// its parent is returned as the row.
		if (v.getId() == R.id.pseudo_user && v.isShown() && pseudo.contentEquals(((TextView) v).getText())) {
			return (View) v.getParent();
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = row(((android.view.ViewGroup) v).getChildAt(i), pseudo);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
