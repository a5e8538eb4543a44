package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.soundcloud.android.crop.CropImageActivity;
import com.telvonor.mimusops.mobile.activity.LoginActivityImsMobile;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.Store;

/** J5: the first profile: description, private, banner from the camera and avatar from the gallery, both cropped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstProfileTest {

	@Test
	public void firstProfileWithCroppedPictures() throws Exception {
		Launcher launcher = new Launcher().launch();
		CreateAccountTest.openAccountPage(launcher);
		CreateAccountTest.form(launcher, "Erin", "erin@example.org", "secret5", "secret5");
		CreateAccountTest.pickBirthdayAndSex(launcher);
		launcher.click(R.id.next_step);
		launcher.waitFor("first profile page", 20000, () -> LoginActivityImsMobile.mPager.getCurrentItem() == 2);
		Store.User erin = Launcher.backend().store().userByEmail("erin@example.org");

		launcher.type(R.id.description_create_profil, "Hiking and maps");
		launcher.click(R.id.private_label_create_view);
		long uploads = Profiles.sent(400);
		picture(launcher, R.id.banniere_create_profil, 0, () -> erin.bannerKey);
		// The first tap asked for both permissions in one request; the next tap asks for none.
		assertEquals(PackageManager.PERMISSION_GRANTED, launcher.app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		Object asked = shadowOf(launcher.top()).getLastRequestedPermission();
		picture(launcher, R.id.avatar_create_profil, 1, () -> erin.avatarKey);
		assertSame(asked, shadowOf(launcher.top()).getLastRequestedPermission());

		launcher.click(R.id.account_create_button);
		launcher.waitFor("map screen", 30000, () -> launcher.top(ScanMapActivityImsMobile.class) != null);
		launcher.waitFor("profile saved", 20000, () -> erin.isPrivate && "Hiking and maps".equals(erin.description));
		// The drawer then shows the avatar from the files host.
		ImageView drawerAvatar = launcher.top().findViewById(R.id.avatar_drawer_list);
		launcher.waitFor("avatar shown", 20000, () -> drawerAvatar.getDrawable().getIntrinsicWidth()
				== bounds(erin.avatarKey).outWidth);
		// Only the crops were uploaded, not the pictures before them too.
		assertEquals(uploads + 2, Profiles.sent(400));
	}

	/** The size of the uploaded picture of that media key. */
	private static BitmapFactory.Options bounds(String key) {
		byte[] jpeg = Launcher.backend().store().media(key).bytes;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
		return bounds;
	}

	/** Square, as the crop screen makes it. */
	private static boolean square(String key) {
		return bounds(key).outWidth == bounds(key).outHeight;
	}

	/**
	 * Picks a picture (item 0 the camera, 1 the gallery) for a view; the user agrees to crop it,
	 * presses done, and the app uploads the square and saves its key on the profile.
	 */
	private static void picture(Launcher launcher, int view, int item, Callable<String> key) throws Exception {
		launcher.click(view);
		AlertDialog choice = launcher.waitFor("picture choice", 10000, () -> (AlertDialog) launcher.dialog());
		shadowOf(choice).clickOnItem(item);
		launcher.step();
		AlertDialog crop = launcher.waitFor("crop question", 10000, () -> launcher.dialog() != choice
				? (AlertDialog) launcher.dialog() : null);
		crop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		launcher.waitFor("crop screen", 10000, () -> launcher.top(CropImageActivity.class));
		launcher.waitFor("cropped", 20000, () -> {
			if (launcher.top(CropImageActivity.class) != null) {
				launcher.click(com.soundcloud.android.crop.R.id.btn_done);
			}
			return launcher.top(LoginActivityImsMobile.class);
		});
		launcher.waitFor("cropped picture saved", 20000, () -> key.call() != null && square(key.call()));
	}
}
