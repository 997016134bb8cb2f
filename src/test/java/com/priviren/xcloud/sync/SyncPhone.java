package com.priviren.xcloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.interfaces.OnUserAutoLoginAndConnectEndListener;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.broadcast.BatteryChangedReceiver;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.MediaStoreProvider;
import stubs.ShadowDTConnection;

/**
 * The phone around the backup tests: its storage with the camera folder and media store, a
 * Wi-Fi network, the battery, Android's part in running the services the program starts (the
 * transfer service and the local inspect service, which runs the photo sync manager), and the
 * user's account and device (ShadowDTConnection). At the end the services are destroyed and the
 * user logged out, since Robolectric keeps the program's static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SyncPhone {

	static final String USER = "sam@example.com";
	private static final String PASSWORD = "sam-secret";

	protected Application app;
	protected final Global global = Global.getInstance();
	/** The phone's external storage and its camera folder. */
	protected File storage;
	protected File camera;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private int startId;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		// One folder for every test, so the camera path the program keeps in statics stays valid.
		storage = new File(new File(System.getProperty("xcloud.device.root", "target/device")).getAbsoluteFile()
				.getParentFile(), "phone");
		delete(storage);
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MediaStoreProvider.install(app);
		ShadowDTConnection.reset();
		delete(onDevice("x").getParentFile());
		BaseActivity.setRunningNormal(true);
		// The application starts its services and receivers 500 ms after it is created.
		waitFor("the program's services", new Callable<Boolean>() {
			public Boolean call() {
				if (!services.containsKey(LocalInspectService.class)) {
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
		delete(camera);
		camera.mkdirs();
		global.refreshNetworkType(app);
		battery(80, false);
	}

	@After
	public void tearDownPhone() {
		for (ActivityController<? extends Activity> screen : screens) {
			try {
				screen.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
		List<ServiceController<? extends Service>> started = new ArrayList<ServiceController<? extends Service>>(services.values());
		Collections.reverse(started);
		for (ServiceController<? extends Service> service : started) {
			service.destroy();
		}
		waitFor("the uploads end", new Callable<Boolean>() {
			public Boolean call() {
				return !UploadQueueManager.isUploading();
			}
		});
		if (global.isConnected()) {
			ConnectionUtil.disConnect(app);
		}
		ConnectionUtil.unLogin(app);
		UploadQueueManager.clearAll(false);
		shadowOf(app).clearStartedServices();
		idle();
	}

	/** Logs the user in as the login screen does, on the Wi-Fi where the device is. */
	protected void login() {
		ShadowDTConnection.addAccount(USER,
				PasswordUtils.getRealEncryptionPassword(PasswordUtils.encryptionPassword(PASSWORD)));
		ShadowDTConnection.bindDevice(USER);
		DeviceServiceImpl.getInstance().getLanDeviceList(app, false, null, null);
		final LoginResult[] result = new LoginResult[1];
		ConnectionUtil.login(app, USER, PasswordUtils.encryptionPassword(PASSWORD), new OnUserAutoLoginAndConnectEndListener() {
			public void onUserAutoLoginAndConnectEnd(LoginResult loginResult, com.priviren.xcloud.domain.User user) {
				result[0] = loginResult;
			}
		});
		assertEquals(LoginResult.SUCCESS_AND_CONNECTED, result[0]);
		idle();
	}

	/** The battery state the system broadcasts: its level and whether a charger is plugged in. */
	protected void battery(int level, boolean plugged) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
		app.sendStickyBroadcast(intent);
		idle();
	}

	/**
	 * A photo on the phone (its content differs by seed), added by the media scanner as the
	 * camera's photos are.
	 */
	protected File photo(File folder, String name, int seed) {
		File file = new File(folder, name);
		folder.mkdirs();
		byte[] data = new byte[20000 + seed];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7 + seed);
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		MediaStoreProvider.add(app, file, 0);
		return file;
	}

	/** Where a backed-up photo lands on the device. */
	protected File onDevice(String name) {
		return new File(ShadowDTConnection.getDeviceRoot(), "xCloud/Pictures/" + name);
	}

	/** True once the photo is on the device with all its bytes. */
	protected Callable<Boolean> arrived(final File photo) {
		return new Callable<Boolean>() {
			public Boolean call() {
				File file = onDevice(photo.getName());
				return file.isFile() && file.length() == photo.length();
			}
		};
	}

	/** Starts a screen as the program starts it. */
	protected <T extends Activity> T open(Class<T> cls) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(app, cls)).setup();
		screens.add(controller);
		idle();
		return controller.get();
	}

	/** The screen the program opened last, started as Android would start it. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Class<T> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no screen opened", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
		screens.add(controller);
		idle();
		return controller.get();
	}

	/** Leaves a screen (back), as the user does. */
	protected void leave(Activity activity) {
		for (ActivityController<? extends Activity> screen : screens) {
			if (screen.get() == activity) {
				screen.pause().stop().destroy();
				screens.remove(screen);
				break;
			}
		}
		idle();
	}

	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
		idle();
	}

	/** Runs the main looper and the services the program asked Android to start. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> service = services.get(cls);
			if (service == null) {
				service = Robolectric.buildService(cls, intent).create();
				services.put(cls, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the program run until the condition holds, at most 20 s. */
	protected void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out waiting for " + what);
	}

	/** Lets the program run for a while, for checks that something does not happen. */
	protected void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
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
