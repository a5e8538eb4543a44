/*
 * Gus and Hal ask to follow Flo through Api before Flo's app starts. Flo then works each row
 * through its popup menu. Accepting Gus must mark the follow as accepted and list him under the
 * followers heading. Refusing Hal and deleting Gus must each remove the backend record and the
 * row. Ten more requests then check that a row reached by scrolling the RecyclerView can be
 * accepted and deleted the same way.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import backend.Store;

/**
 * J26: the followers tab lists two requests; accept one (then remove it as a follower), refuse the other; then, with ten
 * more requests, accept the last in the list scrolled down.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowerTest {

	@Test
	public void acceptAndRefuse() {
		Api flo = Api.account("Flo", "flo@example.org", "secret3");
		Api gus = Api.account("Gus", "gus@example.org", "secret4");
		Api hal = Api.account("Hal", "hal@example.org", "secret8");
		// Requests sent before launch, so the list holds them when first loaded.
		gus.send(MessageType.TYPE_ASK_SUB, "{\"user\":" + flo.key + "}");
		hal.send(MessageType.TYPE_ASK_SUB, "{\"user\":" + flo.key + "}");
		Launcher launcher = new Launcher().storedLogin("flo@example.org", "secret3").launch();
		launcher.waitFor("map screen", 40000, () -> launcher.top(ScanMapActivityImsMobile.class) != null
				&& launcher.visible(R.id.tabbar_mypost) != null);
		Store store = Launcher.backend().store();

		launcher.click(R.id.tabbar_mypost);
		((TabLayout) launcher.waitFor("tabs", 10000, () -> launcher.visible(R.id.tabs))).getTabAt(1).select();
		launcher.waitFor("Hal's request", 20000, () -> SubscribeTest.row(launcher, "Hal"));
		menu(launcher, "Gus", R.id.action_item_accept);
		launcher.waitFor("Gus accepted", 10000, () -> store.follow(gus.key, flo.key).accepted);
		String followers = launcher.app.getString(R.string.follower_list);
		// The heading's index must come before Gus's in the on-screen texts, which places Gus in
		// the followers part.
		launcher.waitFor("Gus among the followers", 10000, () -> launcher.texts().indexOf(followers) >= 0
				&& launcher.texts().indexOf(followers) < launcher.texts().indexOf("Gus"));

		menu(launcher, "Hal", R.id.action_item_reject);
		// A refusal removes the follow record itself, not just the row.
		launcher.waitFor("Hal refused", 10000, () -> store.follow(hal.key, flo.key) == null
				&& SubscribeTest.row(launcher, "Hal") == null);
		assertTrue(store.follow(gus.key, flo.key).accepted);

		menu(launcher, "Gus", R.id.action_item_delete);
		launcher.waitFor("Gus removed", 10000, () -> store.follow(gus.key, flo.key) == null
				&& SubscribeTest.row(launcher, "Gus") == null);

		java.util.Map<String, Long> keys = new java.util.HashMap<>();
		// Maps each pseudo to its key, since the row that ends up last is known only after
		// scrolling.
		for (int i = 0; i < 10; i++) {
			Api asker = Api.account("Asker" + i, "asker" + i + "@example.org", "secret9");
			asker.send(MessageType.TYPE_ASK_SUB, "{\"user\":" + flo.key + "}");
			keys.put("Asker" + i, asker.key);
		}
		// Leaving and reopening the tab makes the list load again with the ten new requests.
		launcher.click(R.id.tabbar_map);
		launcher.click(R.id.tabbar_mypost);
		((TabLayout) launcher.waitFor("tabs", 10000, () -> launcher.visible(R.id.tabs))).getTabAt(1).select();
		// The row's parent is the RecyclerView itself.
		RecyclerView list = (RecyclerView) launcher.waitFor("Asker0's request", 20000, () -> SubscribeTest.row(launcher, "Asker0")).getParent();
		list.scrollToPosition(10);
		// The step lets the scroll lay out before the last visible child is read.
		launcher.step();
		String last = ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.pseudo_user)).getText().toString();
		menu(launcher, last, R.id.action_item_accept);
		launcher.waitFor(last + " accepted", 10000, () -> store.follow(keys.get(last), flo.key).accepted);
		// Scrolls to 11 before looking up the same pseudo's row again for the delete.
		list.scrollToPosition(11);
		menu(launcher, last, R.id.action_item_delete);
		launcher.waitFor(last + " removed", 10000, () -> store.follow(keys.get(last), flo.key) == null);
	}

	/** Opens a row's menu and taps one of its items. */
	private static void menu(Launcher launcher, String pseudo, int item) {
		// waitFor polls until the row exists. secondary_action opens its PopupMenu, and the item
		// is run on the newest popup Robolectric recorded. The step then lets the resulting
		// request start.
		launcher.waitFor(pseudo + "'s row", 20000, () -> SubscribeTest.row(launcher, pseudo))
				.findViewById(R.id.secondary_action).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
		launcher.step();
	}
}
