/*
 * Drives the app under Robolectric from tests. Every wait goes through waitFor, which pumps the
 * main looper and runs the services the app asked to start, sleeping real time between checks so
 * the app's own threads can work. Screens and services started here are kept in screens and
 * services, so pause, leave and close can reach their controllers; device files written here are
 * kept in deviceFiles for removal. Tests call freshProcess before building a Phone and close at
 * the end, and close's order lets each step rely on the one before. Subclasses override
 * runsService or call runAppClockOnWaits to change how waits advance the app.
 */
package com.priviren.xcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.SettingSqLiteHelper;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.interfaces.OnUserAutoLoginAndConnectEndListener;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.LongConnectManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.util.GlobalDataUtil;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.activity.GuideActivity;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.WelcomeActivity;
import com.priviren.xcloud.widget.activity.XCloudSyncOpenSetActivity;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowDTConnection;

/**
 * The phone around the program in the tests: its storage, its network, Android's part in running
 * the screens and services the program starts (Robolectric only records startService), the user's
 * login to the device stand-in (ShadowDTConnection), and the program's shared state put back at
 * the end, since Robolectric keeps static state from test to test. The areas add what only they
 * need in subclasses.
 */
public class Phone {

	public final Application app = RuntimeEnvironment.getApplication();
	public final Global global = Global.getInstance();
	/**
	 * Controllers of the screens opened here, in opening order; controllerOf finds a screen by
	 * identity, and nextStarted also reads each screen's started intents.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * One controller per service class, kept in order of first run so destroyServices can tear
	 * down the last-started first; startService reuses an entry, so a second start only delivers
	 * onStartCommand.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	private final List<File> deviceFiles = new ArrayList<File>();
	/**
	 * Shared by every startCommand call and incremented before each one, so the first start id is
	 * 1 and ids keep rising across all services.
	 */
	private int startId;
	/**
	 * Set by runAppClockOnWaits. It switches passTime to the accelerated looper clock, makes open
	 * run 100 ms instead of pumping, and makes the default runsService refuse every service.
	 */
	private boolean appClockRuns;

	/**
	 * A fresh start of the program: the stores that hold an earlier test's context are dropped, so
	 * they open this test's preferences and databases, and the list of open screens is emptied.
	 */
	public static void freshProcess() {
		// Nulling the singletons makes their next getInstance build new ones against the current
		// application; Global itself is kept, and only its cached preferences field is cleared.
		setStatic(GlobalDataUtil.class, "instance", null);
		setStatic(SettingUtil.class, "instance", null);
		setField(Global.getInstance(), "globalHoldDataPref", null);
		// Set after the preferences field is cleared, so this test's application is the context
		// Global holds when the preferences are next needed.
		Global.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
		// The list lives in the kept Global, so screens of an earlier test would otherwise stay
		// listed.
		Global.getInstance().getActivityList().clear();
	}

	/**
	 * What the application and the launcher screen do when the program starts, for tests that do
	 * not start it from the launcher: the settings loaded, the network read, the start marked normal.
	 */
	public void startProgram() {
		// A connection left by an earlier step is closed before the config is reloaded, so the
		// start does not begin already connected.
		if (global.isConnected()) {
			ConnectionUtil.disConnect(app);
		}
		// loadGlobalConfigFromPref takes no context argument, so the context must be set on Global
		// before it runs.
		global.setApplicationContext(app);
		global.loadGlobalConfigFromPref();
		global.refreshNetworkType(app);
		BaseActivity.setRunningNormal(true);
	}

	/** The phone's SD card: mounted, with room. */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowStatFs takes the total, free and available block counts for the path; half the
		// blocks are free, so space checks on the card see room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
	}

	/**
	 * The phone's SD card as an empty folder next to the device's disk (one name for every test of
	 * an area, so the paths the program keeps in statics stay valid).
	 */
	public static File mountEmptyStorage(String folderName) {
		// Resolves the device root property to an absolute path and takes its parent. With the
		// default "target/device" and folder "sd", the card is <working dir>/target/sd.
		File storage = new File(new File(System.getProperty("xcloud.device.root", "target/device")).getAbsoluteFile()
				.getParentFile(), folderName);
		// Wiped and recreated so each test starts with an empty card, even though the folder name
		// is reused.
		delete(storage);
		storage.mkdirs();
		// The directory is set before the state, so code that sees the card mounted then finds it
		// at this folder.
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return storage;
	}

	/**
	 * Sets the active network (a ConnectivityManager type, or -1 for none) and, with broadcast,
	 * sends the connectivity broadcast the system sends.
	 */
	public void setNetwork(int type, boolean broadcast) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Arguments are state, type, subType, isAvailable and isConnected. Each network is
		// available but is connected only when it is the chosen type, so with -1 both come out
		// disconnected.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(type == ConnectivityManager.TYPE_WIFI ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				type == ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(type == ConnectivityManager.TYPE_MOBILE ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				type == ConnectivityManager.TYPE_MOBILE);
		// The active network first: setting none clears the networks of every type.
		shadowOf(cm).setActiveNetworkInfo(type == ConnectivityManager.TYPE_WIFI ? wifi
				: type == ConnectivityManager.TYPE_MOBILE ? mobile : null);
		// Both per-type entries are set after the active one, so queries by type agree with it;
		// TYPE_MOBILE, for example, leaves Wi-Fi listed but disconnected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		if (broadcast) {
			// The broadcast is only queued; the idle after it runs the receivers on the main
			// looper, so the app has reacted by the time setNetwork returns.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
		}
	}

	/** Wi-Fi as the active network; the phone's other networks stay as they are. */
	public void setActiveWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active entry changes, so per-type queries may still report the networks set
		// before.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The server form of a password, as the app sends it. */
	public static String serverPassword(String password) {
		// Applies the app's two password steps in its order, encryptionPassword first, giving the
		// form addAccountWithDevice takes as serverPassword.
		return PasswordUtils.getRealEncryptionPassword(PasswordUtils.encryptionPassword(password));
	}

	/** An account on the server whose device the stand-in plays. */
	public static void addAccountWithDevice(String user, String serverPassword) {
		ShadowDTConnection.addAccount(user, serverPassword);
		ShadowDTConnection.bindDevice(user);
	}

	/**
	 * Logs the user in and connects the device found on the LAN, as the device list and login
	 * screens do (the password as the login screen passes it on).
	 */
	public void login(String user, String password) {
		// The LAN device list is fetched first so that a device is known when ConnectionUtil.login
		// connects.
		DeviceServiceImpl.getInstance().getLanDeviceList(app, false, null, null);
		// One-element array because the anonymous listener can only write through a final
		// reference. The assertion below needs the callback to have run before login returns;
		// otherwise result[0] is null and the test fails.
		final LoginResult[] result = new LoginResult[1];
		ConnectionUtil.login(app, user, password, new OnUserAutoLoginAndConnectEndListener() {
			public void onUserAutoLoginAndConnectEnd(LoginResult loginResult, User loggedIn) {
				result[0] = loginResult;
			}
		});
		assertEquals(LoginResult.SUCCESS_AND_CONNECTED, result[0]);
	}

	/**
	 * A user who logged in on this phone before and asked to stay logged in, with the password as
	 * the login saved it.
	 */
	public void rememberUser(String user, String savedPassword) {
		UserSqliteHelper users = new UserSqliteHelper(app);
		// The user is read back by name after saving to get the id that the setting row is keyed
		// by.
		users.saveOrUpdate(new User(user, savedPassword, 1, new Date()));
		Setting setting = SettingUtil.newDefaultSetting();
		setting.setId(users.getUserByUserName(user).getId());
		users.close();
		setting.setRememberLogin(true);
		SettingSqLiteHelper settings = new SettingSqLiteHelper(app);
		settings.saveSetting(setting);
		settings.close();
	}

	/** Waits for the storage check to report the connected device's disk mounted. */
	public void waitForDeviceStorage() {
		waitFor("the device's storage is mounted", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Null-checked on each poll because there is no connected device until the
				// connection is made; the limit is 15 s.
				return global.getCurConnectedDevice() != null
						&& global.getCurConnectedDevice().getRemoteStorageMountStatus() == RemoteStorageMountStatus.STATUS_MOUNTED;
			}
		}, 15000);
	}

	/**
	 * The scan of the phone's media that the program starts with (the launcher screen asks the
	 * local inspect service for it), run to its end.
	 */
	public void scanMedia() {
		Intent intent = new Intent(app, LocalInspectService.class);
		// The extra asks for every file type. startService only records the intent, and the pump
		// inside waitFor is what runs LocalInspectService.
		intent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "all");
		app.startService(intent);
		waitFor("the media scan", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !LocalInspectService.isScanning();
			}
		});
	}

	/**
	 * For tests of screens alone: while the phone waits, the app's clock runs five times faster
	 * than real time, and the services the program starts are left unrun.
	 */
	protected void runAppClockOnWaits() {
		appClockRuns = true;
	}

	/** Whether the phone runs a service the program starts; the areas leave out what they do not try. */
	protected boolean runsService(Class<?> cls) {
		// This default ignores cls, so every service runs unless the app clock is on; subclasses
		// override it to choose classes.
		return !appClockRuns;
	}

	/** Runs the main looper and the services the program asked Android to start. */
	public void pump() {
		// Idles first so main-looper work that starts services has run before the started list is
		// read.
		idle();
		Intent intent;
		// Each call consumes one recorded intent, and the loop runs until none is left. Services
		// started by services run here are therefore also run: A's onStartCommand starting B gets
		// B run in the same pump.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
			idle();
		}
	}

	/** Runs the main looper only; services started meanwhile wait for the next pump. */
	public void idle() {
		// Runs only the main looper's queued work; background threads are not waited for, which is
		// why waits also sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		// An intent without a component names no class to build, so it is dropped.
		if (intent.getComponent() == null) {
			return;
		}
		try {
			// An unknown class name fails the test as an AssertionError.
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (!runsService(cls)) {
				return;
			}
			ServiceController<? extends Service> service = services.get(cls);
			if (service == null) {
				// create runs once per class; later starts reuse the live controller, as Android
				// reuses a running service.
				service = Robolectric.buildService(cls, intent).create();
				services.put(cls, service);
			}
			// withIntent sets this start's intent, so onStartCommand sees its extras; the flags
			// are 0.
			service.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** True once the program runs the service (started the way it starts it). */
	public boolean isRunning(Class<? extends Service> cls) {
		// Also true for services created by boundService, which share the map; false again after
		// destroyServices.
		return services.containsKey(cls);
	}

	/** A service the program binds to, created as Android creates it for the first binding. */
	public <T extends Service> T boundService(Class<T> cls) {
		// Builds a new controller on every call and replaces any entry for cls, so a second call
		// yields a different instance.
		ServiceController<T> service = Robolectric.buildService(cls).create();
		services.put(cls, service);
		// Registers the binder from onBind, so a later bindService to this component connects to
		// this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
				service.get().onBind(new Intent(app, cls)));
		return service.get();
	}

	/** Lets the program run for about the given time. */
	private void passTime(long ms) {
		// With the app clock, passTime(50) sleeps 10 ms of real time and advances the looper 50
		// ms, the fivefold rate; started services are not pumped.
		if (appClockRuns) {
			sleep(ms / 5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		} else {
			// Without it, real time passes and then pump lets the main looper and the started
			// services catch up.
			sleep(ms);
			pump();
		}
	}

	/** Lets the program run for a while, for checks that something does not happen. */
	public void run(long ms) {
		// Goes in 50 ms steps, rounded up: run(100) takes two steps, and run(120) takes three (0,
		// 50, 100), so 150 ms.
		for (long done = 0; done < ms; done += 50) {
			passTime(50);
		}
	}

	/** Lets the program's clock run on, as when the user waits. */
	public void runFor(Duration time) {
		// Advances the looper clock with no real sleep, running the delayed posts due in that
		// span, then pumps services.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		pump();
	}

	/** Lets the program run until the condition holds, at most timeoutMs; tells whether it holds. */
	public boolean waitFor(long timeoutMs, BooleanSupplier condition) {
		// The deadline is in real time. With the app clock each 50 ms step sleeps only 10 ms, so
		// the app sees roughly five times timeoutMs.
		long end = System.currentTimeMillis() + timeoutMs;
		// One pump before the first check lets queued work settle, so a condition already met
		// after it returns true at once.
		pump();
		while (!condition.getAsBoolean()) {
			// The deadline is checked only after a false condition, so a condition met on the last
			// check still counts as success.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			passTime(50);
		}
		return true;
	}

	/** Lets the program run until the condition holds; fails with what was awaited. */
	public void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		if (!waitFor(timeoutMs, condition)) {
			// fail throws an AssertionError naming the wait, for example "timed out waiting for
			// the media scan".
			fail("timed out waiting for " + what);
		}
	}

	/** The same, for at most 20 s. */
	public void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 20000);
	}

	/** Starts a screen the way the program starts it (setup: create, start, resume). */
	public <T extends Activity> T open(Class<T> cls, Intent intent) {
		// A null intent is replaced by an explicit one for cls, and setup runs the lifecycle up to
		// resumed.
		ActivityController<T> controller = Robolectric.buildActivity(cls,
				intent != null ? intent : new Intent(app, cls)).setup();
		screens.add(controller);
		// With the app clock, 100 ms of program time lets delayed posts from the screen's start
		// fire; otherwise pump also runs the services the screen started.
		if (appClockRuns) {
			run(100);
		} else {
			pump();
		}
		return controller.get();
	}

	public <T extends Activity> T open(Class<T> cls) {
		return open(cls, null);
	}

	/** Starts the screen an intent of the program names. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T open(Intent started) {
		try {
			// The intent must name its component. The class is loaded by name and opened with the
			// intent itself, so its extras reach the screen.
			return open((Class<T>) Class.forName(started.getComponent().getClassName()), started);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the next screen the program opens, checks it and starts it as Android would. */
	public <T extends Activity> T follow(Class<T> expected) {
		final Intent[] next = new Intent[1];
		waitFor(expected.getSimpleName() + " opened", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Each poll consumes one recorded start, and only starts made on the application
				// are seen here, unlike in nextStarted.
				next[0] = shadowOf(app).getNextStartedActivity();
				return next[0] != null;
			}
		});
		// Compared by full class name, so a different screen fails here, with its intent already
		// consumed.
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return open(next[0]);
	}

	/**
	 * The next screen the program started, from any context, or null after timeoutMs. The offer to
	 * turn on photo backup that a new connection brings up (XCloudSyncOpenSetActivity) is left
	 * unopened.
	 */
	public Intent nextStarted(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// run(100) comes before the check, so even a timeoutMs of 0 gives the program 100 ms.
			run(100);
			Intent next = shadowOf(app).getNextStartedActivity();
			// Application starts are taken first; only when there is none are the open screens
			// asked, in opening order, for one intent per round.
			for (int i = 0; next == null && i < screens.size(); i++) {
				next = shadowOf(screens.get(i).get()).getNextStartedActivity();
			}
			if (next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(XCloudSyncOpenSetActivity.class.getName())) {
				// A skipped intent is consumed and the loop continues without testing the
				// deadline, so each one costs an extra 100 ms round.
				continue;
			}
			if (next != null || System.currentTimeMillis() > end) {
				return next;
			}
		}
	}

	/** Opens the screen the program starts next, waiting for it at most timeoutMs. */
	public <T extends Activity> T openNext(Class<T> expected, long timeoutMs) {
		Intent next = nextStarted(timeoutMs);
		// A timeout (null) and a different screen both fail, with the intent in the message.
		if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + next);
		}
		return open(next);
	}

	/** Starts the program from the launcher and goes on to the home screen, through the guide. */
	public MainActivity startToHome() {
		Activity activity = open(WelcomeActivity.class);
		// Gives the launcher up to 8 s to start its successor.
		Intent next = nextStarted(8000);
		// When the guide is started first, clicking okBtn moves on, and the home screen then gets
		// another 3 s.
		if (next != null && GuideActivity.class.getName().equals(next.getComponent().getClassName())) {
			activity = open(next);
			activity.findViewById(R.id.okBtn).performClick();
			next = nextStarted(3000);
		}
		// Anything other than MainActivity, or nothing at all, ends the test with what was
		// started.
		if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
			fail("the start did not reach the home screen: " + next);
		}
		return open(next);
	}

	/** Moves the screen to the background, as when the user leaves it. */
	public void pause(Activity screen) {
		// Works only for screens opened here; controllerOf throws for any other.
		controllerOf(screen).pause();
	}

	/** Brings a paused screen back, as when the user returns to it. */
	public void resume(Activity screen) {
		controllerOf(screen).resume();
	}

	/** The controller of a screen opened here. */
	protected ActivityController<? extends Activity> controllerOf(Activity screen) {
		// Matched by identity, so screens removed by leave or closeScreens are no longer found.
		for (ActivityController<? extends Activity> controller : screens) {
			if (controller.get() == screen) {
				return controller;
			}
		}
		throw new IllegalStateException("not opened here: " + screen);
	}

	/** Leaves a screen (back), as the user does. */
	public void leave(Activity screen) {
		ActivityController<? extends Activity> controller = controllerOf(screen);
		// Walks the lifecycle down in Android's order and removes the screen, so closeScreens does
		// not tear it down again; pump then runs what the teardown posted.
		controller.pause().stop().destroy();
		screens.remove(controller);
		pump();
	}

	public void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A missing id fails the test here, before the click is attempted.
		assertNotNull(view);
		view.performClick();
		pump();
	}

	/** Taps the list item that shows the text, once it is shown. */
	public void clickItemWithText(final AbsListView list, final String text) {
		View cell = waitForItem("\"" + text + "\" listed", list, text, null);
		// The position comes from the view itself so it matches the adapter row; the id passed is
		// 0.
		list.performItemClick(cell, list.getPositionForView(cell), 0);
		pump();
	}

	/** Taps the list item that holds a view with the tag, once it is shown. */
	public void clickItemWithTag(final AbsListView list, final Object tag) {
		View cell = waitForItem(tag + " shown", list, null, tag);
		list.performItemClick(cell, list.getPositionForView(cell), 0);
		pump();
	}

	/** Long-presses the list item that shows the text, once it is shown. */
	public void longClickItemWithText(AbsListView list, String text) {
		View cell = waitForItem("\"" + text + "\" listed", list, text, null);
		int position = list.getPositionForView(cell);
		// Calls the list's long-click listener directly, passing the position as the id, so the
		// list must have one set.
		list.getOnItemLongClickListener().onItemLongClick(list, cell, position, position);
		pump();
	}

	private View waitForItem(String what, final AbsListView list, final String text, final Object tag) {
		final View[] cell = new View[1];
		waitFor(what, new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Only rows currently laid out as children are searched, so an item scrolled off
				// screen is never found; the first match in order wins.
				for (int i = 0; i < list.getChildCount() && cell[0] == null; i++) {
					View child = list.getChildAt(i);
					// The text must equal one whole shown text, not a substring; a tag is matched
					// with findViewWithTag anywhere in the row's tree.
					if (text != null ? texts(child).contains(text) : child.findViewWithTag(tag) != null) {
						cell[0] = child;
					}
				}
				return cell[0] != null;
			}
		});
		return cell[0];
	}

	/** The texts a view and its children show, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Depth-first, so texts come in child order; a view that is neither a TextView nor a
		// group, such as an ImageView, adds nothing.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** A row of a list as the list shows it. */
	public static View row(ListView list, int position) {
		// Builds a fresh view with no convertView, so it reflects the adapter's data even for rows
		// not on screen; the position must be within the adapter's count.
		return list.getAdapter().getView(position, null, list);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** The text of the last toast, shown in the app's own toast view or as a plain toast. */
	public static String lastToast() {
		// Only the latest toast is looked at, and the result is null when none was shown.
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		// A custom toast view without toastTxv falls through to the plain toast text.
		if (toast.getView() != null && toast.getView().findViewById(R.id.toastTxv) instanceof TextView) {
			return ((TextView) toast.getView().findViewById(R.id.toastTxv)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with this text. */
	public void waitForToast(final String text, long timeoutMs) {
		waitFor("the toast \"" + text + "\"", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Compares against the latest toast only, so a toast replaced by another between
				// checks is missed.
				return text.equals(lastToast());
			}
		}, timeoutMs);
	}

	/** The message of the dialog on screen, or null. */
	public static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, and only while it is showing with a TextView under
		// R.id.message; a dismissed dialog gives null.
		if (dialog == null || !dialog.isShowing() || !(dialog.findViewById(R.id.message) instanceof TextView)) {
			return null;
		}
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	/** A file on the device's disk (the stand-in's folder), path like "/xCloud/a.txt". */
	public File deviceFile(String path) {
		// A leading slash does not make the path absolute here: "/xCloud/a.txt" resolves to
		// <device root>/xCloud/a.txt.
		return new File(ShadowDTConnection.getDeviceRoot(), path);
	}

	/** Puts a file on the device; it is removed again at the end. */
	public File putOnDevice(String path, byte[] content) {
		File file = deviceFile(path);
		write(file, content);
		// Only the file is recorded, so folders that write creates for it stay behind unless they
		// are passed to removeAtEnd.
		deviceFiles.add(file);
		return file;
	}

	/** Marks a device file or folder to be removed at the end. */
	public void removeAtEnd(File file) {
		deviceFiles.add(file);
	}

	public static void write(File file, byte[] content) {
		// Parent folders are created first, an existing file is overwritten, and an IOException
		// becomes an IllegalStateException.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(content);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] read(File file) {
		try {
			// Reads the whole file into memory at once.
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Content of a given size that differs from position to position. */
	public static byte[] content(int size, int seed) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// The byte cast wraps modulo 256: seed 0 gives 0, 31, 62, 93, 124, then 155 becomes
			// -101. Since 31 is odd, the pattern repeats only every 256 bytes, and two seeds that
			// differ by a non-multiple of 256 differ at every position.
			data[i] = (byte) (i * 31 + seed);
		}
		return data;
	}

	/** True once the file is there with the length of the content. */
	public static BooleanSupplier arrived(final File file, final byte[] content) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Checks length only, so a file of the right size with other bytes also counts, as
				// does a partly written file once its length reaches the content's.
				return file.isFile() && file.length() == content.length;
			}
		};
	}

	/** Waits until neither transfer queue runs. */
	public void waitQueuesIdle() {
		waitFor("the queues are idle", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Both static flags must be false in the same check; the limit is 10 s.
				return !UploadQueueManager.isUploading() && !DownloadQueueManager.isDownloading();
			}
		}, 10000);
	}

	/** Closes the screens opened here, as when the user leaves the program. */
	public void closeScreens() {
		// Closes the screens in opening order and empties the list, so later close or leave calls
		// find nothing to tear down.
		for (ActivityController<? extends Activity> controller : screens) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished or destroyed
			}
		}
		screens.clear();
	}

	/** Destroys the services the phone ran, the last started first; tells whether there were any. */
	public boolean destroyServices() {
		// Copied and reversed so teardown starts with the service first run last. The
		// LinkedHashMap keeps first-insertion order even when boundService replaces an entry.
		List<ServiceController<? extends Service>> started = new ArrayList<ServiceController<? extends Service>>(services.values());
		Collections.reverse(started);
		for (ServiceController<? extends Service> service : started) {
			service.destroy();
		}
		services.clear();
		// Tells close whether waiting for the queues is needed.
		return !started.isEmpty();
	}

	/**
	 * Puts the shared state back: screens closed, queues emptied (with their stored rows), the
	 * services destroyed and their transfers ended, the device disconnected and the user logged
	 * out, the device files of the test removed.
	 */
	public void close() {
		// Screens are closed before the queues are cleared and before services are destroyed.
		closeScreens();
		LongConnectManager.stopReconnectTimer();
		// The clears with true, and the clears of the finished lists, run only while connected and
		// before the services are destroyed.
		if (global.isConnected()) {
			UploadQueueManager.clearAll(true);
			DownloadQueueManager.clearAll(true, true);
			UploadQueueManager.clearFromUploadFinishedList();
			DownloadQueueManager.clearFromDownloadFinishedList();
		}
		// A test that ran no services skips the queue wait entirely.
		if (destroyServices()) {
			waitQueuesIdle();
		}
		if (global.isConnected()) {
			ConnectionUtil.disConnect(app);
		}
		// These clears run after the disconnect, whether or not a connection existed, so the
		// queues are empty for the next test either way.
		UploadQueueManager.clearAll(false);
		DownloadQueueManager.clearAll(false, true);
		global.setUser(null);
		global.setCurActivity(null);
		// Each recorded path is deleted recursively, and a missing one is passed over.
		for (File file : deviceFiles) {
			delete(file);
		}
		deviceFiles.clear();
		// Drops start intents that were never pumped, so the next test does not run them.
		shadowOf(app).clearStartedServices();
		// The final idle runs what the teardown posted to the main looper.
		idle();
	}

	public static void delete(File file) {
		// listFiles is null for plain files and missing paths, so the recursion stops there, and
		// deleting a missing path does nothing.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public static void sleep(long ms) {
		try {
			// Sleeps in real time so the app's own threads progress; an interrupt becomes an
			// IllegalStateException.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setStatic(Class<?> cls, String name, Object value) {
		try {
			// Finds only fields that cls itself declares, not inherited ones; the null receiver
			// targets the static field.
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setField(Object owner, String name, Object value) {
		try {
			// Looks the field up on the owner's runtime class only, so a field declared in a
			// superclass is not found and an IllegalStateException results.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
