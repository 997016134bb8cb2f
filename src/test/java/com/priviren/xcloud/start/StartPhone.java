/*
 * Builds the phone used by the start tests, so each test begins like a first launch. Static flags
 * and singleton fields keep their values between tests in the same JVM. The constructor therefore
 * puts each of them back before a test opens any activity.
 */
package com.priviren.xcloud.start;

import android.os.Environment;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.Phone;
import com.priviren.xcloud.services.impl.ForceUpdateServiceImpl;
import com.priviren.xcloud.services.impl.VersionUpdater;
import com.priviren.xcloud.widget.activity.MainActivity;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The phone in the start tests: each test is a fresh start of the app, with nobody signed in
 * and the home screen's update checks not yet run; the app's clock runs on while it waits.
 */
final class StartPhone extends Phone {

	StartPhone() {
		runAppClockOnWaits();
		freshProcess();
		// a fresh process has no stored preferences open and nobody signed in yet
		setField(Global.getInstance(), "user", null);
		setField(Global.getInstance(), "setting", null);
		// the home screen checks for updates once a process
		setStatic(MainActivity.class, "isExecutedForceUpdate", false);
		setStatic(MainActivity.class, "isExecutedAutoUpdateApp", false);
		setStatic(ForceUpdateServiceImpl.class, "isNeedForceUpdateAPK", false);
		setStatic(ForceUpdateServiceImpl.class, "isDownloadedAPK", false);
		VersionUpdater.downloadApk = false;
		// the phone has its SD card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
}
