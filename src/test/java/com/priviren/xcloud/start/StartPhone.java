package com.priviren.xcloud.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.services.impl.ForceUpdateServiceImpl;
import com.priviren.xcloud.services.impl.VersionUpdater;
import com.priviren.xcloud.util.GlobalDataUtil;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.widget.activity.GuideActivity;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.WelcomeActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the phone for the start tests the way Start does: opens screens, lets the main looper and
 * the app's threads run, and follows the screens the program starts.
 */
final class Phone {

	private static final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	private Phone() {
	}

	/**
	 * Each test is a fresh start of the app, but Robolectric keeps the app's static fields between
	 * tests: the stores that hold the previous test's context are dropped, so they open this test's
	 * preferences and databases, and the list of open screens is emptied.
	 */
	static void newProcess() throws Exception {
		setStatic(GlobalDataUtil.class, "instance", null);
		setStatic(SettingUtil.class, "instance", null);
		// a fresh process has no stored preferences open and nobody signed in yet
		for (String name : new String[] { "globalHoldDataPref", "user", "setting" }) {
			Field field = Global.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(Global.getInstance(), null);
		}
		Global.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
		Global.getInstance().getActivityList().clear();
		// the home screen checks for updates once a process
		setStatic(MainActivity.class, "isExecutedForceUpdate", false);
		setStatic(MainActivity.class, "isExecutedAutoUpdateApp", false);
		setStatic(ForceUpdateServiceImpl.class, "isNeedForceUpdateAPK", false);
		setStatic(ForceUpdateServiceImpl.class, "isDownloadedAPK", false);
		VersionUpdater.downloadApk = false;
		// the phone has its SD card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts the program from the launcher and goes on to the home screen, through the guide. */
	static MainActivity startToHome() throws Exception {
		Activity activity = open(WelcomeActivity.class);
		Intent next = nextStarted(activity, 8000);
		if (next != null && GuideActivity.class.getName().equals(next.getComponent().getClassName())) {
			activity = open(next);
			activity.findViewById(R.id.okBtn).performClick();
			next = nextStarted(activity, 2000);
		}
		if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("the start did not reach the home screen: " + next);
		}
		return open(next);
	}

	/** Ends the test's process: the screens still open are closed, so they stop listening to Global. */
	static void endProcess() {
		for (ActivityController<?> controller : controllers) {
			try {
				if (!controller.get().isDestroyed()) {
					controller.pause().stop().destroy();
				}
			} catch (RuntimeException e) {
				// a screen that cannot close cleanly does not stop the others
			}
		}
		controllers.clear();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Moves the screen to the background, as when the user leaves it. */
	static void pause(Activity activity) {
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == activity) {
				controller.pause();
			}
		}
	}

	/** Brings a paused screen back, as when the user returns to it. */
	static void resume(Activity activity) {
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == activity) {
				controller.resume();
			}
		}
	}

	static <T extends Activity> T open(Class<T> cls) throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Runs the main looper for about the given app time while background threads work. */
	static void run(long millis) throws InterruptedException {
		for (long done = 0; done < millis; done += 100) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Waits up to timeoutMillis for the screen that from starts, and returns its intent, or null. */
	static Intent nextStarted(Activity from, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			run(100);
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next == null) {
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (next != null) {
				return next;
			}
		}
		return null;
	}

	/** Waits until check holds, running the looper, for at most timeoutMillis. */
	static boolean waitFor(long timeoutMillis, Check check) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			if (check.holds()) {
				return true;
			}
			run(100);
		}
		return check.holds();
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

	/** The message of the last dialog shown, or null when none is showing. */
	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing() || !(dialog.findViewById(R.id.message) instanceof TextView)) {
			return null;
		}
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	interface Check {
		boolean holds() throws Exception;
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
