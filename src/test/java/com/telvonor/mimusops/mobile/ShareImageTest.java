/*
 * Logs Erin in through PostSphereTest.loggedIn and writes a green JPEG into the app's external
 * cache. The picture is then sent to the map activity as another app's ACTION_SEND with its file
 * URI as the stream. PostPhotoTest.cropAndPost drives the crop and post steps from that point.
 */
package com.telvonor.mimusops.mobile;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** J13: another app shares an image with the map screen: it is cropped and posted as in J12. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareImageTest {

	@Test
	public void shareAnImage() throws Exception {
		Launcher launcher = PostSphereTest.loggedIn("Erin", "erin@example.org", "secret5");
		File picture = new File(launcher.app.getExternalCacheDir(), "shared.jpg");
		Launcher.writePicture(picture, Color.rgb(30, 160, 60));
		// The explicit class name delivers the share to the map activity itself, not through a
		// chooser.
		launcher.startFromOtherApp(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.setClassName(launcher.app, ScanMapActivityImsMobile.class.getName())
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
		PostPhotoTest.cropAndPost(launcher, "Shared from my gallery");
	}
}
