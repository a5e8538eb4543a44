/*
 * Runs the app under Robolectric against the test backend for the comment flow. Bob posts three
 * spheres and Carol comments on two of them through Api before Alice's launcher starts. Alice then
 * types a comment in the open sphere's forum. The test checks that comment on screen, in the
 * store, through a topic subscription and in a comment page requested by another account. The
 * sphere posted with 1 instead of 0 is then expected to show neither the comment field nor its
 * send button.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.gcm.GcmPubSub;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.fragment.SphereFullFragment;
import com.telvonor.mimusops.mobile.gcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.Store;

/** J15: a comment typed in a sphere's forum is sent, shown at the end and kept; a locked sphere shows no input. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

	@Test
	public void commentShowsAtTheEndAndLockedSphereHasNoInput() {
		Api bob = Api.account("Bob", "bob@example.org", "secret2");
		Api carol = Api.account("Carol", "carol@example.org", "secret3");
		// The two spheres differ only in the 0 or 1 before the picture argument; the last part of
		// the test expects the one posted with 1 to have no comment input.
		long open = SphereScreens.post(bob, 0, "Open to comments", -0.07, 0, null);
		long locked = SphereScreens.post(bob, 0, "Comments locked", 0.07, 1, null);
		// a sphere far away got the first comment (comment keys then differ from these spheres' keys)
		carol.comment(SphereScreens.post(bob, 0, "Far away", 1.0, 0, null), "Nice");
		// Carol's comment makes the forum start with exactly one row, which the wait below
		// requires, so Alice's comment becomes row and store index 1.
		carol.comment(open, "First here");

		Launcher launcher = SphereScreens.start("Alice", "alice@example.org", "secret1");
		SphereScreens.open(launcher, open, R.id.scan_short_sphere_text_input);
		launcher.waitFor("forum", 30000, () -> SphereScreens.shown(launcher) instanceof SphereFullFragment
				&& launcher.texts().contains("Open to comments") && SphereScreens.rows(launcher).size() == 1);
		launcher.type(R.id.scan_comment_text_input, "Hello from Alice");
		launcher.click(R.id.scan_comment_send_button);
		// Both conditions are needed: a count of 2 with the second row ending in Alice's text
		// shows her comment was appended after Carol's, not inserted before it.
		launcher.waitFor("comment at the end", 20000, () -> SphereScreens.rows(launcher).size() == 2
				&& SphereScreens.rows(launcher).get(1).endsWith("Alice: Hello from Alice"));
		// Sending a comment is expected to subscribe the app to the sphere's topic, whose name is
		// built from the sphere key the same way the app builds it.
		String topic = "/topics/" + RegistrationIntentService.getTopicName(open);
		launcher.waitFor("topic subscribed", 20000, () -> GcmPubSub.getInstance(launcher.app).getTopics().contains(topic));
		List<Store.Comment> kept = Launcher.backend().store().comments(open);
		assertEquals("Hello from Alice", kept.get(1).content);
		assertEquals("Alice", Launcher.backend().store().user(kept.get(1).owner).pseudo);
		// Carol asks the backend for the first page, up to 9 comments, so both stored comments
		// must come back; the page text is also the assertion's failure message.
		String page = carol.send(MessageType.TYPE_GET_COMMENT, "{\"sphere\":\"" + open + "\",\"user\":\"" + bob.key
				+ "\",\"limit\":\"9\",\"offset\":\"0\"}").toJSONString();
		assertTrue(page, page.contains("Hello from Alice") && page.contains("First here"));

		// Going back to the map tab first is required, since open() starts from the map.
		launcher.click(R.id.tabbar_map);
		SphereScreens.open(launcher, locked, R.id.scan_short_sphere_text_input);
		launcher.waitFor("locked forum", 30000, () -> launcher.texts().contains("Comments locked"));
		assertNull(launcher.visible(R.id.scan_comment_text_input));
		assertNull(launcher.visible(R.id.scan_comment_send_button));
	}
}
