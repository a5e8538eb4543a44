/*
 * Seeds the backend through Api before the app starts: Alice gets a description and two posts, and
 * Bob posts too and becomes her accepted follower. Profiles.start then logs Alice in through the
 * UI, and the account tab must show her header and her own posts only. A tap on one post opens its
 * forum, and a long press plus the confirm dialog deletes the other. The backend store is then
 * checked to see that only that post is gone.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.fragment.NewProfileFragment;
import com.telvonor.mimusops.mobile.fragment.SphereFullFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: the own profile with its header and posts; a tap opens a post's forum, a long press deletes it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Test
	public void ownProfileShowsHeaderAndPostsAndDeletesOne() {
		Api alice = Api.account("Alice", "alice@example.org", "secret1");
		alice.send(MessageType.TYPE_UPDATE_PROFILE, "{\"user\":{\"description\":\"I like maps\"}}");
		long kept = alice.post(1, "Morning walk", Launcher.LATITUDE, Launcher.LONGITUDE, 0, null);
		long gone = alice.post(1, "Old news", Launcher.LATITUDE, Launcher.LONGITUDE, 0, null);
		Api bob = Api.account("Bob", "bob@example.org", "secret2");
		bob.post(1, "Bob was here", Launcher.LATITUDE, Launcher.LONGITUDE, 0, null);
		// Bob asks and Alice accepts; both steps are needed for the "1 followers" text checked
		// below.
		bob.send(MessageType.TYPE_ASK_SUB, "{\"user\":" + alice.key + "}");
		alice.send(MessageType.TYPE_ACCEPT_FOLLOWERS, "{\"user\":" + bob.key + "}");
		Launcher launcher = Profiles.start("alice@example.org", "secret1");

		launcher.click(R.id.tabbar_account);
		// The fragment can be shown before its list is filled, so the wait also needs the later
		// post's row.
		launcher.waitFor("own profile", 30000, () -> Profiles.shown(launcher) instanceof NewProfileFragment
				&& Profiles.text(launcher, "Old news") != null);
		String texts = launcher.texts();
		// The message argument names the missing text on failure; contains() lets "Alice, " match
		// as a prefix of a longer header line.
		for (String shown : new String[] { "Alice, ", "alice@example.org", "I like maps", "1 followers" })
			assertEquals(shown, true, texts.contains(shown));
		// Three items for two posts: the list holds one item more than Alice's posts, so after the
		// delete it must drop to 2.
		assertEquals(3, ((RecyclerView) launcher.visible(R.id.nested_listview_profile)).getAdapter().getItemCount());
		assertNull(Profiles.text(launcher, "Bob was here"));
		// Profiles.sent counts every recorded request with first field "15" since the backend
		// started, so this also catches a repeated load.
		assertEquals(1, Profiles.sent(15));
		// The pictures load after the texts, so they get their own wait.
		launcher.waitFor("avatar and banner", 10000, () -> ((ImageView) launcher.visible(R.id.avatar_profile)).getDrawable() != null
				&& ((ImageView) launcher.visible(R.id.banniere_profile)).getDrawable() != null);

		// Profiles.up climbs from the matched TextView to its R.id.border_layout ancestor, the
		// view that takes the click.
		Profiles.up(Profiles.reveal(launcher, R.id.nested_listview_profile, "Morning walk"), R.id.border_layout).performClick();
		launcher.waitFor("forum", 30000, () -> Profiles.shown(launcher) instanceof SphereFullFragment);
		launcher.click(R.id.tabbar_account);
		launcher.waitFor("own profile", 30000, () -> Profiles.shown(launcher) instanceof NewProfileFragment);
		Profiles.up(Profiles.reveal(launcher, R.id.nested_listview_profile, "Old news"), R.id.border_layout).performLongClick();
		// The question is read from resources so the match follows the app's own string.
		String ask = launcher.app.getString(R.string.my_post_sphere_confirm_delete);
		launcher.waitFor("delete question", 10000, () -> launcher.texts().contains(ask));
		Profiles.yes(launcher);
		// Both conditions are needed: the text can vanish before the adapter count drops from 3 to
		// 2.
		launcher.waitFor("post removed", 30000, () -> Profiles.text(launcher, "Old news") == null
				&& ((RecyclerView) launcher.visible(R.id.nested_listview_profile)).getAdapter().getItemCount() == 2);
		assertNull(Launcher.backend().store().sphere(gone));
		assertEquals(kept, Launcher.backend().store().sphere(kept).pk);
	}
}
