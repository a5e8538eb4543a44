/*
 * Logs in as Dave and goes through the privacy choice twice, row 1 and then row 0. Each time it
 * waits for the matching snackbar text, for the profile fragment to come back and for exactly one
 * more request of type 18 to be counted. After each choice the profile is read back through the
 * Api and its "private" field is checked. The last assertion reads the backend store directly.
 */
package com.telvonor.mimusops.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.fragment.ConfidentialityFragment;
import com.telvonor.mimusops.mobile.fragment.NewProfileFragment;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23: the privacy item opens the visibility choice; private, then public again, reach the backend. */
@RunWith(RobolectricTestRunner.class)
public class VisibilityTest {

	@Test
	public void chooseAPrivateThenAPublicProfile() {
		Api dave = Api.account("Dave", "dave@example.org", "secret4");
		Launcher launcher = Profiles.start("dave@example.org", "secret4");
		choose(launcher, 1, R.string.change_visibility_private);
		assertEquals(true, profile(dave).get("private"));
		choose(launcher, 0, R.string.change_visibility_public);
		assertEquals(false, profile(dave).get("private"));
		assertFalse(Launcher.backend().store().userByEmail("dave@example.org").isPrivate);
	}

	private static void choose(Launcher launcher, int row, int snackbar) {
		launcher.click(R.id.tabbar_account);
		launcher.waitFor("own profile", 30000, () -> Profiles.shown(launcher) instanceof NewProfileFragment);
		// The count is taken before the menu action, so the wait below can require exactly one new
		// update.
		long updates = Profiles.sent(18);
		((Toolbar) launcher.visible(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.action_confidentiality, 0);
		// Waits until both rows are laid out, because performItemClick below takes its view from
		// getChildAt(row).
		ListView list = launcher.waitFor("choices", 30000, () -> Profiles.shown(launcher) instanceof ConfidentialityFragment
				&& ((ListView) launcher.visible(R.id.liste_type_profile)).getChildCount() == 2
				? (ListView) launcher.visible(R.id.liste_type_profile) : null);
		// The row index serves as both the position and the id of the click.
		list.performItemClick(list.getChildAt(row), row, row);
		launcher.step();
		String text = launcher.app.getString(snackbar);
		launcher.waitFor("snackbar and profile", 30000, () -> launcher.texts().contains(text)
				&& Profiles.shown(launcher) instanceof NewProfileFragment && Profiles.sent(18) == updates + 1);
	}

	private static JSONObject profile(Api api) {
		return (JSONObject) api.send(MessageType.TYPE_GET_USER_PROFILE, "{}").get("user");
	}
}
