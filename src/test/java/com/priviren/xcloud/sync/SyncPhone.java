/*
 * Base for the backup tests: a Robolectric phone built on Phone, with fresh external storage,
 * Wi-Fi, a media store provider and an emptied device folder. setUpPhone waits until the
 * application's own startup has LocalInspectService running and a BatteryChangedReceiver
 * registered; only then does it recreate the camera folder and report the battery. tearDownPhone
 * closes screens and services and waits for uploads to stop, then disconnects, logs out and clears
 * the upload queue. Helpers write photos, send battery broadcasts, and locate or poll files on the
 * device.
 */
package com.priviren.xcloud.sync;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.broadcast.BatteryChangedReceiver;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import stubs.MediaStoreProvider;
import stubs.ShadowDTConnection;

/**
 * The phone around the backup tests: its storage with the camera folder and media store, a
 * Wi-Fi network, the battery, the services the program starts (the transfer service and the local
 * inspect service, which runs the photo sync manager), and the user's account and device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SyncPhone extends Phone {

	/**
	 * Every login uses this account; the server side keeps the password in the form serverPassword
	 * makes, and login sends it encrypted.
	 */
	static final String USER = "sam@example.com";
	private static final String PASSWORD = "sam-secret";

	/** The phone's external storage and its camera folder. */
	protected File storage;
	protected File camera;

	@Before
	public void setUpPhone() {
		storage = mountEmptyStorage("phone");
		setActiveWifi();
		MediaStoreProvider.install(app);
		ShadowDTConnection.reset();
		// The parent of any onDevice path is the device's xCloud/Pictures folder, so this removes
		// earlier backups.
		delete(onDevice("x").getParentFile());
		BaseActivity.setRunningNormal(true);
		// The application starts its services and receivers 500 ms after it is created.
		waitFor("the program's services", new BooleanSupplier() {
			public boolean getAsBoolean() {
				if (!isRunning(LocalInspectService.class)) {
					return false;
				}
				for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
					if (receiver.getBroadcastReceiver() instanceof BatteryChangedReceiver) {
						return true;
					}
				}
				return false;
			}
		});
		// The folder the program watches as the camera's (it keeps it from the first start).
		camera = new File(LocalInspectService.SYSTEM_CAMERA_PATH);
		// The watched folder is deleted and recreated so each test starts with an empty camera
		// folder.
		delete(camera);
		camera.mkdirs();
		// The network type is refreshed after Wi-Fi was set so that Global reports the Wi-Fi
		// connection.
		global.refreshNetworkType(app);
		// An unplugged battery at 80% is the default, so charge-only tests start without a
		// charger.
		battery(80, false);
	}

	@After
	public void tearDownPhone() {
		closeScreens();
		destroyServices();
		// Uploads must stop before the disconnect so a running transfer cannot fail into the next
		// test.
		waitFor("the uploads end", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !UploadQueueManager.isUploading();
			}
		});
		if (global.isConnected()) {
			ConnectionUtil.disConnect(app);
		}
		ConnectionUtil.unLogin(app);
		UploadQueueManager.clearAll(false);
		shadowOf(app).clearStartedServices();
		pump();
	}

	/** Logs the user in as the login screen does, on the Wi-Fi where the device is. */
	protected void login() {
		// The account holds the server form of the password while login sends the encrypted form.
		addAccountWithDevice(USER, serverPassword(PASSWORD));
		login(USER, PasswordUtils.encryptionPassword(PASSWORD));
		pump();
	}

	/** The battery state the system broadcasts: its level and whether a charger is plugged in. */
	protected void battery(int level, boolean plugged) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		// Zero for EXTRA_PLUGGED means no charger; AC is used for any plugged state.
		intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
		// Sticky, so a receiver registered later still gets the last battery state.
		app.sendStickyBroadcast(intent);
		pump();
	}

	/**
	 * A photo on the phone (its content differs by seed), added by the media scanner as the
	 * camera's photos are.
	 */
	protected File photo(File folder, String name, int seed) {
		File file = new File(folder, name);
		// The length and the i*7+seed pattern make each seed's content and MD5 differ: seed 1
		// gives 20001 bytes starting 1, 8, 15.
		byte[] data = new byte[20000 + seed];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7 + seed);
		}
		write(file, data);
		// Adding the file to the media store lets the scan and backup find it as a camera photo.
		MediaStoreProvider.add(app, file, 0);
		return file;
	}

	/** Where a backed-up photo lands on the device. */
	protected File onDevice(String name) {
		return new File(ShadowDTConnection.getDeviceRoot(), "xCloud/Pictures/" + name);
	}

	/** True once the photo is on the device with all its bytes. */
	protected BooleanSupplier arrived(final File photo) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				File file = onDevice(photo.getName());
				// Arrival is judged by equal length, so a partly written copy does not count yet.
				return file.isFile() && file.length() == photo.length();
			}
		};
	}
}
