/*
 * Seeds a poster with two spheres commented on by two other users, one of whom also posts a sphere
 * of their own. The poster follows the other commenter through a request and its acceptance before
 * logging in, and the app must subscribe to that user's topic. From the poster's own profile, each
 * forum's commenter avatar opens that user's profile. There the subscribe menu item follows the
 * first user, stored as not accepted, and unfollows the second, removing both the follow and the
 * topic.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.gcm.GcmPubSub;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.fragment.NewProfileFragment;
import com.telvonor.mimusops.mobile.fragment.SphereFullFragment;
import com.telvonor.mimusops.mobile.gcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J22: a commenter's avatar in the forum opens their profile; follow one user, unfollow another. */
@RunWith(RobolectricTestRunner.class)
public class OtherProfileTest {

	@Test
	public void followOneUserAndUnfollowAnother() {
		Api erin = Api.account("Erin", "erin@example.org", "secret5");
		Api bob = Api.account("Bob", "bob@example.org", "secret2");
		Api carol = Api.account("Carol", "carol@example.org", "secret3");
		long picnic = erin.post(1, "Picnic at noon", Launcher.LATITUDE, Launcher.LONGITUDE, 0, null);
		long ride = erin.post(1, "Bike ride", Launcher.LATITUDE, Launcher.LONGITUDE, 0, null);
		bob.comment(picnic, "Count me in");
		carol.comment(picnic, "I bring cake");
		carol.comment(ride, "Nice route");
		bob.comment(ride, "Me too");
		carol.post(1, "Carol's garden", Launcher.LATITUDE, Launcher.LONGITUDE, 0, null);
		// The request and its acceptance are sent before login, so the app starts already
		// following and the topic wait confirms it.
		erin.send(MessageType.TYPE_ASK_SUB, "{\"user\":" + bob.key + "}");
		bob.send(MessageType.TYPE_ACCEPT_FOLLOWERS, "{\"user\":" + erin.key + "}");
		Launcher launcher = Profiles.start("erin@example.org", "secret5");
		String bobTopic = "/topics/" + RegistrationIntentService.getTopicUser(bob.key);
		launcher.waitFor("followed user's topic", 30000, () -> topics(launcher.app).contains(bobTopic));

		// The last argument is a text that must show on the opened profile; null skips that check.
		open(launcher, "Picnic at noon", "I bring cake", carol.key, "Carol's garden");
		assertEquals(launcher.app.getString(R.string.action_sub), title(launcher));
		launcher.click(R.id.action_subscribe);
		String sent = launcher.app.getString(R.string.action_sub_message);
		launcher.waitFor("follow request", 30000, () -> launcher.texts().contains(sent)
				&& Launcher.backend().store().follow(erin.key, carol.key) != null);
		// A follow made from the app stays pending in the store, with accepted false.
		assertFalse(Launcher.backend().store().follow(erin.key, carol.key).accepted);

		open(launcher, "Bike ride", "Me too", bob.key, null);
		String unfollow = launcher.app.getString(R.string.action_unsub);
		launcher.waitFor("unfollow item", 30000, () -> unfollow.equals(title(launcher)));
		launcher.click(R.id.action_subscribe);
		// Both the store and the push topics must drop the unfollowed user.
		launcher.waitFor("unfollowed", 30000, () -> Launcher.backend().store().follow(erin.key, bob.key) == null
				&& !topics(launcher.app).contains(bobTopic));
		assertEquals(launcher.app.getString(R.string.action_sub), title(launcher));
		assertNull(Launcher.backend().store().follow(erin.key, bob.key));
	}

	/** From the own profile's post to its forum, then the commenter's avatar. */
	private static void open(Launcher launcher, String sphere, String comment, long user, String post) {
		launcher.click(R.id.tabbar_account);
		launcher.waitFor("own profile", 30000, () -> Profiles.shown(launcher) instanceof NewProfileFragment);
		Profiles.up(Profiles.reveal(launcher, R.id.nested_listview_profile, sphere), R.id.border_layout).performClick();
		launcher.waitFor("forum", 30000, () -> Profiles.shown(launcher) instanceof SphereFullFragment);
		// The count taken here must grow before the profile wait passes, so a profile left over
		// from an earlier visit cannot satisfy it.
		long posts = Profiles.sent(28);
		// Climbs from the comment's text view through its parents until one contains the avatar
		// view, then clicks that avatar.
		android.view.View row = (android.view.View) Profiles.reveal(launcher, R.id.scan_comment_list_frame, comment).getParent();
		while (row.findViewById(R.id.response_user_avatar) == null)
			row = (android.view.View) row.getParent();
		row.findViewById(R.id.response_user_avatar).performClick();
		launcher.waitFor("profile", 30000, () -> Profiles.shown(launcher) instanceof NewProfileFragment
				&& ((NewProfileFragment) Profiles.shown(launcher)).get_userProfileKey() == user
				&& Profiles.sent(28) > posts && (post == null || Profiles.text(launcher, post) != null));
	}

	private static String title(Launcher launcher) {
		// Reads the subscribe item's title from the toolbar menu; the test compares it with the
		// action_sub and action_unsub strings.
		return String.valueOf(((Toolbar) launcher.visible(R.id.main_toolbar)).getMenu().findItem(R.id.action_subscribe).getTitle());
	}

	private static java.util.Set<String> topics(Context context) {
		return GcmPubSub.getInstance(context).getTopics();
	}
}
