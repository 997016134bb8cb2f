/*
 * Shared phone for the transfer tests. The constructor mounts storage, marks the program as
 * started normally, resets ShadowDTConnection, creates the account with its device and switches to
 * Wi-Fi, then waits up to 5 s for NetTransmissionService, which the application starts by itself.
 * runsService limits the services that Phone lets run to the transfer service. login must come
 * after construction and before queuing, because the queue helpers assert SUCCESS from the queue
 * managers. close also turns the Wi-Fi-only setting off so one test's setting does not reach the
 * next.
 */
package com.priviren.xcloud.transfer;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.ShadowDTConnection;

/**
 * The phone in the transfer tests: on Wi-Fi with its SD card, running the transfer service the
 * program starts, the user's account on the device stand-in; it queues files as the upload and
 * download buttons do.
 */
public class PhoneHost extends Phone {
	public static final String USER = "w10tester";
	public static final String PASSWORD = "secret-w10";

	public PhoneHost() {
		mountStorage();
		// The welcome screen marks the program as started normally; screens opened without it exit.
		BaseActivity.setRunningNormal(true);
		ShadowDTConnection.reset();
		addAccountWithDevice(USER, PASSWORD);
		// Wi-Fi is set before waiting, so the transfer service starts on a Wi-Fi connection.
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		// The application starts its services 500 ms after onCreate.
		waitFor("the application starts the transfer service", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return isRunning(NetTransmissionService.class);
			}
		}, 5000);
	}

	@Override
	protected boolean runsService(Class<?> cls) {
		// Answers true only for NetTransmissionService.
		return cls == NetTransmissionService.class;
	}

	/** Logs the user in and waits for the storage check to report the device's disk mounted. */
	public void login() {
		login(USER, PASSWORD);
		// Files are queued only after this returns, so transfers find the device's disk already
		// reported.
		waitForDeviceStorage();
	}

	/** The next screen the program started, from any context. */
	public android.content.Intent nextStartedActivity() {
		return org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Queues a file of the phone for upload, as the upload buttons do; it goes to the device's
	 * document folder ($DEFAULT_DOC$ = /xCloud/Documents), where it is removed at the end.
	 */
	public UploadFile queueUpload(String name, byte[] content) {
		// The local copy goes to the SD card's Download folder; adding a new UploadFile for the
		// same path is refused as an existing task.
		File local = new File(FileUtil.getSDCardPath(), "Download/" + name);
		write(local, content);
		UploadFile uploadFile = new UploadFile(local.getAbsolutePath());
		assertEquals(AddTransmissionTaskResult.SUCCESS, UploadQueueManager.addToUploadQueue(uploadFile, app, false));
		// The device copy is registered for removal only after the add succeeded.
		removeAtEnd(deviceFile("/xCloud/Documents/" + name));
		return uploadFile;
	}

	/** Puts a file on the device and queues it for download, as the download buttons do. */
	public DownloadFile queueDownload(String devicePath, byte[] content) {
		putOnDevice(devicePath, content);
		DownloadFile downloadFile = new DownloadFile();
		downloadFile.setDownloadFileRemotePath(devicePath);
		downloadFile.setFileName(new File(devicePath).getName());
		// The size comes from the content, so it matches what the device holds.
		downloadFile.setFileSize(content.length);
		assertEquals(AddTransmissionTaskResult.SUCCESS, DownloadQueueManager.addToDownloadQueue(downloadFile, app, false));
		return downloadFile;
	}

	@Override
	public void close() {
		super.close();
		// Wi-Fi-only is reset after the base close because the Wi-Fi-only test turns it on.
		global.setOnlyWifi(false);
	}
}
