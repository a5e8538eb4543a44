/*
 * Checks that one tap on a sphere forum's hourglass sends exactly one request tagged "24". The tap
 * must also turn the hourglass into an animation and move the header's time left from one day less
 * a minute to the duration ImsToolKit.getTimeToUpdate(4) gives, both at once and after the forum
 * is reopened. A second sphere, seeded with 499 likes straight in the backend store, must then
 * show "3mo" after its own tap. The steps share one launcher and one backend, so each wait relies
 * on the screens the earlier steps left open.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: the hourglass sends one like; the header's time left and the hourglass follow. */
@RunWith(RobolectricTestRunner.class)
public class LikeTest {

	@Test
	public void hourglassSendsOneLike() {
		Api bob = Api.account("Bob", "bob@example.org", "secret2");
		long sphere = SphereScreens.post(bob, 0, "Like me", 0.06, 0, null);
		long popular = SphereScreens.post(bob, 0, "Popular", -0.06, 0, null);
		// Counts from -499 up to -1, adding 499 negative keys, so the one tap below is the popular
		// sphere's 500th like.
		for (long fan = -499; fan < 0; fan++)
			Launcher.backend().store().sphere(popular).likes.add(fan);
		// Three other accounts like the first sphere through the API, so the tap below makes the
		// fourth like that the store check waits for.
		for (String name : new String[] {"Carol", "Dan", "Eve"})
			Api.account(name, name + "@example.org", "secret9").send(MessageType.TYPE_ADD_LIKE, "{\"sphere\":\"" + sphere + "\"}");

		Launcher launcher = SphereScreens.start("Alice", "alice@example.org", "secret1");
		SphereScreens.open(launcher, sphere, R.id.scan_short_sphere_text_input);
		// 86400000 ms is one day; 60000 less is the one-day-less-a-minute text the header must
		// show.
		String day = ImsToolKit.formatDurationLeft(86400000L - 60000, launcher.app);
		launcher.waitFor("header with a day left", 30000, () -> launcher.texts().contains("Like me") && launcher.texts().contains(day));
		ImageView hourglass = (ImageView) launcher.visible(R.id.bouton_sablier);
		assertEquals(R.drawable.bouton_sablier1, shadowOf(hourglass.getDrawable()).getCreatedFromResId());
		long likes = likes();

		// the user has tapped the comment field: it holds the focus
		View field = launcher.visible(R.id.scan_comment_text_input);
		// A down at (5, 5) and an up 50 ms later make a plain tap inside the field before the
		// hourglass is clicked.
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		RecyclerView list = (RecyclerView) launcher.visible(R.id.scan_comment_list_frame);
		launcher.step();
		hourglass.performClick();
		// the tap leaves the screen free while the hourglass turns: the header changes after it
		assertFalse(list.hasPendingAdapterUpdates());
		String week = ImsToolKit.formatDurationLeft(ImsToolKit.getTimeToUpdate(4), launcher.app);
		launcher.waitFor("a week left", 20000, () -> {
			SphereScreens.frame(launcher);
			// Frames are pumped on each poll; adapter position 0 is the header row that carries
			// the time-left view.
			return SphereScreens.text(list.findViewHolderForAdapterPosition(0).itemView, R.id.full_nb_left_hour).equals(week);
		});
		launcher.waitFor("like kept", 20000, () -> Launcher.backend().store().sphere(sphere).likes.size() == 4);
		// After the store holds four likes the drawable must be animated, and a further second of
		// running must still leave the count exactly one higher.
		assertTrue(hourglass.getDrawable() instanceof AnimationDrawable);
		launcher.run(1000);
		assertEquals(likes + 1, likes());

		// the like's week is the sphere's: the forum opened again shows it
		SphereScreens.back(launcher);
		SphereScreens.open(launcher, sphere, R.id.scan_short_sphere_text_input);
		// The reopened header must show one minute under the four-like duration, just as the first
		// header showed one minute under a day.
		String weekLeft = ImsToolKit.formatDurationLeft(ImsToolKit.getTimeToUpdate(4) - 60000, launcher.app);
		launcher.waitFor("reopened header with a week left", 30000, () -> launcher.texts().contains("Like me") && launcher.texts().contains(weekLeft));

		// the five hundredth like gives three months
		SphereScreens.back(launcher);
		SphereScreens.open(launcher, popular, R.id.scan_short_sphere_text_input);
		launcher.waitFor("popular forum", 30000, () -> launcher.texts().contains("Popular"));
		launcher.click(R.id.bouton_sablier);
		launcher.waitFor("three months left", 20000, () -> {
			SphereScreens.frame(launcher);
			RecyclerView forum = (RecyclerView) launcher.visible(R.id.scan_comment_list_frame);
			return SphereScreens.text(forum.findViewHolderForAdapterPosition(0).itemView, R.id.full_nb_left_hour).equals("3mo");
		});
	}

	private static long likes() {
		// Counts every stored backend request whose first field is "24"; the test compares this
		// count before and after the tap.
		return Launcher.backend().store().requests().stream().filter(r -> r[0].equals("24")).count();
	}
}
