/*
 * Tests the update check against a local UpdateServer stub. One pair of tests covers the automatic
 * check when the home screen opens, for a newer version and for a forced update. The other pair
 * uses the side menu's check button, for the same version and for a server that does not answer.
 * Each result is read from the latest dialog message or toast, which the test polls with waitFor.
 */
package com.priviren.xcloud.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.widget.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.UpdateServer;

/** ST2, ST3: the update check, automatic on the home screen and from the side menu, and the forced update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private StartPhone phone;

	private UpdateServer updateServer;

	@Before
	public void setUp() throws Exception {
		phone = new StartPhone();
		updateServer = UpdateServer.start();
	}

	@After
	public void tearDown() {
		phone.close();
		// updateServer is null here when a test has already stopped it itself.
		if (updateServer != null) {
			updateServer.stop();
		}
		// Clears the server address a test may have set, so it cannot point a later test at a
		// stopped server.
		System.clearProperty(UpdateServer.PROPERTY_UPDATE_SERVER);
	}

	@Test
	public void homeOffersANewerVersion() throws Exception {
		updateServer.setLatestVersion("0.0.0.2", "Faster uploads");
		MainActivity main = phone.startToHome();
		// The expected offer is the update message filled with the version, then a newline, then
		// the server's notes.
		String offer = main.getString(R.string.app_update_msg, "0.0.0.2") + "\nFaster uploads";
		assertTrue(phone.waitFor(3000, () -> offer.equals(Phone.dialogMessage())));
	}

	@Test
	public void homeRequiresAForcedUpdate() throws Exception {
		updateServer.setForceUpdate("0.0.0.3", "This version no longer works");
		phone.startToHome();
		assertTrue(phone.waitFor(3000, () -> "This version no longer works".equals(Phone.dialogMessage())));
		// A forced update must not be dismissable, so its dialog must not be cancelable.
		assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
	}

	@Test
	public void sideMenuFindsNoneForTheSameVersion() throws Exception {
		updateServer.setLatestVersion("0.0.0.1", "");
		MainActivity main = phone.startToHome();
		phone.run(1000);
		main.getSupportFragmentManager().findFragmentById(R.id.sliding_menu_frame).getView()
				.findViewById(R.id.settingCheckUpdateBtn).performClick();
		String latest = main.getString(R.string.app_is_latest_msg);
		assertTrue(phone.waitFor(3000, () -> latest.equals(Phone.dialogMessage())));
	}

	@Test
	public void sideMenuReportsAServerThatDoesNotAnswer() throws Exception {
		// Keeps the stub's address, stops the stub, then names that address in the property, so
		// the check goes to a port where nothing answers.
		String address = updateServer.getBaseUrl();
		updateServer.stop();
		updateServer = null;
		System.setProperty(UpdateServer.PROPERTY_UPDATE_SERVER, address);
		MainActivity main = phone.startToHome();
		main.getSupportFragmentManager().findFragmentById(R.id.sliding_menu_frame).getView()
				.findViewById(R.id.settingCheckUpdateBtn).performClick();
		String error = main.getString(R.string.xcloud_update_net_error_tip);
		assertTrue(phone.waitFor(5000, () -> error.equals(Phone.lastToast())));
		// A failed check shows only a toast and opens no dialog.
		assertEquals(null, Phone.dialogMessage());
	}
}
