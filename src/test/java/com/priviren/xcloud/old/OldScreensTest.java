/*
 * Tests the user info, change password, configuration wizard and camera choice screens without
 * PhoneTest. setUp clears cached singletons and the Global preferences by reflection, points the
 * device root property at a temporary folder, fakes Wi-Fi, and logs a registered account in
 * through ConnectionUtil. tearDown takes every screen opened by build or openChangePassword
 * through pause, stop and destroy, then restores the property. Waits run the main looper in 50 ms
 * steps for up to five seconds, and saved settings are read back through the SQLite helpers.
 */
package com.priviren.xcloud.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.activity.CameraChoiceActivity;
import com.priviren.xcloud.activity.ChangePasswordActivity;
import com.priviren.xcloud.activity.ConfigurationWizardActivity;
import com.priviren.xcloud.activity.UserInfoActivity;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.SettingSqLiteHelper;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.util.GlobalDataUtil;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.activity.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowDTConnection;

/**
 * A12, A13, A15, L11: the screens of the older version that the program keeps (user info, change
 * password, first-login wizard, camera chooser), opened by their manifest entries while a user is
 * logged in, against the account stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
	private static final String USER = "w16.tester@example.com";
	private static final String PASSWORD = "secret-w16";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final Global global = Global.getInstance();
	/**
	 * Every controller created in a test, so tearDown can close them all.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * The property's value before the test, or null if it was unset, restored in tearDown.
	 */
	private String formerDeviceRoot;

	@Before
	public void setUp() throws Exception {
		// the stores that held the last test's context open this test's files
		setStatic(GlobalDataUtil.class, "instance", null);
		setStatic(SettingUtil.class, "instance", null);
		// Global's cached preferences are cleared too, then setApplicationContext gives Global
		// this test's application.
		Field pref = Global.class.getDeclaredField("globalHoldDataPref");
		pref.setAccessible(true);
		pref.set(global, null);
		global.setApplicationContext(app);
		// Clears state that an earlier test may have left on the shared Global singleton.
		global.getActivityList().clear();
		global.setLogining(false);
		global.setUser(null);
		// as the welcome screen does at start
		BaseActivity.setRunningNormal(true);
		formerDeviceRoot = System.getProperty("xcloud.device.root");
		// Each test gets a fresh device disk folder, which TemporaryFolder removes afterwards.
		System.setProperty("xcloud.device.root", folder.newFolder("device").getAbsolutePath());
		ShadowDTConnection.reset();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// One connected Wi-Fi info is made both the active network and the TYPE_WIFI entry, then
		// Global recomputes its network type from it.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		global.refreshNetworkType(app);

		// the user has an account and logged in on this phone
		ShadowDTConnection.addAccount(USER, serverPassword(PASSWORD));
		// The account holds the server form of the password while login takes the client-encrypted
		// form. The assert ensures every test starts logged in.
		ConnectionUtil.login(app, USER, PasswordUtils.encryptionPassword(PASSWORD), null, null, true, true);
		assertTrue(global.isLogin());
	}

	@After
	public void tearDown() {
		for (ActivityController<? extends Activity> controller : screens) {
			try {
				// A controller whose screen already finished or was destroyed may throw here, and
				// ignoring that lets the rest be torn down.
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished or destroyed
			}
		}
		// Lets posted work finish before the user and the current activity are cleared.
		run(100);
		global.setUser(null);
		global.setCurActivity(null);
		if (formerDeviceRoot == null) {
			System.clearProperty("xcloud.device.root");
		} else {
			System.setProperty("xcloud.device.root", formerDeviceRoot);
		}
		ShadowDTConnection.reset();
	}

	@Test
	public void thePasswordIsChangedFromUserInfoAndAWrongOldOneIsRefused() {
		UserInfoActivity info = open(UserInfoActivity.class);
		assertEquals(USER, ((TextView) info.findViewById(R.id.userAccountTxv)).getText().toString());

		ChangePasswordActivity change = openChangePassword(info);
		// A wrong old password must give the error toast and close the screen, leaving the
		// account's password unchanged.
		type(change, R.id.oldPassword, "not-the-password");
		type(change, R.id.newPassword, "fresh-w16");
		change.findViewById(R.id.positiveButton).performClick();
		waitForToast(change.getString(R.string.modify_password_old_password_error));
		assertTrue(change.isFinishing());
		assertTrue(ShadowDTConnection.checkAccount(USER, serverPassword(PASSWORD)));

		change = openChangePassword(info);
		type(change, R.id.oldPassword, PASSWORD);
		type(change, R.id.newPassword, "fresh-w16");
		change.findViewById(R.id.positiveButton).performClick();
		waitForToast(change.getString(R.string.chang_password_success));
		// After a correct change, the account accepts the new password and the local user table
		// stores its client-encrypted form.
		assertTrue(ShadowDTConnection.checkAccount(USER, serverPassword("fresh-w16")));
		UserSqliteHelper users = new UserSqliteHelper(app);
		assertEquals(PasswordUtils.encryptionPassword("fresh-w16"), users.getUserByUserName(USER).getPassword());
		users.close();
	}

	@Test
	public void theRememberLoginToggleIsSavedWhenUserInfoIsLeft() {
		ActivityController<UserInfoActivity> controller = build(UserInfoActivity.class);
		// A fresh login starts with remember login on.
		assertTrue(savedSetting().isRememberLogin());

		controller.get().findViewById(R.id.rememberLoginBtn).performClick();
		// The change is expected in storage and in Global only once the screen is paused.
		controller.pause();
		assertFalse(savedSetting().isRememberLogin());
		assertFalse(global.isRememberLogin());
	}

	@Test
	public void theWizardSavesThePhotoUploadChoiceAndOpensTheHome() {
		ConfigurationWizardActivity wizard = open(ConfigurationWizardActivity.class);
		((CheckBox) wizard.findViewById(R.id.openPhotoPassCBox)).setChecked(true);
		wizard.findViewById(R.id.startBtn).performClick();

		// The setting is checked at once, while Global's photo upload flag is polled until it
		// turns on.
		assertTrue(savedSetting().isPhotoPass());
		waitFor("the photo upload turned on", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return global.isPhotoPass();
			}
		});
		Intent next = shadowOf(wizard).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void theChosenCameraIsSavedAsTheDefault() {
		ActivityController<CameraChoiceActivity> controller = build(CameraChoiceActivity.class);
		CameraChoiceActivity choice = controller.get();
		choice.findViewById(R.id.setDefaultCameraCBox).performClick();
		// Ticking the default box shows the reset tip as the latest toast.
		assertEquals(choice.getString(R.string.camera_choice_reset_camera_tip), ShadowToast.getTextOfLatestToast());
		choice.findViewById(R.id.otherCameraLayout).performClick();
		assertTrue(choice.isFinishing());
		assertEquals(CameraChoiceActivity.RESULT_CODE, shadowOf(choice).getResultCode());

		// leaving the screen saves the choice
		controller.pause();
		// Picking the other camera and leaving the screen is expected to store 2 in both the saved
		// setting and Global.
		assertEquals(2, savedSetting().getDefaultCamera());
		assertEquals(2, global.getDefaultCamera());
	}

	private ChangePasswordActivity openChangePassword(UserInfoActivity info) {
		// The row click must start ChangePasswordActivity. That intent is then built into a real
		// screen with setup and recorded for teardown.
		info.findViewById(R.id.changePasswordLayout).performClick();
		Intent next = shadowOf(info).getNextStartedActivity();
		if (next == null || !ChangePasswordActivity.class.getName().equals(next.getComponent().getClassName())) {
			fail("expected the change password screen, got " + next);
		}
		ActivityController<ChangePasswordActivity> controller = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup();
		screens.add(controller);
		return controller.get();
	}

	/** The setting of the logged-in user as stored on the phone. */
	private Setting savedSetting() {
		SettingSqLiteHelper settings = new SettingSqLiteHelper(app);
		// global.getUser() must be non-null, so this works only while logged in; the helper is
		// closed after each read.
		Setting setting = settings.getSettingById(global.getUser().getId());
		settings.close();
		return setting;
	}

	private <T extends Activity> T open(Class<T> cls) {
		return build(cls).get();
	}

	/** Opens a screen by its manifest entry (create, start, resume). */
	private <T extends Activity> ActivityController<T> build(Class<T> cls) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(app, cls)).setup();
		screens.add(controller);
		// Lets work that the screen posts during start-up run before the test touches it.
		run(100);
		return controller;
	}

	private static String serverPassword(String password) {
		// Applies getRealEncryptionPassword to the client-encrypted form, giving the form the
		// account store holds.
		return PasswordUtils.getRealEncryptionPassword(PasswordUtils.encryptionPassword(password));
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private void waitForToast(final String text) {
		waitFor("the toast \"" + text + "\"", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private void waitFor(String what, BooleanSupplier condition) {
		// Five seconds of wall time. On timeout, fail names what was awaited and the latest toast.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
			}
			run(50);
		}
	}

	private void run(long ms) {
		// Each round sleeps 10 ms of real time and advances the main looper 50 ms. run(100) is two
		// rounds, 20 ms real and 100 ms of looper time, while run(50) is one.
		for (long done = 0; done < ms; done += 50) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/**
	 * Sets a private static field by reflection; setUp passes null to drop cached instances.
	 */
	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
