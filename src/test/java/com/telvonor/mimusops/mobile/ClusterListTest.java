package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.clusterdisplayer.ItemCluster;
import com.telvonor.mimusops.mobile.fragment.ClusterItemDisplayerFragment;
import com.telvonor.mimusops.mobile.fragment.SphereFullFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: a cluster's marker opens the list of its spheres, ten at a time; a row's like and open. */
@RunWith(RobolectricTestRunner.class)
public class ClusterListTest {

	@Test
	public void clusterMarkerOpensItsList() {
		MapUser u = new MapUser().seed().start(5);
		u.tap(MapUser.NEAR);
		ListView list = u.launcher.waitFor("cluster list", 30000, () -> u.shown() instanceof ClusterItemDisplayerFragment
				&& ((ListView) u.launcher.visible(R.id.cluster_sphere_list_view)).getCount() == 10
				? (ListView) u.launcher.visible(R.id.cluster_sphere_list_view) : null);
		assertEquals(10, u.last("19").split(",").length);
		assertTrue(!u.last("19").contains("null"));

		long first = key(u, list.getChildAt(0));
		TextView left = (TextView) list.getChildAt(0).findViewById(R.id.label_heure_restant);
		String before = left.getText().toString();
		list.getChildAt(0).findViewById(R.id.imageView1).performClick();
		// The tap returns at once: the time left and the like follow the hourglass's animation.
		assertEquals(before, left.getText().toString());
		u.launcher.waitFor("like", 20000, () -> Launcher.backend().store().sphere(first).likes.contains(u.bob)
				&& !before.equals(left.getText().toString()));

		// Bob has liked the two spheres still to load: their rows come in views recycled from unliked rows.
		java.util.List<Long> rest = new java.util.ArrayList<>(u.cluster);
		for (int i = 0; i < list.getCount(); i++) {
			rest.remove(((ItemCluster) list.getItemAtPosition(i)).get_sphere_key());
		}
		rest.forEach(k -> Launcher.backend().store().sphere(k).likes.add(u.bob));
		boolean commercial = false;
		for (int i = 0; i < 30 && list.getCount() < 12; i++) {
			for (int c = 0; c < list.getChildCount(); c++) {
				commercial |= list.getChildAt(c).findViewById(R.id.fragment_item_short_commercial) != null;
			}
			drag(list);
			u.launcher.run(200);
		}
		assertEquals(12, list.getCount());
		assertTrue(commercial);
		assertEquals(9, u.last("19").split("null").length);

		drag(list);
		u.launcher.run(200);
		View last = list.getChildAt(list.getChildCount() - 1);
		long key = key(u, last);
		assertTrue(rest.contains(key));
		last.findViewById(R.id.imageView1).performClick();
		u.launcher.run(1000);
		assertEquals(3, u.cluster.stream().filter(k -> Launcher.backend().store().sphere(k).likes.contains(u.bob)).count());
		last.findViewById(R.id.border_layout).performClick();
		u.launcher.waitFor("forum", 20000, () -> u.shown() instanceof SphereFullFragment && u.last("12").contains("\"" + key + "\""));
	}

	/** The sphere of a text row ("Near i"). */
	private static long key(MapUser u, View row) {
		return u.cluster.get(Integer.parseInt(((TextView) row.findViewById(R.id.my_post_sphere_text_input)).getText().toString().substring(5)));
	}

	/** A finger drags the list up by most of its height, slowly, and lifts without a fling. */
	private static void drag(View v) {
		float x = v.getWidth() / 2f, from = v.getHeight() * 0.9f, to = v.getHeight() * 0.1f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, x, to, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, to, 0));
	}
}
