package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.soundcloud.android.crop.CropImageActivity;
import com.telvonor.mimusops.mobile.fragment.NewProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import backend.Store;

/** J21: a gallery picture for the banner; a camera picture for the avatar, then its crop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarBannerTest {

	@Test
	public void bannerFromTheGalleryThenCroppedAvatarFromTheCamera() {
		Api.account("Fred", "fred@example.org", "secret6");
		Launcher launcher = Profiles.start("fred@example.org", "secret6");
		Store.User fred = Launcher.backend().store().userByEmail("fred@example.org");
		launcher.click(R.id.tabbar_account);
		launcher.waitFor("own profile", 30000, () -> Profiles.shown(launcher) instanceof NewProfileFragment);

		pick(launcher, R.id.banniere_profile, 1);
		Profiles.answer(launcher, DialogInterface.BUTTON_NEGATIVE);
		launcher.waitFor("banner saved", 30000, () -> fred.bannerKey != null);
		// the whole picture is scaled down, its circle in the middle: its right edge is white as its left
		Bitmap scaled = picture(fred.bannerKey);
		assertTrue(Color.green(scaled.getPixel(scaled.getWidth() - 40, scaled.getHeight() / 2)) > 200);
		launcher.waitFor("banner shown", 10000, () -> shown(launcher, R.id.banniere_profile).getWidth()
				== picture(fred.bannerKey).getWidth());

		// The permissions granted at the first tap are not asked again.
		Object asked = shadowOf(launcher.top()).getLastRequestedPermission();
		long uploads = Profiles.sent(400);
		pick(launcher, R.id.avatar_profile, 0);
		assertSame(asked, shadowOf(launcher.top()).getLastRequestedPermission());
		Profiles.yes(launcher);
		launcher.waitFor("crop screen", 30000, () -> launcher.top(CropImageActivity.class) != null);
		launcher.click(com.soundcloud.android.crop.R.id.btn_done);
		launcher.waitFor("cropped avatar saved", 60000, () -> fred.avatarKey != null);
		int width = picture(fred.avatarKey).getWidth();
		assertNotEquals(640, width); // the crop, not the whole camera picture
		launcher.waitFor("cropped avatar shown", 10000, () -> shown(launcher, R.id.avatar_profile).getWidth() == width);

		// A later banner: only it is uploaded, neither the camera picture before its crop nor the
		// crop again.
		String banner = fred.bannerKey;
		pick(launcher, R.id.banniere_profile, 1);
		Profiles.answer(launcher, DialogInterface.BUTTON_NEGATIVE);
		launcher.waitFor("new banner saved", 30000, () -> !banner.equals(fred.bannerKey));
		assertEquals(uploads + 2, Profiles.sent(400));
	}

	/** Taps the picture, takes the camera (0) or the gallery (1), and waits for the crop question. */
	private static void pick(Launcher launcher, int view, int way) {
		launcher.click(view);
		String choose = launcher.app.getString(R.string.choose_way_picture_title);
		launcher.waitFor("camera or gallery", 10000, () -> launcher.texts().contains(choose));
		shadowOf((AlertDialog) launcher.dialog()).clickOnItem(way);
		launcher.waitFor("crop question", 10000, () -> launcher.texts().contains("Voulez vous modifier l'image?"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private static Bitmap picture(String key) {
		byte[] bytes = Launcher.backend().store().media(key).bytes;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private static Bitmap shown(Launcher launcher, int id) {
		return ((BitmapDrawable) ((ImageView) launcher.top().findViewById(id)).getDrawable()).getBitmap();
	}
}
