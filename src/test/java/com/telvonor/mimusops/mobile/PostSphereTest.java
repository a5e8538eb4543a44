package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.fragment.PostFragment;
import com.telvonor.mimusops.mobile.fragment.ScanMapFragment;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import backend.Store;

/** J11: posting a text sphere from the map screen; a blank text and a cancelled confirm send nothing. */
@RunWith(RobolectricTestRunner.class)
public class PostSphereTest {

	@Test
	public void postATextSphere() {
		Launcher launcher = loggedIn("Carol", "carol@example.org", "secret3");
		hideTutorial(launcher);

		// The post screen: its tutorial shows on the first visit, its map marks the user's position.
		openPostScreen(launcher);
		assertNotNull(tutorial(launcher));
		hideTutorial(launcher);
		GoogleMap map = previewMap(launcher);
		launcher.waitFor("marker at the user", 20000, () -> map.getMarkers().size() == 1
				&& Math.abs(map.getMarkers().get(0).getPosition().latitude - Launcher.LATITUDE) < 1e-6
				&& Math.abs(map.getMarkers().get(0).getPosition().longitude - Launcher.LONGITUDE) < 1e-6);

		// A blank text without a photo sends nothing.
		launcher.type(R.id.post_build_sphere_text_input, "   ");
		launcher.click(R.id.post_build_sphere_send_button);
		launcher.run(300);
		assertNull(launcher.dialog());
		assertNotNull(launcher.visible(R.id.post_build_sphere_send_button));

		// Cancel at the confirm dialog sends nothing and goes back to the map.
		launcher.type(R.id.post_build_sphere_text_input, "Nobody sees this");
		launcher.click(R.id.post_build_sphere_send_button);
		confirm(launcher, DialogInterface.BUTTON_NEGATIVE);
		launcher.waitFor("map", 10000, () -> screen(launcher) instanceof ScanMapFragment);
		assertEquals(0, spheres());

		// Second visit: no tutorial. Blue, locked, sent.
		openPostScreen(launcher);
		launcher.run(500);
		assertNull(tutorial(launcher));
		launcher.click(R.id.post_color_picker_blue);
		launcher.click(R.id.post_build_sphere_lock_button);
		launcher.type(R.id.post_build_sphere_text_input, "Free coffee at the corner");
		launcher.click(R.id.post_build_sphere_send_button);
		confirm(launcher, DialogInterface.BUTTON_POSITIVE);
		String success = launcher.app.getString(R.string.post_build_sphere_send_success);
		launcher.waitFor("success toast", 20000, () -> launcher.texts().contains(success));
		launcher.waitFor("map", 10000, () -> screen(launcher) instanceof ScanMapFragment);

		Store store = Launcher.backend().store();
		Store.Sphere s = store.spheres().get(0);
		assertEquals(1, spheres());
		assertEquals("Carol", store.user(s.owner).pseudo);
		assertEquals(1, s.type);
		assertEquals("Free coffee at the corner", s.fullContent);
		assertEquals(1, s.openState);
		assertEquals(Launcher.LATITUDE, s.latitude, 1e-6);
		assertEquals(Launcher.LONGITUDE, s.longitude, 1e-6);
		String topic = "/topics/" + ImsToolKit.getHash("ims_" + s.pk);
		launcher.waitFor("push topic", 20000, () -> GcmPubSub.getInstance(launcher.app).getTopics().contains(topic));
	}

	/** A new account logs in through the login form and lands on the map screen with its tutorial. */
	static Launcher loggedIn(String pseudo, String email, String password) {
		Api.account(pseudo, email, password);
		Launcher launcher = new Launcher().launch();
		launcher.waitFor("login form", 30000, () -> launcher.visible(R.id.user_email));
		launcher.type(R.id.user_email, email);
		launcher.type(R.id.user_password, password);
		launcher.click(R.id.login_validate_button);
		launcher.waitFor("map screen", 40000, () -> screen(launcher) instanceof ScanMapFragment
				&& launcher.visible(R.id.scan_map_create_ims) != null && tutorial(launcher) != null);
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
		return a == null ? null : a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** The first-run tutorial overlay on screen, if any. */
	static ShowcaseView tutorial(Launcher launcher) {
		ViewGroup decor = launcher.top().findViewById(android.R.id.content);
		for (int i = 0; i < decor.getChildCount(); i++) {
			View v = decor.getChildAt(i);
			if (v instanceof ShowcaseView && v.getVisibility() == View.VISIBLE && ((ShowcaseView) v).isShowing()) {
				return (ShowcaseView) v;
			}
		}
		return null;
	}

	static void hideTutorial(Launcher launcher) {
		tutorial(launcher).hide();
		launcher.waitFor("tutorial hidden", 5000, () -> tutorial(launcher) == null);
	}

	static GoogleMap previewMap(Launcher launcher) {
		SupportMapFragment f = launcher.waitFor("preview map", 10000, () -> (SupportMapFragment) screen(launcher)
				.getChildFragmentManager().findFragmentById(R.id.post_google_map_container));
		AtomicReference<GoogleMap> map = new AtomicReference<>();
		f.getMapAsync(map::set);
		return launcher.waitFor("map ready", 10000, map::get);
	}

	static void confirm(Launcher launcher, int button) {
		String confirm = launcher.app.getString(R.string.post_build_sphere_send_confirm_alert);
		launcher.waitFor("confirm dialog", 20000, () -> launcher.texts().contains(confirm));
		((AlertDialog) launcher.dialog()).getButton(button).performClick();
		launcher.step();
	}

	static long spheres() {
		return Launcher.backend().store().requests().stream().filter(r -> r[0].equals("2")).count();
	}
}
