package com.priviren.xcloud.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.util.GlobalDataUtil;
import com.priviren.xcloud.util.SettingUtil;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the phone for the start tests the way Start does: opens screens, lets the main looper and
 * the app's threads run, and follows the screens the program starts.
 */
final class Phone {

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
		Field pref = Global.class.getDeclaredField("globalHoldDataPref");
		pref.setAccessible(true);
		pref.set(Global.getInstance(), null);
		Global.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
		Global.getInstance().getActivityList().clear();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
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

	interface Check {
		boolean holds() throws Exception;
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
