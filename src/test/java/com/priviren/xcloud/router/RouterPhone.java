package com.priviren.xcloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.interfaces.OnUserAutoLoginAndConnectEndListener;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.services.impl.LongConnectManager;
import com.priviren.xcloud.services.impl.MainAppManager;
import com.priviren.xcloud.services.impl.RouterVerifyServiceImpl;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.MainAppType;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.RouterManagerActivity;
import com.priviren.xcloud.widget.app.XCloudApplication;
import com.priviren.xcloud.widget.broadcast.NetworkChangeReceiver;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.PluginCatalogServer;
import stubs.RouterServer;
import stubs.ShadowDTConnection;
import stubs.XunleiServer;

/**
 * The phone in the router tests: it is on the Wi-Fi of the router stand-in, whose device link is
 * the DTConnection stand-in set up as a router (device type 10), logs the user in as the login
 * screen does, runs the transfer service the program starts, and puts the shared state back at
 * the end (Robolectric keeps static state between tests).
 */
public class RouterPhone {
	public static final String USER = "w13tester";
	public static final String PASSWORD = "secret-w13";
	private static final int ROUTER_DEVICE_TYPE = 10;

	public final Application app;
	public final Global global = Global.getInstance();
	public final RouterServer router;
	public PluginCatalogServer catalog;
	public XunleiServer xunlei;
	private ServiceController<NetTransmissionService> transmission;
	private int startId;
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private final List<File> deviceFiles = new ArrayList<File>();

	public RouterPhone() {
		app = RuntimeEnvironment.getApplication();
		try {
			router = RouterServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("xcloud.device.type", String.valueOf(ROUTER_DEVICE_TYPE));
		ShadowDTConnection.reset();
		ShadowDTConnection.addAccount(USER, PASSWORD);
		ShadowDTConnection.bindDevice(USER);
		setWifi();
		// The launcher screen marks the program as started; a screen resumed before that closes them all.
		BaseActivity.setRunningNormal(true);
		if (!(app instanceof XCloudApplication)) {
			// The manifest does not name the program's application yet: do its start-up steps.
			global.setApplicationContext(app);
			global.loadGlobalConfigFromPref();
			global.refreshNetworkType(app);
			app.registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			app.startService(new Intent(app, NetTransmissionService.class));
		}
		pump();
	}

	/** Starts the plugin catalogue (app store and plugin centre) the router and the app use. */
	public PluginCatalogServer startCatalog() {
		try {
			catalog = PluginCatalogServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return catalog;
	}

	/** Starts the Xunlei remote-download server. */
	public XunleiServer startXunlei() {
		try {
			xunlei = XunleiServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return xunlei;
	}

	private void setWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** Runs what the main looper holds and delivers the services started meanwhile. */
	public void pump() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null
					&& NetTransmissionService.class.getName().equals(intent.getComponent().getClassName())) {
				if (transmission == null) {
					transmission = Robolectric.buildService(NetTransmissionService.class, intent).create();
				}
				transmission.withIntent(intent).startCommand(0, ++startId);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a condition, pumping meanwhile; fails with what was awaited. */
	public void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting: " + what);
			}
			sleep(50);
		}
	}

	/** Pumps for a while, as a user who looks at a screen before tapping. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			pump();
			sleep(50);
		}
	}

	/** Waits until a view shows a text. */
	public void waitForText(final View root, final int id, final String text, long timeoutMs) {
		waitFor("\"" + text + "\" shown", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return text.equals(text(root, id));
			}
		}, timeoutMs);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Logs the user in and connects the router found on the LAN, as the device list and login
	 * screens do, then waits for the storage check to report its disk mounted.
	 */
	public void login() {
		DeviceServiceImpl.getInstance().getLanDeviceList(app, false, null, null);
		final LoginResult[] result = new LoginResult[1];
		ConnectionUtil.login(app, USER, PASSWORD, new OnUserAutoLoginAndConnectEndListener() {
			public void onUserAutoLoginAndConnectEnd(LoginResult loginResult, User user) {
				result[0] = loginResult;
			}
		});
		assertEquals(LoginResult.SUCCESS_AND_CONNECTED, result[0]);
		assertTrue(global.getCurConnectedDevice().getDeviceType().isRouter());
		waitFor("the router's storage is mounted", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return global.getCurConnectedDevice() != null
						&& global.getCurConnectedDevice().getRemoteStorageMountStatus() == RemoteStorageMountStatus.STATUS_MOUNTED;
			}
		}, 5000);
	}

	/**
	 * Opens the home screen of the logged-in user, who has seen its first-time guide before.
	 */
	public MainActivity home() {
		global.setShownMainGuide(true);
		return open(MainActivity.class, null);
	}

	/** Taps a tile of the home grid. */
	public void tap(MainActivity home, MainAppType type) {
		GridView grid = (GridView) home.findViewById(R.id.mainAppGridView);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((MainAppManager.MainApp) grid.getAdapter().getItem(i)).getMainAppType() == type) {
				grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
				pump();
				return;
			}
		}
		fail("no tile " + type);
	}

	/**
	 * Logs in, taps the home grid's router manager tile, which signs in to the router as admin,
	 * and opens the router manager it starts.
	 */
	public RouterManagerActivity openRouterManager() {
		login();
		MainActivity home = home();
		tap(home, MainAppType.XROUTER_MANAGER);
		return follow(home, RouterManagerActivity.class, 10000);
	}

	/**
	 * Signs in as the router's admin from a screen, the way the home grid's router tiles do, and
	 * returns the result the tile gets (null while the sign-in dialog asks the user).
	 */
	public RouterResponseType signIn(Activity screen) {
		final RouterResponseType[] result = new RouterResponseType[1];
		RouterVerifyServiceImpl.getInstance().startVerifyRouterUser(screen,
				new RouterVerifyServiceImpl.CallBackVerifyRouterUser() {
					public void call(RouterResponseType routerResponseType) {
						result[0] = routerResponseType;
					}
				}, R.layout.router_authentication_layout, R.id.routerUserNameET, R.id.routerPasswordET);
		waitFor("the router sign-in ends", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return result[0] != null || dialog() != null;
			}
		}, 10000);
		return result[0];
	}

	/** Logs in, signs in to the router as admin from the home screen and opens a screen. */
	public <T extends Activity> T loginAndOpen(Class<T> cls) {
		login();
		assertEquals(RouterResponseType.SUCCESS, signIn(home()));
		return open(cls, null);
	}

	/** Starts a screen the way the program starts it (setup: create, start, resume). */
	public <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls,
				intent != null ? intent : new Intent(app, cls)).setup();
		screens.add(controller);
		pump();
		return controller.get();
	}

	/** Starts the screen an intent of the program names. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T open(Intent started) {
		try {
			return open((Class<T>) Class.forName(started.getComponent().getClassName()), started);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private ActivityController<? extends Activity> controllerOf(Activity screen) {
		for (ActivityController<? extends Activity> controller : screens) {
			if (controller.get() == screen) {
				return controller;
			}
		}
		throw new IllegalStateException("not opened here: " + screen);
	}

	/**
	 * Leaves a screen started for a result (with the back key when it has not closed itself): it
	 * closes, and the screen below gets its result and comes back to the front.
	 */
	public void back(Activity from, Activity to) {
		if (!from.isFinishing()) {
			from.onBackPressed();
			pump();
		}
		controllerOf(from).pause().stop().destroy();
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		controllerOf(to).restart().resume();
		pump();
	}

	/** Waits for the next screen a screen starts, and opens it over that screen. */
	public <T extends Activity> T follow(final Activity from, final Class<T> cls, long timeoutMs) {
		final Intent[] started = new Intent[1];
		waitFor(cls.getSimpleName() + " started", new BooleanSupplier() {
			public boolean getAsBoolean() {
				Intent intent = shadowOf(from).getNextStartedActivity();
				if (intent != null && intent.getComponent() != null
						&& cls.getName().equals(intent.getComponent().getClassName())) {
					started[0] = intent;
				}
				return started[0] != null;
			}
		}, timeoutMs);
		controllerOf(from).pause();
		T screen = open(started[0]);
		controllerOf(from).stop();
		return screen;
	}

	/** The alert dialog showing now, or null. */
	public static XAlertDialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i) instanceof XAlertDialog && dialogs.get(i).isShowing()) {
				return (XAlertDialog) dialogs.get(i);
			}
		}
		return null;
	}

	/** True while a progress dialog shows. */
	public static boolean busy() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof XProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Presses a button of the alert dialog showing now. */
	public void press(int whichButton) {
		XAlertDialog dialog = dialog();
		assertNotNull("an alert dialog is showing", dialog);
		dialog.getButton(whichButton).performClick();
		pump();
	}

	public void confirm() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Text of the latest toast, plain or with the app's own toast view. */
	public static String lastToast() {
		String text = ShadowToast.getTextOfLatestToast();
		Toast toast = ShadowToast.getLatestToast();
		if (text == null && toast != null && toast.getView() != null) {
			text = firstText(toast.getView());
		}
		return text;
	}

	private static String firstText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = firstText(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	/** Waits until the latest toast shows a text. */
	public void waitForToast(final String text, long timeoutMs) {
		waitFor("toast \"" + text + "\"", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return text.equals(lastToast());
			}
		}, timeoutMs);
	}

	/** A row of a list as the list shows it. */
	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** A file on the router's USB disk as the app reaches it (the device folder). */
	public File deviceFile(String path) {
		return new File(ShadowDTConnection.getDeviceRoot(), path);
	}

	public void removeAtEnd(File file) {
		deviceFiles.add(file);
	}

	/** Puts the shared state back and stops the stand-ins. */
	public void close() {
		for (ActivityController<? extends Activity> controller : screens) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished or destroyed
			}
		}
		LongConnectManager.stopReconnectTimer();
		if (global.isConnected()) {
			UploadQueueManager.clearAll(true);
			UploadQueueManager.clearFromUploadFinishedList();
		}
		if (transmission != null) {
			transmission.destroy();
		}
		if (global.isConnected()) {
			ConnectionUtil.disConnect(app);
		}
		UploadQueueManager.clearAll(false);
		global.setUser(null);
		global.setCurActivity(null);
		for (File file : deviceFiles) {
			delete(file);
		}
		router.stop();
		if (catalog != null) {
			catalog.stop();
		}
		if (xunlei != null) {
			xunlei.stop();
		}
		System.clearProperty("xcloud.device.type");
		ShadowDTConnection.reset();
		shadowOf(app).clearStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
