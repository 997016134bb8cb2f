package com.priviren.xcloud.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.LongConnectManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubs.ShadowDTConnection;

/**
 * The phone around the program in these tests. Robolectric only records startService, so this
 * runs the transfer service the program starts, as Android would (one instance, each start
 * delivered to it). It switches the network the way the system does (state plus the connectivity
 * broadcast), logs the user in to the device stand-in as the login screen does, and at the end
 * puts the program's shared state back (queues, connection, screens), because Robolectric keeps
 * static state between tests.
 */
public class PhoneHost {
	public static final String USER = "w10tester";
	public static final String PASSWORD = "secret-w10";

	public final Application app;
	public final Global global = Global.getInstance();
	private ServiceController<NetTransmissionService> transmission;
	private int startId;
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private final List<File> deviceFiles = new ArrayList<File>();

	public PhoneHost() {
		app = RuntimeEnvironment.getApplication();
		// The phone's storage: mounted, with room.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		// The welcome screen marks the program as started normally; screens opened without it exit.
		BaseActivity.setRunningNormal(true);
		ShadowDTConnection.reset();
		ShadowDTConnection.addAccount(USER, PASSWORD);
		ShadowDTConnection.bindDevice(USER);
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		// The application starts its services 500 ms after onCreate.
		waitFor("the application starts the transfer service", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return transmission != null;
			}
		}, 5000);
		pump();
	}

	/**
	 * Runs what the main looper holds and delivers the services started meanwhile.
	 */
	public void pump() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			deliver(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper only; services started meanwhile wait for the next pump. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void deliver(Intent intent) {
		if (intent.getComponent() == null
				|| !NetTransmissionService.class.getName().equals(intent.getComponent().getClassName())) {
			return;
		}
		if (transmission == null) {
			transmission = Robolectric.buildService(NetTransmissionService.class, intent).create();
		}
		transmission.withIntent(intent).startCommand(0, ++startId);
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

	/** Pumps for a while, for checks that something does not happen. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			pump();
			sleep(50);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the active network (a ConnectivityManager type, or -1 for none) and, with broadcast,
	 * sends the connectivity broadcast the system sends.
	 */
	public void setNetwork(int type, boolean broadcast) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(type == ConnectivityManager.TYPE_WIFI ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				type == ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(type == ConnectivityManager.TYPE_MOBILE ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				type == ConnectivityManager.TYPE_MOBILE);
		// The active network first: setting none clears the networks of every type.
		shadowOf(cm).setActiveNetworkInfo(type == ConnectivityManager.TYPE_WIFI ? wifi
				: type == ConnectivityManager.TYPE_MOBILE ? mobile : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		if (broadcast) {
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
		}
	}

	/**
	 * Logs the user in and connects the device found on the LAN, as the device list and login
	 * screens do, then waits for the storage check to report the disk mounted.
	 */
	public void login() {
		DeviceServiceImpl.getInstance().getLanDeviceList(app, false, null, null);
		final LoginResult[] result = new LoginResult[1];
		ConnectionUtil.login(app, USER, PASSWORD, new com.priviren.xcloud.interfaces.OnUserAutoLoginAndConnectEndListener() {
			public void onUserAutoLoginAndConnectEnd(LoginResult loginResult, com.priviren.xcloud.domain.User user) {
				result[0] = loginResult;
			}
		});
		assertEquals(LoginResult.SUCCESS_AND_CONNECTED, result[0]);
		waitFor("the device's storage is mounted", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return global.getCurConnectedDevice() != null
						&& global.getCurConnectedDevice().getRemoteStorageMountStatus() == RemoteStorageMountStatus.STATUS_MOUNTED;
			}
		}, 5000);
	}

	/** Starts a screen the way the program starts it (setup: create, start, resume). */
	public <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		screens.add(controller);
		pump();
		return controller.get();
	}

	/** Starts the screen an intent the program sent names. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T open(Intent started) {
		try {
			return open((Class<T>) Class.forName(started.getComponent().getClassName()), started);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next screen the program started, from any context. */
	public Intent nextStartedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Queues a file of the phone for upload, as the upload buttons do; it goes to the device's
	 * document folder ($DEFAULT_DOC$ = /xCloud/Documents), where it is removed at the end.
	 */
	public UploadFile queueUpload(String name, byte[] content) {
		File local = new File(FileUtil.getSDCardPath(), "Download/" + name);
		write(local, content);
		UploadFile uploadFile = new UploadFile(local.getAbsolutePath());
		assertEquals(AddTransmissionTaskResult.SUCCESS, UploadQueueManager.addToUploadQueue(uploadFile, app, false));
		removeAtEnd(deviceFile("/xCloud/Documents/" + name));
		return uploadFile;
	}

	/** Puts a file on the device and queues it for download, as the download buttons do. */
	public DownloadFile queueDownload(String devicePath, byte[] content) {
		putOnDevice(devicePath, content);
		DownloadFile downloadFile = new DownloadFile();
		downloadFile.setDownloadFileRemotePath(devicePath);
		downloadFile.setFileName(new File(devicePath).getName());
		downloadFile.setFileSize(content.length);
		assertEquals(AddTransmissionTaskResult.SUCCESS, DownloadQueueManager.addToDownloadQueue(downloadFile, app, false));
		return downloadFile;
	}

	/** True once the file is there with the length of the content. */
	public static BooleanSupplier arrived(final File file, final byte[] content) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				return file.isFile() && file.length() == content.length;
			}
		};
	}

	/** Waits until neither queue runs (e.g. the runs started by the connection have ended). */
	public void waitQueuesIdle() {
		waitFor("the queues are idle", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !UploadQueueManager.isUploading() && !DownloadQueueManager.isDownloading();
			}
		}, 10000);
	}

	/** A file on the device's disk (the stand-in's folder), path like "/xCloud/a.txt". */
	public File deviceFile(String path) {
		return new File(ShadowDTConnection.getDeviceRoot(), path);
	}

	/** Puts a file on the device; it is removed again at the end. */
	public File putOnDevice(String path, byte[] content) {
		File file = deviceFile(path);
		write(file, content);
		deviceFiles.add(file);
		return file;
	}

	/** Marks a device file or folder to be removed at the end. */
	public void removeAtEnd(File file) {
		deviceFiles.add(file);
	}

	public static void write(File file, byte[] content) {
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
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Content of a given size that differs from position to position. */
	public static byte[] content(int size, int seed) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 31 + seed);
		}
		return data;
	}

	/**
	 * Puts the shared state back: screens closed, queues emptied (with their stored rows), the
	 * service stopped and its threads ended, the device disconnected and the user logged out.
	 */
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
			DownloadQueueManager.clearAll(true, true);
			UploadQueueManager.clearFromUploadFinishedList();
			DownloadQueueManager.clearFromDownloadFinishedList();
		}
		if (transmission != null) {
			transmission.destroy();
			waitQueuesIdle();
		}
		if (global.isConnected()) {
			ConnectionUtil.disConnect(app);
		}
		UploadQueueManager.clearAll(false);
		DownloadQueueManager.clearAll(false, true);
		global.setOnlyWifi(false);
		global.setUser(null);
		global.setCurActivity(null);
		for (File file : deviceFiles) {
			delete(file);
		}
		shadowOf(app).clearStartedServices();
		idle();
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
