/*
 * Sets up the phone for the account and device tests on top of Phone. The constructor clears the
 * app's login and connection state and both device caches, marks the home screen's update checks
 * and first-run tips as done, mounts storage, points xcloud.device.root at the given folder,
 * resets ShadowDTConnection and turns Wi-Fi on. All of this must happen before the first screen is
 * started. finish must run at the end of each test so the property and ShadowDTConnection do not
 * carry over into the next test.
 */
package com.priviren.xcloud.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.activity.MainActivity;

import java.io.File;
import java.util.ArrayList;

import stubs.ShadowDTConnection;

/**
 * The phone in the account and device tests: a fresh start of the app on Wi-Fi with its SD card,
 * the device's disk a folder of the test. These tests run the app's clock five times faster than
 * real time and leave the services the program starts unrun.
 */
class AccountPhone extends Phone {
	static final String USER = "w8.tester@example.com";
	static final String PASSWORD = "secret-w8";

	/**
	 * Read when the object is created, before the constructor overwrites the property, so finish
	 * can put it back; null means the property was unset.
	 */
	private final String formerDeviceRoot = System.getProperty("xcloud.device.root");

	AccountPhone(File deviceRoot) {
		runAppClockOnWaits();
		freshProcess();
		global.setLogining(false);
		global.setConnecting(false, null);
		global.setUser(null);
		// Both device lists start empty, so a list shows only what the test itself sets up.
		setField(DeviceServiceImpl.getInstance(), "lanDeviceListCache", new ArrayList<Device>());
		DeviceServiceImpl.getInstance().setUserDeviceListCache(new ArrayList<Device>());
		// the home screen checks for updates once a process; that is not what these tests try
		setStatic(MainActivity.class, "isExecutedForceUpdate", true);
		setStatic(MainActivity.class, "isExecutedAutoUpdateApp", true);
		BaseActivity.setRunningNormal(true);
		mountStorage();
		System.setProperty("xcloud.device.root", deviceRoot.getAbsolutePath());
		ShadowDTConnection.reset();
		setWifi(true);
		// the user walked through the home screen's first-run tips before
		global.loadGlobalConfigFromPref();
		global.setShownMainGuide(true);
		global.saveGlobalConfigToPref();
	}

	/** An account on the server that may reach the stand-in's device. */
	void addAccountWithDevice() {
		addAccountWithDevice(USER, serverPassword(PASSWORD));
	}

	/** A user who logged in on this phone before and asked to stay logged in. */
	void rememberUser() {
		rememberUser(USER, PasswordUtils.encryptionPassword(PASSWORD));
	}

	void setWifi(boolean isOn) {
		// When Wi-Fi is off, -1 is passed instead of a network type; refreshNetworkType then makes
		// global read the new state.
		setNetwork(isOn ? ConnectivityManager.TYPE_WIFI : -1, false);
		global.refreshNetworkType(app);
	}

	/** Hands the result of a screen that finished back to the screen that started it, as Android does. */
	void deliverResult(Activity from, Activity to) {
		// Takes the request intent, result code and result data that from left when it finished
		// and delivers them to to, then runs the looper for 100 ms so to can act on them; call it
		// only after from has set its result.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		run(100);
	}

	/** At the end of a test: close, and give the device stand-in back its former disk. */
	void finish() {
		// close comes first, so the program is shut down before the device folder property changes
		// back.
		close();
		if (formerDeviceRoot == null) {
			System.clearProperty("xcloud.device.root");
		} else {
			System.setProperty("xcloud.device.root", formerDeviceRoot);
		}
		ShadowDTConnection.reset();
	}
}
