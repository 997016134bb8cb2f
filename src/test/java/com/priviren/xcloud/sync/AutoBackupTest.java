/*
 * Drives photo auto-backup from XCloudAutoSyncActivity on the phone that SyncPhone sets up, then
 * checks which photos land in the device folder that onDevice points to. Tests turn backup on with
 * the checkbox and poll Global's flags, because the switch takes effect asynchronously. Before
 * asserting that a file is absent, they wait until UploadQueueManager is neither syncing nor
 * adding, since absence only means something once the queue has stopped. The device key system
 * property is cleared after every test so a changed key cannot reach the next one.
 */
package com.priviren.xcloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.FileSyncRecordSqLiteHelper;
import com.priviren.xcloud.domain.FileSyncRecord;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.OnFileUploadListener;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.util.DeviceKeyChangeUtil;
import com.priviren.xcloud.util.MD5Util;
import com.priviren.xcloud.widget.activity.PhotoSourceActivity;
import com.priviren.xcloud.widget.activity.XCloudAutoSyncActivity;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import stubs.FileWatchShadow;
import stubs.ShadowDTConnection;

/**
 * Auto backup of the phone's photos to the user's device, from its screen.
 */
public class AutoBackupTest extends SyncPhone {

	@After
	public void otherDeviceGone() {
		// Only the device-change test sets this property, but clearing it after every test keeps
		// all others on the default key.
		System.clearProperty("xcloud.device.key");
	}

	/** Opens the backup screen and turns backup on; the connected device becomes the backup device. */
	private XCloudAutoSyncActivity turnBackupOn() {
		XCloudAutoSyncActivity screen = open(XCloudAutoSyncActivity.class);
		// The box must start unchecked, otherwise the click below would turn backup off instead of
		// on.
		assertFalse(((CheckBox) screen.findViewById(R.id.xcloudSyncCheckBox)).isChecked());
		click(screen, R.id.xcloudSyncCheckBox);
		// The click only starts the change, so isPhotoPass is polled until it turns true.
		waitFor("backup on", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return global.isPhotoPass();
			}
		});
		return screen;
	}

	/** Waits until the screen's status line shows the text. */
	private void waitForStatus(final XCloudAutoSyncActivity screen, final int text) {
		waitFor(screen.getString(text), new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Compares the localized string for the resource id with the status line's current
				// text.
				return screen.getString(text).equals(text(screen, R.id.syncStatusTxv));
			}
		});
	}

	private BooleanSupplier backupIdle() {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Both flags are checked because a queue that has stopped syncing may still be
				// adding files found by the scan.
				return !UploadQueueManager.isSynchronizationRunning() && !UploadQueueManager.isAdding();
			}
		};
	}

	@Test
	public void turningBackupOnSendsThePhotosOfTheChosenFoldersThatTheDeviceLacks() {
		File taken = photo(camera, "IMG_1.jpg", 1);
		File old = photo(camera, "IMG_0.jpg", 2);
		File trip = photo(new File(storage, "Pictures/Trip"), "beach.jpg", 3);
		File other = photo(new File(storage, "Pictures/Other"), "cat.jpg", 4);
		// The image media scan runs, and its end is awaited, before login, so every photo is
		// already in the media store when backup starts.
		Intent scan = new Intent(app, LocalInspectService.class);
		scan.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "image");
		app.startService(scan);
		waitFor("the media scan", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !LocalInspectService.isScanning();
			}
		});
		login();
		// An earlier backup sent a photo with IMG_0's content to this device.
		FileSyncRecord record = new FileSyncRecord();
		// The record stores IMG_0's MD5 under the connected device's key but with a different
		// path, so backup must treat IMG_0 as already sent by its content and skip it.
		record.setFilePath(new File(camera, "IMG_0-old.jpg").getPath());
		record.setFileMD5(MD5Util.getFileMD5String(old));
		record.setDeviceUniqueNum(ShadowDTConnection.getDeviceKey());
		FileSyncRecordSqLiteHelper records = new FileSyncRecordSqLiteHelper(app);
		records.save(record);
		records.close();

		// Only the camera folder is chosen at this point, so the Trip and Other photos must not be
		// sent yet.
		XCloudAutoSyncActivity screen = turnBackupOn();
		waitFor("the camera photo arrives", arrived(taken));
		waitFor("the backup ends", backupIdle());

		// The user adds the Trip folder to the backup.
		click(screen, R.id.photoSourceLayout);
		PhotoSourceActivity source = follow(PhotoSourceActivity.class);
		final ListView folders = (ListView) source.findViewById(R.id.albumsView);
		waitFor("the folders", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Waits until the list has drawn two rows; the rows are matched below by their
				// folder name text, not by position.
				return folders.getChildCount() == 2;
			}
		});
		for (int i = 0; i < folders.getChildCount(); i++) {
			View row = folders.getChildAt(i);
			if ("Trip".equals(((TextView) row.findViewById(R.id.folderName)).getText().toString())) {
				folders.performItemClick(row, i, i);
			}
		}
		// The row click is processed before the source screen is left, and the Trip photo is then
		// expected to arrive.
		pump();
		leave(source);
		waitFor("the Trip photo arrives", arrived(trip));
		waitFor("the backup ends", backupIdle());
		// IMG_0 stays away because of the MD5 record, and cat.jpg because its folder was never
		// chosen.
		assertFalse(onDevice(old.getName()).exists());
		assertFalse(onDevice(other.getName()).exists());
	}

	@Test
	public void aNewCameraPhotoIsSentWhileBackupIsOnOnly() {
		login();
		XCloudAutoSyncActivity screen = turnBackupOn();
		waitForStatus(screen, R.string.no_sync_task_text);

		File shot = photo(camera, "IMG_5.jpg", 5);
		// A positive result from fileWritten shows that a watcher saw the new camera file while
		// backup is on.
		assertTrue(FileWatchShadow.fileWritten(shot) > 0);
		waitFor("the new photo arrives", arrived(shot));

		click(screen, R.id.xcloudSyncCheckBox);
		waitFor("backup off", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !global.isPhotoPass();
			}
		});
		File next = photo(camera, "IMG_6.jpg", 6);
		// With backup off the same call returns 0, so no watcher reacts to the camera folder any
		// more.
		assertEquals(0, FileWatchShadow.fileWritten(next));
		// A second of running with an empty back list shows that nothing was queued, not just that
		// the upload is slow.
		run(1000);
		assertTrue(UploadQueueManager.getUploadFileBackList().isEmpty());
		assertFalse(onDevice(next.getName()).exists());
	}

	@Test
	public void chargeOnlyHoldsTheBackupUntilChargingStarts() {
		login();
		XCloudAutoSyncActivity screen = turnBackupOn();
		waitForStatus(screen, R.string.no_sync_task_text);
		click(screen, R.id.onlyChargeCheckBox);
		waitFor("charge only", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return global.isChargeOnly();
			}
		});
		// Setup left the battery unplugged, so with charge-only on the status line shows the
		// charging tip instead of a sync state.
		assertEquals(screen.getString(R.string.only_charge_is_open_tip),
				((TextView) screen.findViewById(R.id.syncStatusTxv)).getText().toString());

		File shot = photo(camera, "IMG_7.jpg", 7);
		FileWatchShadow.fileWritten(shot);
		// A second without a charger must leave the new photo on the phone.
		run(1000);
		assertFalse(onDevice(shot.getName()).exists());

		// A plugged-in battery broadcast releases the held backup.
		battery(80, true);
		waitFor("the photo arrives once charging", arrived(shot));
	}

	@Test
	public void choosingAnotherBackupDeviceRestartsTheBackup() {
		File taken = photo(camera, "IMG_1.jpg", 1);
		login();
		// The first device's key is kept to build the second device's key and to check the stored
		// key at the end.
		String firstKey = ShadowDTConnection.getDeviceKey();
		turnBackupOn();
		waitFor("the photo arrives", arrived(taken));
		waitFor("the backup ends", backupIdle());

		// The user connects another of their devices (it shares the stand-in's disk).
		ConnectionUtil.disConnect(app);
		pump();
		// The property gives the next connection a different device key, and reset clears
		// ShadowDTConnection so that login connects afresh.
		System.setProperty("xcloud.device.key", firstKey + "-2");
		ShadowDTConnection.reset();
		// Both devices write to the same disk, so the earlier copy is deleted to make a new
		// arrival detectable.
		onDevice(taken.getName()).delete();
		login();
		XCloudAutoSyncActivity screen = open(XCloudAutoSyncActivity.class);
		// It is not the backup device: backup is off for it until the user chooses it.
		assertFalse(((CheckBox) screen.findViewById(R.id.xcloudSyncCheckBox)).isChecked());
		run(500);
		assertFalse(onDevice(taken.getName()).exists());

		click(screen, R.id.xcloudSyncCheckBox);
		waitFor("the photo arrives on the new backup device", arrived(taken));
		// The stored backup device key now follows the device the user chose last.
		assertEquals(firstKey + "-2", DeviceKeyChangeUtil.getDeviceUniqueNum(app));
	}

	@Test
	public void theScreenShowsHowManyPhotosOfAllAreBackedUp() {
		photo(camera, "IMG_1.jpg", 1);
		photo(camera, "IMG_2.jpg", 2);
		photo(camera, "IMG_3.jpg", 3);
		login();
		// The second photo's upload waits until the screen was read.
		final CountDownLatch secondStarted = new CountDownLatch(1);
		// The upload thread counts down secondStarted when the second image upload starts, then
		// blocks on screenRead until the test has read the screen, which freezes the counter at
		// one finished photo.
		final CountDownLatch screenRead = new CountDownLatch(1);
		final XCloudAutoSyncActivity screen = open(XCloudAutoSyncActivity.class);
		OnFileUploadListener holder = new OnFileUploadListener() {
			private int started;

			public void onFileUploadStarted(UploadFile uploadFile) {
				// Only image sync tasks are counted, so other uploads cannot change which start
				// counts as the second.
				if (uploadFile.getTransmissionTaskType() == TransmissionTaskType.TASK_TYPE_SYNCHRONIZATION_IMAGE
						&& ++started == 2) {
					secondStarted.countDown();
					try {
						// The wait has a limit, and the finally block below also releases the
						// latch, so a failed assertion cannot leave the upload thread blocked.
						screenRead.await(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}

			public void onFileUploading(UploadFile uploadFile, long uploadedSize) {
			}

			public void onFileUploadComplete(UploadFile uploadFile) {
			}

			public void onFileUploadError(UploadFile uploadFile) {
			}
		};
		UploadQueueManager.registerFileUploadListener(holder);
		try {
			click(screen, R.id.xcloudSyncCheckBox);
			waitFor("the second upload", new BooleanSupplier() {
				public boolean getAsBoolean() {
					return secondStarted.getCount() == 0;
				}
			});
			pump();
			assertEquals(View.VISIBLE, screen.findViewById(R.id.fileSyncNumLayout).getVisibility());
			// With the second upload held, one photo of three is done: the counter shows "1" and
			// the total shows "/3".
			assertEquals("1", text(screen, R.id.syncFileNumTxv));
			assertEquals("/3", text(screen, R.id.syncTotalNumTxv));
		} finally {
			// The latch is released before the listener is removed so the blocked upload goes on
			// and the backup can become idle.
			screenRead.countDown();
			UploadQueueManager.unregisterFileUploadListener(holder);
		}
		waitFor("the backup ends", backupIdle());
		// Once all three photos are sent, the status line shows the all-uploaded tip.
		assertEquals(screen.getString(R.string.all_photo_are_uploaded_tip), text(screen, R.id.syncStatusTxv));
	}
}
