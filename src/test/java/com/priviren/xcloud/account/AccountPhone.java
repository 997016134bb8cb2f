package com.priviren.xcloud.account;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.SettingSqLiteHelper;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.util.GlobalDataUtil;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.activity.GuideActivity;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.WelcomeActivity;
import com.priviren.xcloud.widget.activity.XCloudSyncOpenSetActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowDTConnection;

/**
 * The phone around the program in the account and device tests: a fresh start of the app on
 * Wi-Fi with its SD card, the account server and the user's device played by ShadowDTConnection
 * (its disk a folder of the test), screens opened the way the program opens them, and the
 * program's shared state put back at the end, since Robolectric keeps static state between tests.
 */
class AccountPhone {
	static final String USER = "w8.tester@example.com";
	static final String PASSWORD = "secret-w8";

	final Application app = RuntimeEnvironment.getApplication();
	final Global global = Global.getInstance();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private final String formerDeviceRoot = System.getProperty("xcloud.device.root");

	AccountPhone(File deviceRoot) throws Exception {
		// the stores that held the last test's context open this test's files
		setStatic(GlobalDataUtil.class, "instance", null);
		setStatic(SettingUtil.class, "instance", null);
		Field pref = Global.class.getDeclaredField("globalHoldDataPref");
		pref.setAccessible(true);
		pref.set(global, null);
		global.setApplicationContext(app);
		global.getActivityList().clear();
		global.setLogining(false);
		global.setConnecting(false, null);
		global.setUser(null);
		Field lanCache = DeviceServiceImpl.class.getDeclaredField("lanDeviceListCache");
		lanCache.setAccessible(true);
		lanCache.set(DeviceServiceImpl.getInstance(), new ArrayList<Device>());
		DeviceServiceImpl.getInstance().setUserDeviceListCache(new ArrayList<Device>());
		// the home screen checks for updates once a process; that is not what these tests try
		setStatic(MainActivity.class, "isExecutedForceUpdate", true);
		setStatic(MainActivity.class, "isExecutedAutoUpdateApp", true);
		BaseActivity.setRunningNormal(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		System.setProperty("xcloud.device.root", deviceRoot.getAbsolutePath());
		ShadowDTConnection.reset();
		setWifi(true);
		// the user walked through the home screen's first-run tips before
		global.loadGlobalConfigFromPref();
		global.setShownMainGuide(true);
		global.saveGlobalConfigToPref();
	}

	/** The server form of a password, as the app sends it. */
	static String serverPassword(String password) {
		return PasswordUtils.getRealEncryptionPassword(PasswordUtils.encryptionPassword(password));
	}

	/** An account on the server that may reach the stand-in's device. */
	void addAccountWithDevice() {
		ShadowDTConnection.addAccount(USER, serverPassword(PASSWORD));
		ShadowDTConnection.bindDevice(USER);
	}

	/** A user who logged in on this phone before and asked to stay logged in. */
	void rememberUser() {
		UserSqliteHelper users = new UserSqliteHelper(app);
		users.saveOrUpdate(new User(USER, PasswordUtils.encryptionPassword(PASSWORD), 1, new Date()));
		long id = users.getUserByUserName(USER).getId();
		users.close();
		Setting setting = SettingUtil.newDefaultSetting();
		setting.setId(id);
		setting.setRememberLogin(true);
		SettingSqLiteHelper settings = new SettingSqLiteHelper(app);
		settings.saveSetting(setting);
		settings.close();
	}

	void setWifi(boolean isOn) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(isOn ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, isOn);
		shadowOf(cm).setActiveNetworkInfo(isOn ? wifi : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		global.refreshNetworkType(app);
	}

	/** Starts the program from the launcher and goes on to the home screen, through the guide. */
	MainActivity startToHome() {
		Activity activity = open(new Intent(app, WelcomeActivity.class));
		Intent next = nextStarted(8000);
		if (next != null && GuideActivity.class.getName().equals(next.getComponent().getClassName())) {
			activity = open(next);
			activity.findViewById(R.id.okBtn).performClick();
			next = nextStarted(3000);
		}
		if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
			fail("the start did not reach the home screen: " + next);
		}
		return open(next);
	}

	/** Opens a screen the program started (create, start, resume). */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
			screens.add(controller);
			run(100);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the screen the program starts next, waiting for it at most timeoutMs. */
	<T extends Activity> T openNext(Class<T> expected, long timeoutMs) {
		Intent next = nextStarted(timeoutMs);
		if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + next);
		}
		return open(next);
	}

	/** Hands the result of a screen that finished back to the screen that started it, as Android does. */
	void deliverResult(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		run(100);
	}

	/**
	 * The next screen the program started, from any context, or null. The offer to turn on photo
	 * backup that a new connection brings up (XCloudSyncOpenSetActivity) is left unopened.
	 */
	Intent nextStarted(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			run(100);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				for (ActivityController<? extends Activity> controller : screens) {
					next = shadowOf(controller.get()).getNextStartedActivity();
					if (next != null) {
						break;
					}
				}
			}
			if (next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(XCloudSyncOpenSetActivity.class.getName())) {
				continue;
			}
			if (next != null || System.currentTimeMillis() > end) {
				return next;
			}
		}
	}

	/** Runs the main looper for about the given time while the app's threads work. */
	void run(long ms) {
		for (long done = 0; done < ms; done += 50) {
			sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Waits until the condition holds, running the looper; fails with what was awaited. */
	void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting: " + what);
			}
			run(50);
		}
	}

	/** Waits for a toast with this text. */
	void waitForToast(final String text, long timeoutMs) {
		waitFor("the toast \"" + text + "\" (last: " + lastToast() + ")", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return text.equals(lastToast());
			}
		}, timeoutMs);
	}

	/** The text of the last toast, shown in the app's own toast view or as a plain toast. */
	static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		if (toast.getView() != null && toast.getView().findViewById(R.id.toastTxv) instanceof TextView) {
			return ((TextView) toast.getView().findViewById(R.id.toastTxv)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** The message of the dialog on screen, or null. */
	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing() || !(dialog.findViewById(R.id.message) instanceof TextView)) {
			return null;
		}
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Closes the screens and puts the connection and the user back. */
	void close() {
		for (ActivityController<? extends Activity> controller : screens) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished or destroyed
			}
		}
		screens.clear();
		run(100);
		if (global.isConnected()) {
			ConnectionUtil.disConnect(app);
		}
		global.setUser(null);
		global.setCurActivity(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** At the end of a test: close, and give the device stand-in back its former disk. */
	void finish() {
		close();
		if (formerDeviceRoot == null) {
			System.clearProperty("xcloud.device.root");
		} else {
			System.setProperty("xcloud.device.root", formerDeviceRoot);
		}
		ShadowDTConnection.reset();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
