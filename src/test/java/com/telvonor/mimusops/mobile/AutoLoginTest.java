package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.utils.ImsSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: with the e-mail and password hash an earlier login stored, the start logs in by itself. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

	@Test
	public void storedAccountLogsInAtStart() {
		Api.account("Bob", "bob@example.org", "secret2");
		Launcher launcher = new Launcher().storedLogin("bob@example.org", "secret2").launch();
		launcher.waitFor("map screen", 40000, () -> launcher.top(ScanMapActivityImsMobile.class) != null
				&& launcher.visible(R.id.tabbar_map) != null);
		// the screens bound the HTTP and GPS services many times: the app keeps one binding of each
		launcher.run(3000);
		assertEquals(2, shadowOf(launcher.app).getBoundServiceConnections().size());

		// The launcher's intent again, reaching a start screen above the task's root: it hands on
		// to the map screen and closes, and the session stays.
		Activity[] copy = new Activity[1];
		launcher.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityPreCreated(Activity a, Bundle b) {
				if (a instanceof MainActivityImsMobile) {
					shadowOf(a).setIsTaskRoot(false);
					copy[0] = a;
				}
			}
			@Override public void onActivityCreated(Activity a, Bundle b) {}
			@Override public void onActivityStarted(Activity a) {}
			@Override public void onActivityResumed(Activity a) {}
			@Override public void onActivityPaused(Activity a) {}
			@Override public void onActivityStopped(Activity a) {}
			@Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			@Override public void onActivityDestroyed(Activity a) {}
		});
		launcher.launch().run(2000);
		assertTrue(copy[0].isFinishing());
		assertTrue(launcher.top() instanceof ScanMapActivityImsMobile);
		assertTrue(ImsSession.get_instance(launcher.app).getBooleanParameter("IsLoggedIn"));
		assertFalse(Launcher.backend().store().requests().stream().anyMatch(r -> r[0].equals("99")));
	}
}
