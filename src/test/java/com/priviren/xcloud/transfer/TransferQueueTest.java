/*
 * Runs the upload and download queues end to end, with ShadowDTConnection in place for the device
 * connection. Files queued through PhoneHost must arrive byte for byte. A device shutdown must
 * fail the running upload and disconnect until the user reconnects, and losing the network must
 * stop the queues until Wi-Fi returns. Each test gets a new PhoneHost that is logged in before the
 * test and closed after it, and file names carry a nanoTime tag.
 */
package com.priviren.xcloud.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.OnFileUploadListener;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.ShutdownType;
import com.priviren.xcloud.type.TransmissionStatus;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ShadowDTConnection;

/**
 * The upload and download queues run by the transfer service, against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDTConnection.class)
public class TransferQueueTest {
	private PhoneHost host;
	/**
	 * The tag keeps a file left by another test from satisfying an arrival check.
	 */
	private final String tag = "q" + System.nanoTime();

	@Before
	public void setUp() {
		host = new PhoneHost();
		host.login();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void queuedFilesArriveWithTheirBytes() {
		byte[] upBytes = Phone.content(300000, 1);
		UploadFile uploadFile = host.queueUpload(tag + "-up.txt", upBytes);
		// The remote path is the default document folder token, the separator and the file name.
		assertEquals("$DEFAULT_DOC$" + File.separator + tag + "-up.txt", uploadFile.getUploadFileRemotePath());

		byte[] downBytes = Phone.content(200000, 2);
		DownloadFile downloadFile = host.queueDownload("/xCloud/" + tag + "/film.mp4", downBytes);
		// The same file twice is refused.
		assertEquals(AddTransmissionTaskResult.FAILED_TASK_EXISTS,
				UploadQueueManager.addToUploadQueue(new UploadFile(uploadFile.getUploadFileLocalPath()), host.app, false));

		File onDevice = host.deviceFile("/xCloud/Documents/" + tag + "-up.txt");
		File onPhone = new File(downloadFile.getDownloadFileLocalAbsPath());
		// The download's local path is set when it is queued; for this .mp4 it lies under
		// xCloud/video.
		assertTrue(onPhone.getPath(), onPhone.getPath().contains("/xCloud/video/"));
		// Arrival checks the length only, so the bytes are compared again below to catch a copy of
		// the right size with wrong content.
		host.waitFor("the upload arrives", Phone.arrived(onDevice, upBytes), 15000);
		host.waitFor("the download arrives", Phone.arrived(onPhone, downBytes), 15000);
		assertArrayEquals(upBytes, Phone.read(onDevice));
		assertArrayEquals(downBytes, Phone.read(onPhone));
		host.waitFor("both tasks are finished", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Tasks leave the active lists some time after their files arrive, so the
				// emptiness is polled.
				return UploadQueueManager.getUploadFileList().isEmpty() && DownloadQueueManager.getDownloadFileList().isEmpty();
			}
		}, 5000);
		// The finished lists then hold the tasks with their final status and local path.
		assertEquals(TransmissionStatus.SUCCESS, UploadQueueManager.getUploadFileFinishedList().get(0).getTransmissionStatus());
		assertEquals(onPhone.getPath(), DownloadQueueManager.getDownloadFileFinishedList().get(0).getDownloadFileLocalAbsPath());
	}

	@Test
	public void deviceGoneFailsTheTaskAndHeartbeatStopsQueuesUntilReconnected() {
		// A one-element array lets the anonymous listener count errors.
		final int[] errors = new int[1];
		OnFileUploadListener listener = new OnFileUploadListener() {
			public void onFileUploadStarted(UploadFile uploadFile) {
			}

			public void onFileUploading(UploadFile uploadFile, long uploadedSize) {
			}

			public void onFileUploadComplete(UploadFile uploadFile) {
			}

			public void onFileUploadError(UploadFile uploadFile) {
				errors[0]++;
			}
		};
		UploadQueueManager.registerFileUploadListener(listener);
		try {
			// The device on/off screen shuts the PC down.
			assertTrue(ConnectionUtil.shutdownDevice(ShutdownType.SHUTDOWN_TYPE_CLOSE));
			byte[] bytes = Phone.content(100000, 3);
			// The upload is queued after the shutdown request, so it runs against a device that is
			// going away.
			final UploadFile uploadFile = host.queueUpload(tag + "-gone.txt", bytes);
			host.waitFor("the heartbeat finds the device gone", new BooleanSupplier() {
				public boolean getAsBoolean() {
					// Both conditions are needed: the heartbeat has dropped the connection and no
					// upload is still running, so the assertions below see the final state.
					return !host.global.isConnected() && !UploadQueueManager.isUploading();
				}
			}, 20000);
			assertTrue(errors[0] > 0);
			// The failed upload carries a positive failure time and a status other than success,
			// and nothing reached the device.
			assertTrue(uploadFile.getFailedTime() > 0);
			assertNotEquals(TransmissionStatus.SUCCESS, uploadFile.getTransmissionStatus());
			File onDevice = host.deviceFile("/xCloud/Documents/" + tag + "-gone.txt");
			assertFalse(onDevice.exists());

			// The device is woken and the user reconnects: the queue runs again.
			assertTrue(ConnectionUtil.wakeupDevice(host.global.getPreConnectedDevice(), host.app));
			// After the wake and the reconnect with the stored credentials, the same queued upload
			// is expected to run again without being queued a second time.
			assertEquals(LoginResult.SUCCESS_AND_CONNECTED,
					ConnectionUtil.reConnect(host.app, null, PhoneHost.USER, PhoneHost.PASSWORD));
			host.waitFor("the upload arrives after the reconnect", Phone.arrived(onDevice, bytes), 15000);
			assertArrayEquals(bytes, Phone.read(onDevice));
		} finally {
			// Removing the listener in finally keeps it from counting errors in later tests.
			UploadQueueManager.unregisterFileUploadListener(listener);
		}
	}

	@Test
	public void networkLossStopsQueuesAndWifiRestartsThem() {
		// The queues must be idle first so the new task is still waiting when the network drops.
		host.waitQueuesIdle();
		byte[] bytes = Phone.content(120000, 4);
		host.queueUpload(tag + "-net.txt", bytes);
		// The network goes before the service hears of the new task.
		host.setNetwork(-1, true);
		long end = System.currentTimeMillis() + 5000;
		// The loop polls for up to 5 s, idling the host between 50 ms sleeps; the assertion below
		// reports it if the connection never dropped.
		while (host.global.isConnected() && System.currentTimeMillis() < end) {
			host.idle();
			Phone.sleep(50);
		}
		assertFalse("no network disconnects the device", host.global.isConnected());
		// A further second without network must leave the upload unstarted.
		host.run(1000);
		File onDevice = host.deviceFile("/xCloud/Documents/" + tag + "-net.txt");
		assertFalse(onDevice.exists());
		assertFalse(UploadQueueManager.isUploading());

		// Turning Wi-Fi back on must be enough to log in again and resume the upload.
		host.setNetwork(ConnectivityManager.TYPE_WIFI, true);
		host.waitFor("Wi-Fi logs in again and the upload arrives", Phone.arrived(onDevice, bytes), 15000);
		assertTrue(host.global.isConnected());
		assertArrayEquals(bytes, Phone.read(onDevice));
	}
}
