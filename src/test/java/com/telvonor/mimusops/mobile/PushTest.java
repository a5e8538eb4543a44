package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmPubSub;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.gcm.ImsGcmListenerService;
import com.telvonor.mimusops.mobile.gcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Set;


/** J27 push registration, J28 push display, J29 accept or reject from the notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Launcher launcher;
	private String avatar;

	@Test
	public void registrationPushesAndFollowRequests() throws Exception {
		Api bob = Api.account("Bob", "bob@example.org", "secret2");
		Api carol = Api.account("Carol", "carol@example.org", "secret3");
		Api dave = Api.account("Dave", "dave@example.org", "secret4");
		Api alice = Api.account("Alice", "alice@example.org", "secret1");
		alice.send(MessageType.TYPE_ASK_SUB, "{\"user\":" + bob.key + "}");
		bob.send(MessageType.TYPE_ACCEPT_FOLLOWERS, "{\"user\":" + alice.key + "}");
		long sphere = bob.post(0, "Picnic by the river", Launcher.LATITUDE, Launcher.LONGITUDE, 0, null);
		Launcher.backend().store().sphere(sphere).openState = 0; // open to comments
		File picture = new File("target/carol.jpg");
		Launcher.writePicture(picture, 0xff30a050);
		String carolAvatar = avatar = "https://localhost:" + Launcher.backend().port() + "/web-mobile/files/" + carol.avatar(picture);

		// A start after an earlier login: the stored account and the session cookie it kept.
		launcher = new Launcher();
		launcher.storedLogin("alice@example.org", "secret1").app.getSharedPreferences("ImsSessionPref", 0).edit()
				.putString("cookie_name", alice.session()[0]).putString("cookie_val", alice.session()[1]).commit();
		launcher.launch();
		launcher.waitFor("map screen", 60000, () -> launcher.top(ScanMapActivityImsMobile.class) != null
				&& launcher.visible(R.id.tabbar_map) != null);

		// J27: the token reaches the backend for Alice; the global and followed users' topics are subscribed.
		String token = launcher.app.getSharedPreferences("gms.instanceid", 0).getString("token", null);
		launcher.waitFor("gcm_key kept", 30000, () -> token.equals(Launcher.backend().store().user(alice.key).gcmKey));
		launcher.waitFor("topics", 30000, () -> topics().contains("/topics/globalProdTopic")
				&& topics().contains("/topics/" + RegistrationIntentService.getTopicUser(bob.key)));

		// J28: a comment push on a subscribed sphere; then Alice's own comment shows nothing.
		ImsGcmListenerService gcm = launcher.startService(ImsGcmListenerService.class);
		String topic = "/topics/" + RegistrationIntentService.getTopicName(sphere);
		gcm.onMessageReceived(topic, push("4", "Carol", "Bob", "ims_identifier", "" + sphere, "media_url", carolAvatar));
		Notification comment = notification(launcher.app.getString(R.string.notification_content_gcm_title));
		assertEquals(launcher.app.getString(R.string.notification_content_gcm_message_other, "Carol", "Bob"),
				comment.extras.getString(Notification.EXTRA_TEXT));
		android.graphics.Bitmap avatar = comment.getLargeIcon().getBitmap(); // Carol's 640x480 picture, not the square app icon
		assertEquals(0.75f, avatar.getHeight() / (float) avatar.getWidth(), 0.05f);
		int shown = launcher.notifications().size();
		gcm.onMessageReceived(topic, push("4", "Alice", "Bob", "ims_identifier", "" + sphere));
		assertEquals(shown, launcher.notifications().size());

		// Tapping it opens the sphere's forum; a comment there subscribes the sphere's topic.
		launcher.tap(comment.contentIntent);
		launcher.waitFor("forum", 30000, () -> launcher.texts().contains("Picnic by the river")
				&& launcher.visible(R.id.scan_comment_text_input) != null);
		launcher.type(R.id.scan_comment_text_input, "Count me in");
		launcher.click(R.id.scan_comment_send_button);
		launcher.waitFor("sphere topic", 30000, () -> topics().contains(topic));

		// J28: follow requests to the token, shown at the same time, each with Accept and Reject.
		dave.send(MessageType.TYPE_ASK_SUB, "{\"user\":" + alice.key + "}");
		carol.send(MessageType.TYPE_ASK_SUB, "{\"user\":" + alice.key + "}");
		Notification request = followRequest(gcm, dave, "Dave");
		Notification second = followRequest(gcm, carol, "Carol");
		assertEquals(2, request.actions.length);

		// Each body opens the social list.
		launcher.tap(request.contentIntent);
		launcher.waitFor("social list", 30000, () -> launcher.visible(R.id.tabs) != null);
		launcher.tap(second.contentIntent);
		launcher.waitFor("social list", 30000, () -> launcher.visible(R.id.tabs) != null);

		// J29: Dave's Accept makes Dave (not Carol) a follower and his notification goes.
		launcher.tap(request.actions[0].actionIntent);
		launcher.waitFor("Dave accepted", 30000, () -> Launcher.backend().store().follow(dave.key, alice.key).accepted
				&& !launcher.notifications().contains(request));

		// Reject: Carol's request is dropped and its notification goes.
		launcher.tap(second.actions[1].actionIntent);
		launcher.waitFor("Carol refused", 30000, () -> Launcher.backend().store().follow(carol.key, alice.key) == null
				&& !launcher.notifications().contains(second));

		// Any other type: the plain notification, which opens the app.
		gcm.onMessageReceived("123456789012", push("10", null, null, "message", "Welcome aboard"));
		assertTrue(notification(launcher.app.getString(R.string.notification_content_gcm_title_default)).contentIntent != null);
		// A message without a type, too.
		gcm.onMessageReceived("123456789012", push(null, null, null, "message", "See you soon"));
		assertEquals("See you soon", notification(launcher.app.getString(R.string.notification_content_gcm_title_default))
				.extras.getString(Notification.EXTRA_TEXT));
	}

	private Notification followRequest(ImsGcmListenerService gcm, Api from, String pseudo) {
		gcm.onMessageReceived("123456789012", push("25", pseudo, "Alice", "user_from_id", "" + from.key, "media_url", avatar));
		String text = launcher.app.getString(R.string.message_notification_sub_req, pseudo);
		return launcher.waitFor("follow request of " + pseudo, 10000, () -> launcher.notifications().stream()
				.filter(n -> text.equals(n.extras.getString(Notification.EXTRA_TEXT))).findFirst().orElse(null));
	}

	private static Bundle push(String type, String from, String to, String... more) {
		Bundle b = new Bundle();
		b.putString("type", type);
		if (from != null) {
			b.putString("user_from", from);
			b.putString("user_to", to);
		}
		for (int i = 0; i < more.length; i += 2) {
			b.putString(more[i], more[i + 1]);
		}
		return b;
	}

	private Notification notification(String title) {
		return launcher.waitFor("notification " + title, 10000, () -> launcher.notifications().stream()
				.filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null));
	}

	private Set<String> topics() {
		return GcmPubSub.getInstance(launcher.app).getTopics();
	}
}
