package com.priviren.xcloud.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.TextView;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.interfaces.OnUserAutoLoginAndConnectEndListener;
import com.priviren.xcloud.services.impl.DLNAControlServiceImpl;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.thirdparty.dlna.engine.DLNAContainer;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.util.GlobalDataUtil;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.MediaStoreProvider;
import stubs.ShadowDTConnection;

/**
 * The phone in the DLNA tests: its storage and media store, a Wi-Fi network, Android's part in
 * running the screens and services the program starts, and the user's account and device
 * (ShadowDTConnection). Each test is a fresh start: the DLNA engine keeps no renderer of an
 * earlier test (Robolectric keeps the program's statics from test to test).
 */
public class DlnaPhone {
	private static final String USER = "dlna@example.com";
	private static final String PASSWORD = "dlna-secret";

	public final Application app = RuntimeEnvironment.getApplication();
	/** The phone's external storage. */
	public final File storage;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private final List<File> deviceFiles = new ArrayList<File>();
	private int startId;

	public DlnaPhone() throws Exception {
		storage = new File(new File(System.getProperty("xcloud.device.root", "target/device")).getAbsoluteFile()
				.getParentFile(), "phone-dlna");
		delete(storage);
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MediaStoreProvider.install(app);
		MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("mp4", "video/mp4");
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		ShadowDTConnection.reset();
		// a fresh process
		setStatic(GlobalDataUtil.class, "instance", null);
		setStatic(SettingUtil.class, "instance", null);
		setStatic(DLNAContainer.class, "instance", null);
		setStatic(DLNAControlServiceImpl.class, "instance", null);
		Field pref = Global.class.getDeclaredField("globalHoldDataPref");
		pref.setAccessible(true);
		pref.set(Global.getInstance(), null);
		Global.getInstance().getActivityList().clear();
		if (Global.getInstance().isConnected()) {
			ConnectionUtil.disConnect(app);
		}
		// what the application and the launcher screen do at the start
		Global.getInstance().setApplicationContext(app);
		Global.getInstance().loadGlobalConfigFromPref();
		Global.getInstance().refreshNetworkType(app);
		BaseActivity.setRunningNormal(true);
	}

	/** Closes the screens and services and puts the shared state back. */
	public void close() {
		// the cast ends with the test
		DLNAControlServiceImpl.getInstance().stop(true);
		for (ActivityController<? extends Activity> screen : screens) {
			try {
				screen.pause().stop().destroy();
			} catch (RuntimeException e) {
				// finished already
			}
		}
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		if (Global.getInstance().isConnected()) {
			ConnectionUtil.disConnect(app);
		}
		Global.getInstance().setUser(null);
		Global.getInstance().setCurActivity(null);
		shadowOf(app).clearStartedServices();
		for (File file : deviceFiles) {
			delete(file);
		}
	}

	/** Writes a picture (a small JPEG), video or sound on the phone, and the media scanner adds it. */
	public File putMedia(String path) throws IOException {
		File file = new File(storage, path);
		file.getParentFile().mkdirs();
		if (path.endsWith(".jpg")) {
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		} else {
			write(file, 40000);
		}
		assertNotNull(MediaStoreProvider.add(app, file, file.lastModified()));
		return file;
	}

	/** A file of the given size on the device's disk, removed at the end. */
	public File putOnDevice(String path, int size) throws IOException {
		File file = new File(ShadowDTConnection.getDeviceRoot(), path);
		file.getParentFile().mkdirs();
		write(file, size);
		deviceFiles.add(file);
		return file;
	}

	private static void write(File file, int size) throws IOException {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 31 + 7);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** The scan of the phone's media that the program starts with, run to its end. */
	public void scanMedia() {
		Intent intent = new Intent(app, LocalInspectService.class);
		intent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "all");
		app.startService(intent);
		waitFor("the media scan", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !LocalInspectService.isScanning();
			}
		});
	}

	/**
	 * Logs the user in as the login screen does, on the Wi-Fi where the device is, and waits for
	 * the storage check to find the device's disk.
	 */
	public void connectDevice() {
		ShadowDTConnection.addAccount(USER,
				PasswordUtils.getRealEncryptionPassword(PasswordUtils.encryptionPassword(PASSWORD)));
		ShadowDTConnection.bindDevice(USER);
		DeviceServiceImpl.getInstance().getLanDeviceList(app, false, null, null);
		final LoginResult[] result = new LoginResult[1];
		ConnectionUtil.login(app, USER, PasswordUtils.encryptionPassword(PASSWORD),
				new OnUserAutoLoginAndConnectEndListener() {
					public void onUserAutoLoginAndConnectEnd(LoginResult loginResult, User user) {
						result[0] = loginResult;
					}
				});
		assertEquals(LoginResult.SUCCESS_AND_CONNECTED, result[0]);
		waitFor("the device's storage mounted", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return Global.getInstance().getCurConnectedDevice()
						.getRemoteStorageMountStatus() == RemoteStorageMountStatus.STATUS_MOUNTED;
			}
		});
	}

	/** A service the program binds to, created as Android creates it for the first binding. */
	public <T extends Service> T boundService(Class<T> cls) {
		ServiceController<T> service = Robolectric.buildService(cls).create();
		services.put(cls, service);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
				service.get().onBind(new Intent(app, cls)));
		return service.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
			screens.add(screen);
			idle();
			return screen.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public <T extends Activity> T launch(Class<T> cls) {
		return launch(new Intent(app, cls));
	}

	/** Waits for the next screen the program opens, checks it and starts it as Android would. */
	public <T extends Activity> T follow(Class<T> expected) {
		final Intent[] next = new Intent[1];
		waitFor(expected.getSimpleName() + " opened", new BooleanSupplier() {
			public boolean getAsBoolean() {
				next[0] = shadowOf(app).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return launch(next[0]);
	}

	public void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
		idle();
	}

	/** Taps the list item that shows the text, once it is shown. */
	public void clickItemWithText(final AbsListView list, final String text) {
		waitFor("\"" + text + "\" listed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return itemWithText(list, text) != null;
			}
		});
		View cell = itemWithText(list, text);
		list.performItemClick(cell, list.getPositionForView(cell), 0);
		idle();
	}

	/** Taps the list item that holds a view with the tag, once it is shown. */
	public void clickItemWithTag(final AbsListView list, final Object tag) {
		waitFor(tag + " shown", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return itemWithTag(list, tag) != null;
			}
		});
		View cell = itemWithTag(list, tag);
		list.performItemClick(cell, list.getPositionForView(cell), 0);
		idle();
	}

	private static View itemWithText(AbsListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static View itemWithTag(AbsListView list, Object tag) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewWithTag(tag) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The texts a view and its children show, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Runs the main looper and the services the program asked Android to start. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the program's clock run on, as when the user waits. */
	public void runFor(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
		idle();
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

	/** Lets the program run until the condition holds, at most 15 s. */
	public void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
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
