/*
 * Shop and Bob each post a sphere with a picture, and Alice opens both. The first is opened
 * through its commercial image and must show SphereFullCommercialFragment. After going back, the
 * second is opened through its text and must show SphereFullFragment, and tapping its picture must
 * open FullScreenImageFragment. Every wait holds until that fragment is shown and pictureIn finds
 * a loaded bitmap in the named ImageView.
 */
package com.telvonor.mimusops.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.telvonor.mimusops.mobile.fragment.FullScreenImageFragment;
import com.telvonor.mimusops.mobile.fragment.SphereFullCommercialFragment;
import com.telvonor.mimusops.mobile.fragment.SphereFullFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: a red sphere opens its commercial view with its picture; a sphere's picture opens full screen. */
@RunWith(RobolectricTestRunner.class)
public class CommercialSphereTest {

	@Test
	public void commercialViewAndFullScreenPicture() throws Exception {
		Api shop = Api.account("Shop", "shop@example.org", "secret5");
		Api bob = Api.account("Bob", "bob@example.org", "secret2");
		// Posted with 4 where Bob's sphere uses 0; this is the sphere expected to open the
		// commercial fragment.
		long red = SphereScreens.post(shop, 4, "Big sale", -0.07, 0, SphereScreens.picture(shop));
		long green = SphereScreens.post(bob, 0, "Look at this", 0.07, 0, SphereScreens.picture(bob));

		Launcher launcher = SphereScreens.start("Alice", "alice@example.org", "secret1");
		SphereScreens.open(launcher, red, R.id.scan_short_sphere_commercial_image_pro);
		launcher.waitFor("commercial picture", 30000, () -> SphereScreens.shown(launcher) instanceof SphereFullCommercialFragment
				&& pictureIn(launcher, R.id.full_sphere_commercial_image));

		// Back to the map so the second sphere can be opened from there.
		SphereScreens.back(launcher);
		SphereScreens.open(launcher, green, R.id.scan_short_sphere_text_input);
		launcher.waitFor("forum picture", 30000, () -> SphereScreens.shown(launcher) instanceof SphereFullFragment
				&& pictureIn(launcher, R.id.image_full_ims));
		launcher.click(R.id.image_full_ims);
		launcher.waitFor("full-screen picture", 30000, () -> SphereScreens.shown(launcher) instanceof FullScreenImageFragment
				&& pictureIn(launcher, R.id.image_fullscreen));
	}

	/**
	 * Returns false instead of failing while the view is absent, since a null image gives a null
	 * drawable. For a LayerDrawable only the top layer is checked. The bitmap must not be built
	 * from a resource id and must be wider than 100 pixels, which keeps small built-in images from
	 * passing.
	 */
	private static boolean pictureIn(Launcher launcher, int id) {
		ImageView image = (ImageView) launcher.visible(id);
		Drawable d = image == null ? null : image.getDrawable();
		if (d instanceof LayerDrawable)
			d = ((LayerDrawable) d).getDrawable(((LayerDrawable) d).getNumberOfLayers() - 1);
		// a picture that came from the files host, not one of the app's resources
		return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() <= 0
				&& ((BitmapDrawable) d).getBitmap().getWidth() > 100;
	}
}
