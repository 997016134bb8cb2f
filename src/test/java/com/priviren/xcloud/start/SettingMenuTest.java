/*
 * Tests the side menu's "Wi-Fi only" switch and its About entry on a freshly started home screen.
 * The switch test stores a user first, so the app starts as that user rather than as a guest. It
 * then checks the change in three places: the toggle, the Global flag, and the setting row saved
 * under that user's id. A second test shows that a guest's click is refused. All menu views are
 * found through the fragment in the sliding menu frame.
 */
package com.priviren.xcloud.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.database.SettingSqLiteHelper;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.widget.activity.AboutActivity;
import com.priviren.xcloud.widget.activity.MainActivity;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** ST1, ST4: the side menu's "Wi-Fi only" switch, and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingMenuTest {
	private StartPhone phone;

	@Before
	public void setUp() throws Exception {
		phone = new StartPhone();
	}

	@After
	public void tearDown() {
		phone.close();
	}

	@Test
	public void wifiOnlyToggleIsSaved() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// a user who logged in before and is remembered; the phone has no network, so the start signs in offline
		UserSqliteHelper users = new UserSqliteHelper(context);
		// The user row must exist before startToHome, because the start reads the last login user;
		// its id is the key for the setting row read later.
		users.saveOrUpdate(new User("alice", "secret", 0, new Date()));
		long userId = users.getLastLoginUser().getId();
		users.close();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		MainActivity main = phone.startToHome();
		ToggleButton toggle = (ToggleButton) menu(main).findViewById(R.id.settingOnlyWifiTransferToggleBtn);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		assertTrue(toggle.isChecked());
		// The Global flag is set without blocking the click, so the test waits up to 3 s for it
		// rather than reading it at once.
		assertTrue(phone.waitFor(3000, () -> Global.getInstance().isOnlyWifi()));
		// The stored row is read only after the activity is paused, so this checks the setting as
		// written by the time of the pause.
		phone.pause(main);
		assertTrue(savedSetting(userId).isOnlyWifi());

		// back on the menu, turning it off asks first
		phone.resume(main);
		assertTrue(toggle.isChecked());
		// Turning it off does not uncheck at once: the toggle stays checked until the dialog's
		// positive button is pressed.
		toggle.performClick();
		assertTrue(toggle.isChecked());
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertFalse(toggle.isChecked());
		assertTrue(phone.waitFor(1000, () -> !Global.getInstance().isOnlyWifi()));
		phone.pause(main);
		assertFalse(savedSetting(userId).isOnlyWifi());
	}

	@Test
	public void guestMayNotChangeIt() throws Exception {
		MainActivity main = phone.startToHome();
		ToggleButton toggle = (ToggleButton) menu(main).findViewById(R.id.settingOnlyWifiTransferToggleBtn);
		toggle.performClick();
		// The 1500 ms run gives the toast time to be posted before the test reads lastToast.
		phone.run(1500);
		assertFalse(toggle.isChecked());
		assertFalse(Global.getInstance().isOnlyWifi());
		assertEquals(main.getString(R.string.tourist_cant_dothis), Phone.lastToast());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		MainActivity main = phone.startToHome();
		menu(main).findViewById(R.id.settingAboutBtn).performClick();
		Intent next = phone.nextStarted(1000);
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
		// Opening the captured intent shows that About's version text is the label string filled
		// with "1.0".
		AboutActivity about = phone.open(next);
		assertEquals(about.getString(R.string.about_version_lable, "1.0"),
				((TextView) about.findViewById(R.id.aboutLogoTxv)).getText().toString());
	}

	/**
	 * Returns the menu fragment's root view; it throws NullPointerException if no fragment is in
	 * the sliding menu frame.
	 */
	private static View menu(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.sliding_menu_frame).getView();
	}

	/**
	 * Opens its own helper on the application context and closes it in finally, so the helper is
	 * closed even if the read throws.
	 */
	private static Setting savedSetting(long userId) {
		SettingSqLiteHelper settings = new SettingSqLiteHelper(RuntimeEnvironment.getApplication());
		try {
			return settings.getSettingById(userId);
		} finally {
			settings.close();
		}
	}
}
