package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.telvonor.mimusops.mobile.fragment.SphereFullFragment;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import backend.Store;

/** J14: a sphere opened from the map shows its header, then its comments ten by ten as the list reaches its end. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	@Test
	public void forumShowsHeaderThenCommentsPageByPage() {
		Api bob = Api.account("Bob", "bob@example.org", "secret2");
		Api carol = Api.account("Carol", "carol@example.org", "secret3");
		Api dan = Api.account("Dan", "dan@example.org", "secret4");
		long sphere = SphereScreens.post(bob, 0, "Picnic at the park", 0.06, 0, null);
		// a sphere far away got the first comment (comment keys then differ from this sphere's key)
		carol.comment(SphereScreens.post(bob, 0, "Far away", 1.0, 0, null), "Nice");
		for (int i = 1; i <= 12; i++)
			(i % 2 == 1 ? carol : dan).comment(sphere, "Comment " + i);
		// the sphere was posted three days ago, the first five comments two days ago
		Launcher.backend().store().sphere(sphere).created -= 3 * 86400000L;
		List<Store.Comment> comments = Launcher.backend().store().comments(sphere);
		for (int i = 0; i < 5; i++)
			comments.get(i).created -= 2 * 86400000L;

		Launcher launcher = SphereScreens.start("Alice", "alice@example.org", "secret1");
		SphereScreens.open(launcher, sphere, R.id.scan_short_sphere_text_input);
		launcher.waitFor("header", 30000, () -> SphereScreens.shown(launcher) instanceof SphereFullFragment
				&& launcher.texts().contains("Picnic at the park") && launcher.texts().contains("Bob")
				&& launcher.texts().contains("12 comments"));
		RecyclerView list = (RecyclerView) launcher.visible(R.id.scan_comment_list_frame);
		launcher.waitFor("first page", 20000, () -> list.getAdapter().getItemCount() == 11);

		list.smoothScrollToPosition(10);
		launcher.waitFor("second page", 20000, () -> {
			SphereScreens.frame(launcher);
			return list.getAdapter().getItemCount() == 13;
		});
		SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
		List<String> expected = new ArrayList<>();
		for (int i = 1; i <= 12; i++)
			expected.add((i == 1 ? "[" + day.format(new Date(comments.get(0).created)) + "] "
					: i == 6 ? "[" + day.format(new Date()) + "] " : "") + (i % 2 == 1 ? "Carol" : "Dan") + ": Comment " + i);
		assertEquals(expected, SphereScreens.rows(launcher));
		List<String> pages = Launcher.backend().store().requests().stream().filter(r -> r[0].equals("13"))
				.map(r -> (JSONObject) JSONValue.parse(r[1])).map(o -> o.get("limit") + "/" + o.get("offset")).collect(Collectors.toList());
		assertTrue(pages.toString(), pages.size() >= 2 && pages.get(0).equals("9/0") && pages.get(1).equals("19/9"));

		// the user's own comment, bound to a row that showed another's, opens no profile from its avatar
		launcher.type(R.id.scan_comment_text_input, "Mine");
		launcher.click(R.id.scan_comment_send_button);
		launcher.waitFor("own comment", 20000, () -> SphereScreens.rows(launcher).get(12).endsWith(": Mine"));
		list.findViewHolderForAdapterPosition(13).itemView.findViewById(R.id.response_user_avatar).performClick();
		launcher.run(2000);
		assertTrue(SphereScreens.shown(launcher) instanceof SphereFullFragment);
	}
}
