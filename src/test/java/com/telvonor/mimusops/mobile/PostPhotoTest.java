/*
 * Logs in a new account, opens the post screen and takes the photo path. The camera choice must
 * launch an image-capture intent, the crop screen's done button must bring back a changed preview,
 * and an OK-confirmed send must leave the upload bar at 100. The backend must have received a
 * "400" request before the first "2" request and stored the sphere's text with a JPEG media
 * record. It must also serve that media's exact bytes from its files path over HTTPS on localhost.
 * PostSphereTest reuses both helpers.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.soundcloud.android.crop.CropImageActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import backend.Store;

/** J12: posting a sphere with a photo from the camera: cropped, uploaded, then served by the files host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostPhotoTest {

	@Test
	public void postWithAPhoto() throws Exception {
		Launcher launcher = PostSphereTest.loggedIn("Dave", "dave@example.org", "secret4");
		PostSphereTest.openPostScreen(launcher);
		PostSphereTest.hideTutorial(launcher);
		// The camera and storage permissions asked are granted, then the dialog: the camera.
		takePicture(launcher);
		cropAndPost(launcher, "Look at this");
	}

	/** A tap on the photo area opens the photo dialog; the user picks the camera. */
	static void takePicture(Launcher launcher) {
		launcher.click(R.id.image_post);
		String title = launcher.app.getString(R.string.choose_way_picture_title);
		launcher.waitFor("photo dialog", 10000, () -> launcher.texts().contains(title));
		ListView choices = ((AlertDialog) launcher.dialog()).getListView();
		// Clicks the first entry of the dialog's list, then steps so the resulting external intent
		// is recorded.
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		launcher.step();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, launcher.external.get(launcher.external.size() - 1).getAction());
	}

	/** The crop screen, the preview, then send and OK: the upload, then the sphere with its media. */
	static void cropAndPost(Launcher launcher, String text) throws Exception {
		launcher.waitFor("crop screen", 10000, () -> launcher.top(CropImageActivity.class));
		// The activity second from the top of the stack lies under the crop screen and holds the
		// post screen's image view; its current drawable is kept to detect the change.
		ImageView preview = launcher.stack.get(launcher.stack.size() - 2).get().findViewById(R.id.image_post);
		Drawable placeholder = preview.getDrawable();
		launcher.click(com.soundcloud.android.crop.R.id.btn_done);
		launcher.waitFor("preview", 20000, () -> launcher.top(ScanMapActivityImsMobile.class) != null
				&& preview.isShown() && preview.getDrawable() != placeholder);
		launcher.type(R.id.post_build_sphere_text_input, text);
		launcher.click(R.id.post_build_sphere_send_button);
		PostSphereTest.confirm(launcher, DialogInterface.BUTTON_POSITIVE);
		// The progress is read right after the confirm helper has returned to the map.
		assertEquals(100, ((ProgressBar) launcher.top().findViewById(R.id.file_progress_bar)).getProgress());

		Store store = Launcher.backend().store();
		List<String> actions = store.requests().stream().map(r -> r[0]).collect(Collectors.toList());
		// indexOf finds the first of each, so this requires a "400" request placed before the
		// first "2".
		assertTrue(actions.indexOf("400") >= 0 && actions.indexOf("400") < actions.indexOf("2"));
		Store.Sphere s = store.spheres().get(0);
		assertEquals(text, s.fullContent);
		Store.Media media = store.media(s.mediaKey);
		assertTrue(media.contentType.startsWith("image/jpeg"));
		// The URL joins the backend's port with the media's stored path; the bytes read must equal
		// those stored.
		try (InputStream in = new URL("https://localhost:" + Launcher.backend().port() + "/web-mobile/files/sd/"
				+ media.path).openStream()) {
			assertArrayEquals(media.bytes, in.readAllBytes());
		}
	}
}
