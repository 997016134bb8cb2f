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
import com.priviren.xcloud.R;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.activity.GuideActivity;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.WelcomeActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.UpdateServer;

/** A1, A3, A6, A7: the splash screen and its image, the first-run guide and the way on to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Before
	public void setUp() throws Exception {
		Phone.newProcess();
	}

	@After
	public void tearDown() {
		Phone.endProcess();
	}

	@Test
	public void firstRunGoesSplashGuideHome() throws Exception {
		WelcomeActivity welcome = Phone.open(WelcomeActivity.class);
		Intent next = Phone.nextStarted(welcome, 8000);
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(GuideActivity.FROM_ACTION_WELCOME_ACTIVITY, next.getAction());
		assertTrue(welcome.isFinishing());
		// the splash signs in as a guest
		assertTrue(Global.getInstance().isTourist());

		GuideActivity guide = Phone.open(next);
		guide.findViewById(R.id.okBtn).performClick();
		next = Phone.nextStarted(guide, 2000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// the guide was seen: the next start goes straight home
		welcome = Phone.open(WelcomeActivity.class);
		next = Phone.nextStarted(welcome, 8000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void newVersionShowsGuideAgainAndGuideFromSettingsOnlyCloses() throws Exception {
		Phone.startToHome();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
		WelcomeActivity welcome = Phone.open(WelcomeActivity.class);
		Intent next = Phone.nextStarted(welcome, 8000);
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		// opened from the side menu, OK only closes the guide and records nothing
		Intent fromSettings = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)
				.setAction(GuideActivity.FROM_ACTION_SETTING_ACTIVITY);
		GuideActivity guide = Phone.open(fromSettings);
		guide.findViewById(R.id.okBtn).performClick();
		assertTrue(guide.isFinishing());
		assertNull(Phone.nextStarted(guide, 500));
		assertFalse(Global.getInstance().isShownGuide());
	}

	@Test
	public void splashImageComesFromTheBannerServer() throws Exception {
		UpdateServer updateServer = UpdateServer.start();
		try {
			byte[] image = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
			updateServer.setBanner("en", image);
			Phone.open(WelcomeActivity.class);
			File background = new File(FileUtil.getSDCardPath() + "/xCloud/.res/welcome_background_en");
			// kept for the next start
			assertTrue(Phone.waitFor(5000, () -> background.isFile()
					&& Arrays.equals(image, Files.readAllBytes(background.toPath()))));
		} finally {
			updateServer.stop();
		}
	}

	@Test
	public void noSdCardOffersOnlyExit() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity welcome = Phone.open(WelcomeActivity.class);
		assertNull(Phone.nextStarted(welcome, 4000));
		assertEquals(welcome.getString(R.string.welcome_sdcard_not_available), Phone.dialogMessage());
	}
}
