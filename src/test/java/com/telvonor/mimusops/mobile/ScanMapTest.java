/*
 * Drives the map screen seeded by MapUser: the first start shows the tutorial, each single sphere
 * gets its type's picto, and the spheres at NEAR show as one cluster icon. After two more posts
 * and a refresh, the map must hold six markers and the cluster icon must change. After a tab round
 * trip, the tutorial must not show again. Native graphics mode gives real bitmaps, so sameAs
 * compares pixels.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J7: the spheres around the user as their type's pictos and a cluster; refresh; the map tutorial once. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanMapTest {

	@Test
	public void mapShowsSpheresAndClusters() {
		MapUser u = new MapUser().seed().start(5);
		assertTrue(tutorialShown(u.activity().getWindow().getDecorView()));
		assertTrue(u.isPicto(u.markerAt(MapUser.GREEN), R.drawable.picto_expression_avis));
		assertTrue(u.isPicto(u.markerAt(MapUser.BLUE), R.drawable.picto_petites_annonces));
		assertTrue(u.isPicto(u.markerAt(MapUser.RED), R.drawable.picto_chaussures));
		assertTrue(u.isPicto(u.markerAt(MapUser.YELLOW), R.drawable.picto_restaurant));
		// The cluster's bitmap is kept so the refresh below can prove the icon was redrawn.
		Bitmap twelve = u.markerAt(MapUser.NEAR).getIcon().getBitmap();
		assertFalse(u.isPicto(u.markerAt(MapUser.NEAR), R.drawable.picto_expression_avis));

		// Posted meanwhile: a pink sphere alone and one more close to the twelve.
		LatLng pink = new LatLng(Launcher.LATITUDE - 0.03, Launcher.LONGITUDE + 0.04);
		u.tom.post(2, "Coffee meetup", pink.latitude, pink.longitude, 0, null);
		u.vera.post(0, "Near 12", MapUser.NEAR.latitude, MapUser.NEAR.longitude, 0, null);
		u.launcher.click(R.id.scan_map_sphere_refresh);
		// Six markers are the five earlier ones plus the pink one; the new NEAR post joins the
		// cluster instead of adding a marker.
		u.launcher.waitFor("new markers", 30000, () -> u.map().getMarkers().size() == 6 && u.markerAt(pink) != null);
		assertTrue(u.isPicto(u.markerAt(pink), R.drawable.picto_rencontre_convivialitee));
		// One more sphere in the cluster must yield a different icon.
		assertFalse(u.markerAt(MapUser.NEAR).getIcon().getBitmap().sameAs(twelve));

		u.launcher.click(R.id.tabbar_mypost);
		u.launcher.click(R.id.tabbar_map);
		u.launcher.waitFor("map again", 30000, () -> u.map().getMarkers().size() == 6);
		// Leaving and re-entering the map tab must not bring the tutorial back.
		assertFalse(tutorialShown(u.activity().getWindow().getDecorView()));
	}

	/**
	 * Walks the whole view tree depth first and ORs in every ShowcaseView that is visible and
	 * showing, with no early exit.
	 */
	private static boolean tutorialShown(View v) {
		boolean shown = v instanceof ShowcaseView && v.getVisibility() == View.VISIBLE && ((ShowcaseView) v).isShowing();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			shown |= tutorialShown(((ViewGroup) v).getChildAt(i));
		}
		return shown;
	}
}
