package com.priviren.xcloud.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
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
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.interfaces.OnUserAutoLoginAndConnectEndListener;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.LoginResult;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaStoreProvider;
import stubs.ShadowDTConnection;

/**
 * The phone around the screens under test: its storage and media store (empty at the start of
 * each test), a Wi-Fi network, Android's part in running the services the program starts, and
 * the user's account and device (ShadowDTConnection).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

	protected static final String USER = "lucy@example.com";
	private static final String PASSWORD = "lucy-secret";

	protected Application app;
	/** The phone's external storage. */
	protected File storage;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private final List<File> deviceFiles = new ArrayList<File>();
	private int startId;

	@Before
	public void setUpPhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// One folder for every test, so paths the program keeps in statics stay valid.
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
		// The phone's decoders: every sound plays for three minutes; its table of file types.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("mp4", "video/mp4");
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("pdf", "application/pdf");
		ShadowDTConnection.reset();
		// A fresh process: the stores that hold an earlier test's context are dropped.
		for (Class<?> store : new Class<?>[] { GlobalDataUtil.class, SettingUtil.class }) {
			Field instance = store.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Field pref = Global.class.getDeclaredField("globalHoldDataPref");
		pref.setAccessible(true);
		pref.set(Global.getInstance(), null);
		Global.getInstance().getActivityList().clear();
		if (Global.getInstance().isConnected()) {
			ConnectionUtil.disConnect(app);
		}
		// What the application and the launcher screen do when the program starts.
		Global.getInstance().setApplicationContext(app);
		Global.getInstance().loadGlobalConfigFromPref();
		Global.getInstance().refreshNetworkType(app);
		BaseActivity.setRunningNormal(true);
	}

	/**
	 * Closes the screens and services of the test and puts the shared state back (queues,
	 * connection, user): Robolectric keeps the program's statics from test to test.
	 */
	@After
	public void tearDownPhone() {
		for (ActivityController<? extends Activity> screen : screens) {
			try {
				screen.pause().stop().destroy();
			} catch (RuntimeException e) {
				// finished already
			}
		}
		if (Global.getInstance().isConnected()) {
			UploadQueueManager.clearAll(true);
			UploadQueueManager.clearFromUploadFinishedList();
		}
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		if (Global.getInstance().isConnected()) {
			ConnectionUtil.disConnect(app);
		}
		UploadQueueManager.clearAll(false);
		Global.getInstance().setUser(null);
		Global.getInstance().setCurActivity(null);
		shadowOf(app).clearStartedServices();
		for (File file : deviceFiles) {
			delete(file);
		}
	}

	/** Noon of a day, in ms. */
	protected static long time(int year, int month, int day) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, 12, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Writes a file on the phone's storage (a small JPEG picture for .jpg); the time is its
	 * modification time.
	 */
	protected File put(String path, long time) throws IOException {
		File file = new File(storage, path);
		file.getParentFile().mkdirs();
		if (path.endsWith(".jpg")) {
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		} else {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(("content of " + path).getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
		file.setLastModified(time);
		return file;
	}

	/** The text of the last toast, in the program's own toast view or a plain one. */
	protected static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast.getView() != null && toast.getView().findViewById(R.id.toastTxv) != null) {
			return ((TextView) toast.getView().findViewById(R.id.toastTxv)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** Writes a picture, video or sound on the phone, and the media scanner adds it. */
	protected File putMedia(String path, long time) throws IOException {
		File file = put(path, time);
		assertNotNull(MediaStoreProvider.add(app, file, time));
		return file;
	}

	/**
	 * The scan of the phone's media that the program starts with (the launcher screen asks the
	 * local inspect service for it), run to its end.
	 */
	protected void scanMedia() {
		Intent intent = new Intent(app, LocalInspectService.class);
		intent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "all");
		app.startService(intent);
		waitFor("the media scan", () -> !LocalInspectService.isScanning());
	}

	/** Logs the user in as the login screen does, on the Wi-Fi where the device is. */
	protected void connectDevice() {
		ShadowDTConnection.addAccount(USER,
				PasswordUtils.getRealEncryptionPassword(PasswordUtils.encryptionPassword(PASSWORD)));
		ShadowDTConnection.bindDevice(USER);
		DeviceServiceImpl.getInstance().getLanDeviceList(app, false, null, null);
		final LoginResult[] result = new LoginResult[1];
		ConnectionUtil.login(app, USER, PasswordUtils.encryptionPassword(PASSWORD),
				new OnUserAutoLoginAndConnectEndListener() {
					@Override
					public void onUserAutoLoginAndConnectEnd(LoginResult loginResult,
							com.priviren.xcloud.domain.User user) {
						result[0] = loginResult;
					}
				});
		assertEquals(LoginResult.SUCCESS_AND_CONNECTED, result[0]);
		idle();
	}

	/** A file or folder on the device's disk; it is removed now and again at the end. */
	protected File onDevice(String path) {
		File file = new File(ShadowDTConnection.getDeviceRoot(), path);
		delete(file);
		deviceFiles.add(file);
		return file;
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) {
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

	/** The screen the program opened last, started as Android would start it. */
	protected <T extends Activity> T follow(Class<T> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no screen opened", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return launch(intent);
	}

	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
		idle();
	}

	/** Taps the list item whose view holds a view with the tag. */
	protected void clickItemWithTag(AbsListView list, Object tag) {
		View cell = itemWithTag(list, tag);
		list.performItemClick(cell, list.getPositionForView(cell), 0);
		idle();
	}

	/** Taps the list item that shows the text. */
	protected void clickItemWithText(AbsListView list, String text) {
		View cell = itemWithText(list, text);
		list.performItemClick(cell, list.getPositionForView(cell), 0);
		idle();
	}

	protected void longClickItemWithText(AbsListView list, String text) {
		View cell = itemWithText(list, text);
		int position = list.getPositionForView(cell);
		list.getOnItemLongClickListener().onItemLongClick(list, cell, position, position);
		idle();
	}

	private View itemWithTag(AbsListView list, Object tag) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewWithTag(tag) != null) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no item with " + tag);
	}

	private View itemWithText(AbsListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no item showing " + text);
	}

	/** The texts a view and its children show, in order. */
	protected static java.util.List<String> texts(View view) {
		java.util.List<String> texts = new java.util.ArrayList<String>();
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
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A service the program binds to, created as Android creates it for the first binding. */
	protected <T extends Service> T boundService(Class<T> cls) {
		ServiceController<T> service = Robolectric.buildService(cls).create();
		services.put(cls, service);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
				service.get().onBind(new Intent(app, cls)));
		return service.get();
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
