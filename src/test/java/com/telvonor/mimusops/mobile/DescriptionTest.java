/*
 * Carol opens her own profile and taps action_edit, types a description, then taps action_edit
 * again to save it. The test snapshots how many requests of kinds 18 and 17 were sent, then
 * expects one more 18 and at least one more 17. It also expects the new text in both the session
 * and the store.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;

import com.telvonor.mimusops.mobile.fragment.NewProfileFragment;
import com.telvonor.mimusops.mobile.utils.ImsSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: the edit item lets the user type a new description; the second tap saves it. */
@RunWith(RobolectricTestRunner.class)
public class DescriptionTest {

	@Test
	public void editAndSaveTheDescription() {
		Api.account("Carol", "carol@example.org", "secret3");
		Launcher launcher = Profiles.start("carol@example.org", "secret3");
		launcher.click(R.id.tabbar_account);
		launcher.waitFor("own profile", 30000, () -> Profiles.shown(launcher) instanceof NewProfileFragment
				&& launcher.visible(R.id.action_edit) != null);
		// Taken after the profile is shown, so the later comparisons count only what this edit
		// sends.
		long updates = Profiles.sent(18), profiles = Profiles.sent(17);

		launcher.click(R.id.action_edit);
		launcher.type(R.id.description_profile, "Out for a walk");
		launcher.click(R.id.action_edit);
		String updated = launcher.app.getString(R.string.description_updated);
		launcher.waitFor("description_updated", 10000, () -> launcher.texts().contains(updated));
		// The session holds the new text only once the profile has been fetched again.
		launcher.waitFor("profile reloaded", 30000, () -> Profiles.sent(17) > profiles
				&& "Out for a walk".equals(ImsSession.get_instance(launcher.app).getStringParameter("user_description")));
		assertEquals(updates + 1, Profiles.sent(18));
		assertEquals("Out for a walk", Launcher.backend().store().userByEmail("carol@example.org").description);
	}
}
