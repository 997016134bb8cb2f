/*
 * Tests the splash screen and where it leads. On a first run it goes to the guide; once the guide
 * is seen it goes straight home. It shows the guide again after the version code goes up, keeps
 * the banner image it downloads, and stops at an exit dialog when there is no SD card. Each test
 * captures the next started intent with a timeout and opens it itself, so the chain of activities
 * is followed one step at a time.
 */
package com.priviren.xcloud.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.activity.GuideActivity;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.WelcomeActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.UpdateServer;

/** A1, A3, A4, A6, A7: the splash screen and its image, the first-run shortcut and guide, and the way on to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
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
	public void firstRunGoesSplashGuideHome() throws Exception {
		WelcomeActivity welcome = phone.open(WelcomeActivity.class);
		// The 8 s timeout leaves room for the splash delay before the next activity starts.
		Intent next = phone.nextStarted(8000);
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(GuideActivity.FROM_ACTION_WELCOME_ACTIVITY, next.getAction());
		assertTrue(welcome.isFinishing());
		// the splash signs in as a guest
		assertTrue(Global.getInstance().isTourist());

		// The guide is opened from the captured intent, so it sees the
		// FROM_ACTION_WELCOME_ACTIVITY action and goes on to the home screen.
		GuideActivity guide = phone.open(next);
		guide.findViewById(R.id.okBtn).performClick();
		next = phone.nextStarted(2000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// the guide was seen: the next start goes straight home, and adds no second shortcut
		welcome = phone.open(WelcomeActivity.class);
		next = phone.nextStarted(8000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, shortcutsAdded());
	}

	/**
	 * Counts every shortcut install broadcast sent so far in the test, across both starts, so a
	 * second start that added one again would give 2.
	 */
	private static long shortcutsAdded() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())).count();
	}

	@Test
	public void newVersionShowsGuideAgainAndGuideFromSettingsOnlyCloses() throws Exception {
		// startToHome runs the first start, so the guide counts as seen for version code 1 before
		// the code is raised to 2.
		phone.startToHome();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
		WelcomeActivity welcome = phone.open(WelcomeActivity.class);
		Intent next = phone.nextStarted(8000);
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		// opened from the side menu, OK only closes the guide and records nothing
		Intent fromSettings = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)
				.setAction(GuideActivity.FROM_ACTION_SETTING_ACTIVITY);
		GuideActivity guide = phone.open(fromSettings);
		guide.findViewById(R.id.okBtn).performClick();
		assertTrue(guide.isFinishing());
		assertNull(phone.nextStarted(500));
		// isShownGuide stays false after the version bump, because the settings path records
		// nothing.
		assertFalse(Global.getInstance().isShownGuide());
	}

	@Test
	public void splashImageComesFromTheBannerServer() throws Exception {
		UpdateServer updateServer = UpdateServer.start();
		try {
			// The saved file must hold exactly these bytes, so the check compares them byte for
			// byte.
			byte[] image = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
			updateServer.setBanner("en", image);
			phone.open(WelcomeActivity.class);
			// The file name ends in the language tag passed to setBanner.
			File background = new File(FileUtil.getSDCardPath() + "/xCloud/.res/welcome_background_en");
			// kept for the next start
			assertTrue(phone.waitFor(5000, () -> background.isFile()
					&& Arrays.equals(image, Phone.read(background))));
		} finally {
			updateServer.stop();
		}
	}

	@Test
	public void noSdCardOffersOnlyExit() throws Exception {
		// This overrides the mounted state that StartPhone set for every test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity welcome = phone.open(WelcomeActivity.class);
		// With no SD card nothing is started within 4 s; the splash only shows its dialog.
		assertNull(phone.nextStarted(4000));
		assertEquals(welcome.getString(R.string.welcome_sdcard_not_available), Phone.dialogMessage());
	}
}
