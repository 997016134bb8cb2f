/*
 * Sets up one router session per test on top of Phone. The constructor starts a RouterServer, sets
 * the device-type system property, resets ShadowDTConnection, adds the account and puts the phone
 * on Wi-Fi. startCatalog and startXunlei start their servers only when a test asks for them. Tests
 * move through screens with login, home, tap, follow and back, and the static dialog and busy
 * helpers read the dialogs Robolectric has recorded as shown. close must run once at the end: it
 * stops every server that was started and clears the property and the shadow, so the next test
 * starts clean.
 */
package com.priviren.xcloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.services.impl.MainAppManager;
import com.priviren.xcloud.services.impl.RouterVerifyServiceImpl;
import com.priviren.xcloud.type.MainAppType;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.RouterManagerActivity;
import com.priviren.xcloud.widget.app.XCloudApplication;
import com.priviren.xcloud.widget.broadcast.NetworkChangeReceiver;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import stubs.PluginCatalogServer;
import stubs.RouterServer;
import stubs.ShadowDTConnection;
import stubs.XunleiServer;

/**
 * The phone in the router tests: it is on the Wi-Fi of the router stand-in, whose device link is
 * the DTConnection stand-in set up as a router (device type 10), runs the transfer service the
 * program starts, and stops the router's stand-ins at the end.
 */
public class RouterPhone extends Phone {
	public static final String USER = "w13tester";
	public static final String PASSWORD = "secret-w13";
	private static final int ROUTER_DEVICE_TYPE = 10;

	public final RouterServer router;
	public PluginCatalogServer catalog;
	public XunleiServer xunlei;

	/**
	 * The router server is started first. An IOException from it is rethrown unchecked, so tests
	 * that build a RouterPhone need no throws clause.
	 */
	public RouterPhone() {
		try {
			router = RouterServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The property is set before the account is added, and close clears it again.
		// ShadowDTConnection.reset drops any device state left by an earlier test.
		System.setProperty("xcloud.device.type", String.valueOf(ROUTER_DEVICE_TYPE));
		ShadowDTConnection.reset();
		addAccountWithDevice(USER, PASSWORD);
		// The phone starts on Wi-Fi, since the router is reached on the LAN.
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		// The launcher screen marks the program as started; a screen resumed before that closes them all.
		BaseActivity.setRunningNormal(true);
		if (!(app instanceof XCloudApplication)) {
			// The manifest does not name the program's application yet: do its start-up steps.
			global.setApplicationContext(app);
			// The application context is handed over before the saved config is loaded and the
			// network type is read. The receiver and the transfer service are started last, once
			// that state is in place.
			global.loadGlobalConfigFromPref();
			global.refreshNetworkType(app);
			app.registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			app.startService(new Intent(app, NetTransmissionService.class));
		}
		// Runs the work queued by the start-up steps and the started service before any test step
		// begins.
		pump();
	}

	@Override
	protected boolean runsService(Class<?> cls) {
		return cls == NetTransmissionService.class;
	}

	/** Starts the plugin catalogue (app store and plugin centre) the router and the app use. */
	public PluginCatalogServer startCatalog() {
		try {
			// The server is kept in catalog so that close can stop it. A test that never calls
			// this leaves catalog null, and close skips it.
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

	/** Waits until a view shows a text. */
	public void waitForText(final View root, final int id, final String text, long timeoutMs) {
		// Re-reads the view's text on every poll and needs an exact match. The wait's description
		// names the text, so a timeout says what was awaited.
		waitFor("\"" + text + "\" shown", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return text.equals(text(root, id));
			}
		}, timeoutMs);
	}

	/** Logs the user in to the router found on the LAN and waits for its disk to be mounted. */
	public void login() {
		login(USER, PASSWORD);
		// The account login must have connected to a device that reports itself as a router; the
		// method then waits for that device's storage.
		assertTrue(global.getCurConnectedDevice().getDeviceType().isRouter());
		waitForDeviceStorage();
	}

	/**
	 * Opens the home screen of the logged-in user, who has seen its first-time guide before.
	 */
	public MainActivity home() {
		// Marking the main guide as shown keeps the first-time guide from covering the grid when
		// the home screen opens.
		global.setShownMainGuide(true);
		return open(MainActivity.class, null);
	}

	/** Taps a tile of the home grid. */
	public void tap(MainActivity home, MainAppType type) {
		GridView grid = (GridView) home.findViewById(R.id.mainAppGridView);
		// Searches the adapter, not the visible children, for the tile with the given type. The
		// click is then given the child at the adapter position minus the first visible position:
		// position 5 with first visible 2 uses child 3. The test fails when no tile has the type.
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
		// A one-element array lets the anonymous callback hand its result back to this method.
		final RouterResponseType[] result = new RouterResponseType[1];
		RouterVerifyServiceImpl.getInstance().startVerifyRouterUser(screen,
				new RouterVerifyServiceImpl.CallBackVerifyRouterUser() {
					public void call(RouterResponseType routerResponseType) {
						result[0] = routerResponseType;
					}
				}, R.layout.router_authentication_layout, R.id.routerUserNameET, R.id.routerPasswordET);
		// The wait ends either when the callback answers or when an alert dialog shows. In the
		// dialog case result[0] is still null, and that null is what gets returned.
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
		// The admin sign-in must succeed before the requested screen is opened.
		assertEquals(RouterResponseType.SUCCESS, signIn(home()));
		return open(cls, null);
	}

	/**
	 * Leaves a screen started for a result (with the back key when it has not closed itself): it
	 * closes, and the screen below gets its result and comes back to the front.
	 */
	public void back(Activity from, Activity to) {
		// The back key is pressed only when the screen has not already finished itself, so it is
		// never sent twice.
		if (!from.isFinishing()) {
			from.onBackPressed();
			pump();
		}
		// Follows Android's order: the leaving screen is paused, stopped and destroyed, then its
		// result code and intent go to the screen below, which is restarted and resumed last.
		controllerOf(from).pause().stop().destroy();
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		controllerOf(to).restart().resume();
		pump();
	}

	/** Waits for the next screen a screen starts, and opens it over that screen. */
	public <T extends Activity> T follow(final Activity from, final Class<T> cls, long timeoutMs) {
		// Each poll takes the next started intent off the opener's queue. Intents for other
		// classes are used up and dropped while waiting, and started[0] keeps the first one that
		// matches.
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
		// The opener is paused before the new screen opens and stopped after it, in the same order
		// as a real screen change.
		controllerOf(from).pause();
		T screen = open(started[0]);
		controllerOf(from).stop();
		return screen;
	}

	/** The alert dialog showing now, or null. */
	public static XAlertDialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks the shown dialogs from the newest back, so the latest XAlertDialog that is still
		// showing wins; dismissed ones are skipped.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i) instanceof XAlertDialog && dialogs.get(i).isShowing()) {
				return (XAlertDialog) dialogs.get(i);
			}
		}
		return null;
	}

	/** Fails unless the view is laid out with a height, inside its window. */
	public static void assertOnScreen(View view) {
		// A zero height means the view was never laid out, and getGlobalVisibleRect is false when
		// the view is clipped out of its window.
		assertTrue(view + " on screen", view.getHeight() > 0 && view.getGlobalVisibleRect(new Rect()));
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
		// Fails with a clear message, rather than a NullPointerException, when no alert dialog is
		// showing.
		assertNotNull("an alert dialog is showing", dialog);
		dialog.getButton(whichButton).performClick();
		pump();
	}

	public void confirm() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Override
	public void close() {
		// The base Phone is closed first. The router server is always stopped; the catalogue and
		// XunleiServer are stopped only if they were started.
		super.close();
		router.stop();
		if (catalog != null) {
			catalog.stop();
		}
		if (xunlei != null) {
			xunlei.stop();
		}
		System.clearProperty("xcloud.device.type");
		ShadowDTConnection.reset();
	}
}
