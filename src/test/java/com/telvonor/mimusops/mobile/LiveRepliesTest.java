/*
 * Acts as a second Firebase client writing under the sphere's ims_post node while the app shows
 * that sphere's forum. Replies pushed there must appear as rows, with the day in brackets when the
 * date uses the yyyy-MM-dd HH:mm:ss Z form and without it otherwise. A typing marker pushed there
 * must show the typing list, and removing it must hide the list. A child listener on the same node
 * records the markers the app writes, so typing, clearing, retyping and sending are checked as one
 * marker equal to the user's pseudo appearing and going away.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.telvonor.mimusops.mobile.fragment.SphereFullFragment;
import com.telvonor.mimusops.mobile.gcm.RegistrationIntentService;
import com.telvonor.mimusops.mobile.utils.ImsSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J17: replies and typing markers that another client writes under the sphere's Firebase node show at once; typing writes this user's marker. */
@RunWith(RobolectricTestRunner.class)
public class LiveRepliesTest {

	@Test
	public void liveRepliesAndTypingMarkers() {
		Api bob = Api.account("Bob", "bob@example.org", "secret2");
		Api carol = Api.account("Carol", "carol@example.org", "secret3");
		long sphere = SphereScreens.post(bob, 0, "Live talk", 0.06, 0, null);
		Launcher launcher = SphereScreens.start("Alice", "alice@example.org", "secret1");
		// Another client of the same Firebase: the node starts empty, as the server would report it
		// (offline, the client otherwise knows nothing of the node and raises no event for its children).
		Firebase node = new Firebase(System.getProperty("mimusops.firebase.url")).child("ims_post")
				.child(RegistrationIntentService.getTopicName(sphere));
		node.setValue(null);
		// Holds the values of the children under list_typing/_typingList; added and removed
		// children keep it in step, one entry per marker.
		List<String> typing = new ArrayList<>();
		node.child("list_typing/_typingList").addChildEventListener(new ChildEventListener() {
			public void onChildAdded(DataSnapshot s, String previous) { typing.add(String.valueOf(s.getValue())); }
			public void onChildRemoved(DataSnapshot s) { typing.remove(String.valueOf(s.getValue())); }
			public void onChildChanged(DataSnapshot s, String previous) { }
			public void onChildMoved(DataSnapshot s, String previous) { }
			public void onCancelled(FirebaseError e) { }
		});
		SphereScreens.open(launcher, sphere, R.id.scan_short_sphere_text_input);
		launcher.waitFor("forum", 30000, () -> SphereScreens.shown(launcher) instanceof SphereFullFragment
				&& launcher.texts().contains("Live talk") && launcher.visible(R.id.scan_comment_text_input) != null);

		// The second push reuses this map with _id set to 9002, so the two replies stay distinct.
		Map<String, Object> reply = new HashMap<>();
		reply.put("_id", 9001L);
		reply.put("_owner", carol.key);
		reply.put("_pseudo", "Carol");
		reply.put("_sexe", 0);
		reply.put("_avatar_url", "none");
		reply.put("_sphere", sphere);
		reply.put("_content", "Live from Carol");
		reply.put("_date_create", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date()));
		node.push().setValue(reply);
		// The expected row is "[dd/MM/yyyy] pseudo: content", built with today's date.
		launcher.waitFor("live reply", 10000, () -> SphereScreens.rows(launcher).contains("[" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + "] Carol: Live from Carol"));
		// a client that writes its date in another form: the reply shows without a day or time
		reply.put("_id", 9002L);
		reply.put("_content", "Dated otherwise");
		reply.put("_date_create", "01/03/2016 12:00");
		node.push().setValue(reply);
		launcher.waitFor("reply dated otherwise", 10000, () -> SphereScreens.rows(launcher).contains("Carol: Dated otherwise"));

		Firebase carolTyping = node.child("list_typing/_typingList").push();
		carolTyping.setValue("Carol");
		// The expected line is the is_typing_message string filled with the other user's pseudo.
		String carolIsTyping = launcher.app.getString(R.string.is_typing_message, "Carol");
		launcher.waitFor("Carol is typing", 10000, () -> launcher.visible(R.id.typing_list) != null
				&& launcher.texts().contains(carolIsTyping));
		carolTyping.removeValue();
		launcher.waitFor("Carol stopped", 10000, () -> launcher.visible(R.id.typing_list) == null);

		String alice = ImsSession.get_instance(launcher.app).getStringParameter("user_pseudo");
		launcher.type(R.id.scan_comment_text_input, "Hel");
		// Equality with List.of(alice) requires exactly one marker, whose value is this user's
		// pseudo as read from the session.
		launcher.waitFor("own marker", 10000, () -> typing.equals(List.of(alice)));
		// Emptying the field must remove the marker, and typing again must write it anew.
		launcher.type(R.id.scan_comment_text_input, "");
		launcher.waitFor("own marker cleared", 10000, () -> typing.isEmpty());
		launcher.type(R.id.scan_comment_text_input, "Hello Carol");
		launcher.waitFor("own marker again", 10000, () -> typing.equals(List.of(alice)));
		launcher.click(R.id.scan_comment_send_button);
		// Sending must clear the marker before the stored comment is checked.
		launcher.waitFor("marker removed on send", 10000, () -> typing.isEmpty());
		launcher.waitFor("comment kept", 20000, () -> Launcher.backend().store().comments(sphere).size() == 1);
		assertTrue(launcher.visible(R.id.typing_list) == null);
		// the comment sent after that reply keeps its time of day
		launcher.waitFor("own comment last", 10000, () -> SphereScreens.rows(launcher).get(2).endsWith(": Hello Carol"));
		// The bubble is read at adapter position 3 while rows() index 2 was checked; adapter
		// position 0 holds the sphere header, as LikeTest reads it.
		RecyclerView list = (RecyclerView) launcher.visible(R.id.scan_comment_list_frame);
		assertNotEquals("00h00", SphereScreens.text(list.findViewHolderForAdapterPosition(3).itemView, R.id.response_bubble_date_create));
	}
}
