/*
 * Drives the transfer manager and the finished-transfers screen on a PhoneHost, with
 * ShadowDTConnection serving the device connection. Every test names its files with its own tag,
 * and setUp logs in, has the tag's device folder removed at the end and waits for the queues to go
 * idle, so earlier tasks do not show up. Tests queue uploads and downloads through the host, act
 * on list rows, menus and dialogs, then check the task's TransmissionStatus, the queue managers'
 * static lists and the bytes that reach the device or the phone. host.idle runs pending work after
 * each action; host.run and waitFor let the queues work for a time.
 */
package com.priviren.xcloud.transfer;

import static com.priviren.xcloud.Phone.row;
import static com.priviren.xcloud.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ListView;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.TransmissionFinishManagerActivity;
import com.priviren.xcloud.widget.activity.TransmissionManagerActivity;
import com.priviren.xcloud.widget.expand.XAlertDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShadowDTConnection;

/**
 * The transfer manager, the finished transfers and the Wi-Fi only rule, on tasks run against the
 * device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDTConnection.class)
public class TransmissionManagerTest {
	private PhoneHost host;
	/**
	 * nanoTime makes the tag, and so every file name, differ between runs.
	 */
	private final String tag = "tm" + System.nanoTime();

	@Before
	public void setUp() {
		host = new PhoneHost();
		host.login();
		host.removeAtEnd(host.deviceFile("/xCloud/" + tag));
		host.waitQueuesIdle();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Clicks a row as the list would, with the position doubling as the row id, then runs pending
	 * work so the status and row text update.
	 */
	private void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		host.idle();
	}

	/**
	 * Fails unless the latest dialog is showing, then presses its positive button; the cast
	 * expects the app's own alert dialog.
	 */
	private static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((XAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Condition for waitFor that holds once the list's adapter has no rows.
	 */
	private BooleanSupplier empty(final ListView list) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == 0;
			}
		};
	}

	@Test
	public void managerListsPausesResumesAndDeletesTasks() {
		TransmissionManagerActivity screen = host.open(TransmissionManagerActivity.class,
				new Intent(host.app, TransmissionManagerActivity.class));
		byte[] upBytes = Phone.content(150000, 5);
		UploadFile upload = host.queueUpload(tag + "-up.txt", upBytes);
		byte[] keepBytes = Phone.content(90000, 6);
		DownloadFile keep = host.queueDownload("/xCloud/" + tag + "/keep.mp3", keepBytes);
		DownloadFile drop = host.queueDownload("/xCloud/" + tag + "/drop.mp3", Phone.content(1000, 7));
		host.idle();

		ListView uploads = (ListView) screen.findViewById(R.id.tranmissionManagerUploadListView);
		assertEquals(1, uploads.getAdapter().getCount());
		assertEquals(tag + "-up.txt", text(row(uploads, 0), R.id.tranmissionManagerItemName));
		// Before the service runs the queue, the new upload shows as waiting.
		assertEquals("Waiting", text(row(uploads, 0), R.id.tranmissionManagerItemStatus));
		// Tapping a waiting task pauses it as paused by the user.
		tap(uploads, 0);
		assertEquals(TransmissionStatus.FAILED_PAUSED_BY_USER, upload.getTransmissionStatus());
		assertEquals("Paused", text(row(uploads, 0), R.id.tranmissionManagerItemStatus));

		// The download list is on the other tab, reached through its radio button.
		screen.findViewById(R.id.transmissionManagerDownloadRadioBtn).performClick();
		host.idle();
		ListView downloads = (ListView) screen.findViewById(R.id.tranmissionManagerDownloadListView);
		assertEquals(2, downloads.getAdapter().getCount());
		assertEquals("keep.mp3", text(row(downloads, 0), R.id.tranmissionManagerItemName));
		tap(downloads, 0);
		assertEquals(TransmissionStatus.FAILED_PAUSED_BY_USER, keep.getTransmissionStatus());
		// A long press asks, then deletes the task.
		downloads.getOnItemLongClickListener().onItemLongClick(downloads, row(downloads, 1), 1, 1);
		host.idle();
		confirm();
		host.idle();
		// The deleted task leaves both the list and the manager's download list.
		assertEquals(1, downloads.getAdapter().getCount());
		assertFalse(DownloadQueueManager.getDownloadFileList().contains(drop));

		// The service runs the queues: paused and deleted tasks stay put.
		host.run(1500);
		// Uploads land in the device's Documents folder under the file's name.
		File onDevice = host.deviceFile("/xCloud/Documents/" + tag + "-up.txt");
		File keepOnPhone = new File(keep.getDownloadFileLocalAbsPath());
		// After the queues ran, none of the three files exists: paused and deleted tasks were
		// skipped.
		assertFalse(onDevice.exists());
		assertFalse(keepOnPhone.exists());
		assertFalse(new File(drop.getDownloadFileLocalAbsPath()).exists());
		assertEquals("Paused", text(row(uploads, 0), R.id.tranmissionManagerItemStatus));

		// Tapping again resumes them.
		tap(uploads, 0);
		tap(downloads, 0);
		host.waitFor("the resumed upload arrives", Phone.arrived(onDevice, upBytes), 15000);
		host.waitFor("the resumed download arrives", Phone.arrived(keepOnPhone, keepBytes), 15000);
		assertArrayEquals(keepBytes, Phone.read(keepOnPhone));
		// Finished tasks leave both lists, so they empty once both transfers complete.
		host.waitFor("finished tasks leave the manager", empty(uploads), 5000);
		host.waitFor("finished tasks leave the manager", empty(downloads), 5000);
		// The deleted download never ran, even after the others finished.
		assertFalse(new File(drop.getDownloadFileLocalAbsPath()).exists());
	}

	@Test
	public void pauseAllFromTheMenuShowsTheUploadsPaused() throws InterruptedException {
		TransmissionManagerActivity screen = host.open(TransmissionManagerActivity.class,
				new Intent(host.app, TransmissionManagerActivity.class));
		UploadFile upload = host.queueUpload(tag + "-all.txt", Phone.content(150000, 9));
		host.idle();

		// The top-right button opens a popup; pause-all is taken from the latest popup's content.
		screen.findViewById(R.id.topRightBtn).performClick();
		shadowOf(host.app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.transmissionManagerOperateItemPauseAllBtn).performClick();
		// The queue is not served meanwhile, so the upload waits until it is paused.
		for (int i = 0; i < 100 && upload.getTransmissionStatus() == TransmissionStatus.WAITING; i++) {
			Thread.sleep(50);
		}
		host.idle();
		assertEquals(TransmissionStatus.FAILED_PAUSED_BY_USER, upload.getTransmissionStatus());
		ListView uploads = (ListView) screen.findViewById(R.id.tranmissionManagerUploadListView);
		assertEquals("Paused", text(row(uploads, 0), R.id.tranmissionManagerItemStatus));
	}

	@Test
	public void finishedTransfersAreListedOpenedAndCleared() {
		byte[] upBytes = Phone.content(40000, 8);
		final UploadFile upload = host.queueUpload(tag + "-done.txt", upBytes);
		byte[] downBytes = Phone.content(50000, 9);
		final DownloadFile download = host.queueDownload("/xCloud/" + tag + "/done.pdf", downBytes);
		// Both transfers finish before the manager opens, so the finished screen lists them from
		// the start.
		host.waitFor("both transfers finish", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return UploadQueueManager.getUploadFileFinishedList().contains(upload)
						&& DownloadQueueManager.getDownloadFileFinishedList().contains(download);
			}
		}, 15000);

		TransmissionManagerActivity manager = host.open(TransmissionManagerActivity.class,
				new Intent(host.app, TransmissionManagerActivity.class));
		manager.findViewById(R.id.transmissionManagerGoFinishTxv).performClick();
		// The "finished" link starts the finished-transfers screen, which the host then launches
		// from that intent.
		Intent started = shadowOf(manager).getNextStartedActivity();
		assertEquals(TransmissionFinishManagerActivity.class.getName(), started.getComponent().getClassName());
		TransmissionFinishManagerActivity finished = host.open(started);

		ListView uploads = (ListView) finished.findViewById(R.id.tranmissionFinishManagerUploadListView);
		assertEquals(1, uploads.getAdapter().getCount());
		assertEquals(tag + "-done.txt", text(row(uploads, 0), R.id.tranmissionFinishManagerItemName));
		// A tap opens the file with another app.
		uploads.performItemClick(row(uploads, 0), 0, 0);
		Intent view = shadowOf(finished).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent points at the upload's local file on the phone.
		assertEquals(Uri.fromFile(new File(upload.getUploadFileLocalPath())), view.getData());
		// The row's delete button takes it off the list.
		row(uploads, 0).findViewById(R.id.tranmissionFinishManagerItemDeleteBtn).performClick();
		host.waitFor("the deleted row goes", empty(uploads), 5000);
		// Deleting the row also removes the task from the finished-uploads list.
		assertTrue(UploadQueueManager.getUploadFileFinishedList().isEmpty());

		finished.findViewById(R.id.transmissionFinishManagerDownloadRadioBtn).performClick();
		host.idle();
		ListView downloads = (ListView) finished.findViewById(R.id.tranmissionFinishManagerDownloadListView);
		assertEquals(1, downloads.getAdapter().getCount());
		assertEquals("done.pdf", text(row(downloads, 0), R.id.tranmissionFinishManagerItemName));
		// The top button clears the page shown, after asking.
		finished.findViewById(R.id.topRightBtn).performClick();
		host.idle();
		confirm();
		host.waitFor("the finished downloads are cleared", empty(downloads), 5000);
		assertTrue(DownloadQueueManager.getDownloadFileFinishedList().isEmpty());
		// Clearing the list keeps the downloaded file.
		assertArrayEquals(downBytes, Phone.read(new File(download.getDownloadFileLocalAbsPath())));
	}

	@Test
	public void wifiOnlyHoldsTransfersOnMobileDataAndOffersTheSetting() {
		TransmissionManagerActivity screen = host.open(TransmissionManagerActivity.class,
				new Intent(host.app, TransmissionManagerActivity.class));
		// The settings switch "transfer on Wi-Fi only", then the phone leaves Wi-Fi.
		host.global.setOnlyWifi(true);
		// After switching to mobile data, the test waits until Global reports the mobile network
		// type, then for the queues to settle.
		host.setNetwork(ConnectivityManager.TYPE_MOBILE, true);
		host.waitFor("mobile data", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return host.global.getNetworkType() == NetworkType.NETWORK_TYPE_NET;
			}
		}, 5000);
		host.waitQueuesIdle();

		byte[] bytes = Phone.content(60000, 10);
		UploadFile upload = host.queueUpload(tag + "-wifi.txt", bytes);
		// a download held back at the same time asks for the same, single tip
		host.queueDownload("/xCloud/Documents/" + tag + "-wifi-down.txt", Phone.content(100, 11));
		// The queued transfers bring up the data-use tip with its button for changing the Wi-Fi
		// setting.
		host.waitFor("the data-use tip", new BooleanSupplier() {
			public boolean getAsBoolean() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.changeWiFiBtn) != null;
			}
		}, 5000);
		// Running the queues for a while shows the upload held: nothing arrives and the task stays
		// waiting instead of failing.
		host.run(1000);
		File onDevice = host.deviceFile("/xCloud/Documents/" + tag + "-wifi.txt");
		assertFalse("held back on mobile data", onDevice.exists());
		assertEquals(TransmissionStatus.WAITING, upload.getTransmissionStatus());
		// Counts the showing dialogs with the tip's button; two held transfers must produce
		// exactly one.
		int tips = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			tips += dialog.isShowing() && dialog.findViewById(R.id.changeWiFiBtn) != null ? 1 : 0;
		}
		assertEquals(1, tips);

		// The tip leads to the settings.
		ShadowDialog.getLatestDialog().findViewById(R.id.changeWiFiBtn).performClick();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertNotNull(settings);
		assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
		// The tip opens the home screen with the "showSetting" mode extra.
		assertEquals("showSetting", settings.getStringExtra("showMode"));

		// Back on Wi-Fi the upload goes.
		host.setNetwork(ConnectivityManager.TYPE_WIFI, true);
		host.waitFor("the upload arrives on Wi-Fi", Phone.arrived(onDevice, bytes), 15000);
	}
}
