/*
 * Drives a text post from the map screen through two visits to the post screen. On the first, the
 * tutorial is dismissed, the preview map's first marker must sit at the launcher's position, and
 * blank text must raise no confirm dialog. A cancelled confirm must then send no request tagged
 * "2". On the second, with no tutorial, the colour and lock buttons are set, and a photo whose
 * crop is cancelled is dropped without a new permission request. The confirmed post must be stored
 * with its owner, type, text, open state and position, and its push topic must be subscribed. The
 * static helpers are shared with PostPhotoTest.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.soundcloud.android.crop.CropImageActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.fragment.PostFragment;
import com.telvonor.mimusops.mobile.fragment.ScanMapFragment;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.concurrent.atomic.AtomicReference;

import backend.Store;

/** J11: posting a text sphere from the map screen; a blank text, a cancelled confirm and a cancelled photo send nothing. */
@RunWith(RobolectricTestRunner.class)
public class PostSphereTest {

	@Test
	public void postATextSphere() {
		Launcher launcher = loggedIn("Carol", "carol@example.org", "secret3");
		// First visit: the tutorial shows, the preview map marks the user's position.
		openPostScreen(launcher);
		hideTutorial(launcher);
		// The preview map is the SupportMapFragment nested in the post fragment; getMapAsync fills
		// the reference once the map is ready, and the wait polls its first marker.
		SupportMapFragment f = (SupportMapFragment) screen(launcher).getChildFragmentManager()
				.findFragmentById(R.id.post_google_map_container);
		AtomicReference<GoogleMap> map = new AtomicReference<>();
		f.getMapAsync(map::set);
		LatLng user = new LatLng(Launcher.LATITUDE, Launcher.LONGITUDE);
		launcher.waitFor("marker at the user", 20000, () -> map.get().getMarkers().get(0).getPosition().equals(user));

		// Three spaces count as blank: after running 300 ms, neither a dialog nor a move away from
		// the post screen is expected.
		launcher.type(R.id.post_build_sphere_text_input, "   ");
		launcher.click(R.id.post_build_sphere_send_button);
		launcher.run(300);
		assertNull(launcher.dialog());
		assertNotNull(launcher.visible(R.id.post_build_sphere_send_button));

		launcher.type(R.id.post_build_sphere_text_input, "Nobody sees this");
		launcher.click(R.id.post_build_sphere_send_button);
		confirm(launcher, DialogInterface.BUTTON_NEGATIVE);
		launcher.waitFor("map", 10000, () -> screen(launcher) instanceof ScanMapFragment);
		// No request tagged "2" may exist after the cancelled confirm.
		assertEquals(0, Launcher.backend().store().requests().stream().filter(r -> r[0].equals("2")).count());

		// Second visit: no tutorial; blue, comments locked, sent.
		openPostScreen(launcher);
		// Running half a second gives the tutorial time to appear, so its absence shows it is not
		// shown on this visit.
		launcher.run(500);
		assertNull(tutorial(launcher));
		launcher.click(R.id.post_color_picker_blue);
		launcher.click(R.id.post_build_sphere_lock_button);
		// A photo whose crop is cancelled goes with nothing; a second tap on the photo area opens
		// the dialog without asking again for the permissions granted at the first.
		PostPhotoTest.takePicture(launcher);
		launcher.waitFor("crop screen", 10000, () -> launcher.top(CropImageActivity.class));
		launcher.click(com.soundcloud.android.crop.R.id.btn_cancel);
		// Once back on the post screen, the last permission request is captured; assertSame later
		// proves that the second tap asked for nothing new.
		PermissionsRequest asked = launcher.waitFor("post screen", 10000, () -> launcher.top(ScanMapActivityImsMobile.class) != null
				&& launcher.visible(R.id.image_post) != null ? shadowOf(launcher.top()).getLastRequestedPermission() : null);
		launcher.click(R.id.image_post);
		launcher.waitFor("photo dialog", 10000, () -> launcher.texts().contains(launcher.app.getString(R.string.choose_way_picture_title)));
		assertSame(asked, shadowOf(launcher.top()).getLastRequestedPermission());
		launcher.dialog().cancel();
		launcher.type(R.id.post_build_sphere_text_input, "Free coffee at the corner");
		launcher.click(R.id.post_build_sphere_send_button);
		confirm(launcher, DialogInterface.BUTTON_POSITIVE);
		// None of the requests tagged "2" may mention media, since the photo's crop was cancelled.
		assertTrue(Launcher.backend().store().requests().stream().filter(r -> r[0].equals("2")).noneMatch(r -> r[1].contains("media")));
		Store.Sphere s = Launcher.backend().store().spheres().get(0);
		assertEquals("Carol", Launcher.backend().store().user(s.owner).pseudo);
		// Type and open state are checked against the values the blue and lock taps are expected
		// to set.
		assertEquals(1, s.type);
		assertEquals("Free coffee at the corner", s.fullContent);
		assertEquals(1, s.openState);
		assertEquals(user, new LatLng(s.latitude, s.longitude));
		// The topic is the hash of "ims_" followed by the sphere's key, built with
		// ImsToolKit.getHash.
		String topic = "/topics/" + ImsToolKit.getHash("ims_" + s.pk);
		launcher.waitFor("push topic", 20000, () -> GcmPubSub.getInstance(launcher.app).getTopics().contains(topic));
	}

	/** A new account logs in through the login form; the map screen's tutorial is dismissed. */
	static Launcher loggedIn(String pseudo, String email, String password) {
		// The account is created through the API first so that the login can succeed; the wait
		// also needs the tutorial present before it is hidden.
		Api.account(pseudo, email, password);
		Launcher launcher = Profiles.start(email, password);
		launcher.waitFor("map screen", 40000, () -> screen(launcher) instanceof ScanMapFragment
				&& launcher.visible(R.id.scan_map_create_ims) != null && tutorial(launcher) != null);
		hideTutorial(launcher);
		return launcher;
	}

	static void openPostScreen(Launcher launcher) {
		launcher.click(R.id.scan_map_create_ims);
		launcher.waitFor("post screen", 10000, () -> screen(launcher) instanceof PostFragment
				&& launcher.visible(R.id.post_build_sphere_send_button) != null);
	}

	/** The fragment shown in the map screen's frame. */
	static Fragment screen(Launcher launcher) {
		ScanMapActivityImsMobile a = launcher.top(ScanMapActivityImsMobile.class);
		// Returns null while the top activity is not the map activity, so waits can poll it before
		// the screen exists.
		return a == null ? null : a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** The first-run tutorial overlay on screen, if any. */
	static ShowcaseView tutorial(Launcher launcher) {
		// Only direct children of the content view are scanned, and a ShowcaseView counts only
		// when it is visible and showing.
		ViewGroup content = launcher.top().findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			if (v instanceof ShowcaseView && v.getVisibility() == View.VISIBLE && ((ShowcaseView) v).isShowing()) {
				return (ShowcaseView) v;
			}
		}
		return null;
	}

	static void hideTutorial(Launcher launcher) {
		// waitFor hands back the overlay once tutorial() is non-null; the second wait makes sure
		// hide() has taken it off screen before the caller goes on.
		launcher.waitFor("tutorial", 5000, () -> tutorial(launcher)).hide();
		launcher.waitFor("tutorial hidden", 5000, () -> tutorial(launcher) == null);
	}

	/** The confirm dialog (OK or Cancel); OK shows the success toast, both go back to the map. */
	static void confirm(Launcher launcher, int button) {
		String confirm = launcher.app.getString(R.string.post_build_sphere_send_confirm_alert);
		launcher.waitFor("confirm dialog", 20000, () -> launcher.texts().contains(confirm));
		((AlertDialog) launcher.dialog()).getButton(button).performClick();
		String success = launcher.app.getString(R.string.post_build_sphere_send_success);
		// Cancel only needs the map back, while OK also needs the success text on screen.
		launcher.waitFor("success toast and map", 20000, () -> screen(launcher) instanceof ScanMapFragment
				&& (button == DialogInterface.BUTTON_NEGATIVE || launcher.texts().contains(success)));
	}
}
