/*
 * Drives the phone's local file browser on Robolectric. Each test writes files into the storage
 * that PhoneTest mounts, then opens FileTransferActivity or LocalFileBrowseActivity and walks the
 * list by the visible row texts. The list fills asynchronously, so every step first waits for the
 * names it needs. Uploads are checked on the device disk through onDevice files and against the
 * shared UploadQueueManager list. Pay prompts are found by counting shown dialogs whose message
 * text equals the pay tip string.
 */
package com.priviren.xcloud.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.widget.activity.FileTransferActivity;
import com.priviren.xcloud.widget.activity.LocalFileBrowseActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The phone's file browser: open a document, upload chosen files to the device, pick a torrent.
 */
public class LocalFileBrowseTest extends PhoneTest {

	/**
	 * Polls until every name is among the list's texts, and fails on timeout with the joined names
	 * as the description. An empty names array passes at once.
	 */
	private ListView waitForFiles(LocalFileBrowseActivity browser, final String... names) {
		final ListView list = (ListView) browser.findViewById(R.id.fileListView);
		waitFor(Arrays.toString(names), () -> {
			for (String name : names) {
				if (!texts(list).contains(name)) {
					return false;
				}
			}
			return true;
		});
		return list;
	}

	/**
	 * Follows the user's path from the transfer screen's local entry to the browser; follow picks
	 * up the activity that the click started. The Documents row must be on screen before it can be
	 * clicked, hence the wait.
	 */
	private LocalFileBrowseActivity openDocuments() {
		FileTransferActivity transfer = open(new Intent(app, FileTransferActivity.class));
		click(transfer, R.id.localFileLayout);
		LocalFileBrowseActivity browser = follow(LocalFileBrowseActivity.class);
		clickItemWithText(waitForFiles(browser, "Documents"), "Documents");
		return browser;
	}

	@Test
	public void aTappedDocumentOpensInTheAppForItsType() throws Exception {
		File report = put("Documents/report.pdf", time(2024, 1, 1));

		LocalFileBrowseActivity browser = openDocuments();
		clickItemWithText(waitForFiles(browser, "report.pdf"), "report.pdf");

		// getNextStartedActivity takes the intent off the started list, and its MIME type comes
		// from the pdf mapping that PhoneTest registers.
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(report), viewer.getData());
		assertEquals("application/pdf", viewer.getType());
	}

	/**
	 * Counts every dialog shown so far in the test, closed ones included, whose message view is a
	 * TextView carrying the pay tip. The instanceof check also skips dialogs with no such view,
	 * where findViewById gives null.
	 */
	private long payBoxes() {
		String payTip = app.getString(R.string.pay_info_nas_no_free_time_tip);
		return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(R.id.message) instanceof TextView
				&& payTip.equals(((TextView) dialog.findViewById(R.id.message)).getText().toString())).count();
	}

	@Test
	public void chosenFilesAreUploadedAndOnlyOverTheInternetAnUnpaidUserIsAskedToPay() throws Exception {
		File report = put("Documents/report.pdf", time(2024, 1, 1));
		put("Documents/notes.txt", time(2024, 1, 2));
		// onDevice deletes any leftover copy first, so the length and existence checks below only
		// see this test's upload.
		final File uploaded = onDevice("xCloud/Documents/report.pdf");
		File notUploaded = onDevice("xCloud/Documents/notes.txt");
		connectDevice();

		LocalFileBrowseActivity browser = openDocuments();
		ListView files = waitForFiles(browser, "report.pdf", "notes.txt");
		// A long press starts choosing with that file.
		longClickItemWithText(files, "report.pdf");
		click(browser, R.id.uploadBtn);

		// Equal lengths mean the copy has finished; notes.txt was never chosen, so it must not
		// exist on the device.
		waitFor("the upload", () -> uploaded.length() == report.length());
		assertFalse(notUploaded.exists());
		// on the LAN nobody is asked to pay
		assertEquals(0, payBoxes());

		// over the internet an unpaid user is asked to pay, and nothing is queued
		Device device = global.getCurConnectedDevice();
		// Reconnecting over the WAN to the same device with the stored password switches the
		// connection type while the browser stays open and still in choosing mode.
		ConnectionUtil.disConnect(app);
		assertTrue(ConnectionUtil.userConnectWANDevice(app, USER, global.getUser().getPassword(), device));
		// still choosing: a tap picks the file
		clickItemWithText(files, "notes.txt");
		click(browser, R.id.uploadBtn);
		waitFor("the pay box", () -> payBoxes() == 1);
		// Gives an upload that might start anyway time to create the file before the check that it
		// does not exist.
		run(500);
		assertFalse(notUploaded.exists());
	}

	@Test
	public void anUploadWithNothingChosenIsRefusedWithATip() throws Exception {
		put("Documents/report.pdf", time(2024, 1, 1));
		connectDevice();
		// The queue size is taken as a baseline before the screen opens, so entries left by setup
		// don't matter; equality afterwards shows nothing was queued.
		int queued = UploadQueueManager.getUploadFileList().size();

		LocalFileBrowseActivity browser = openDocuments();
		waitForFiles(browser, "report.pdf");
		// topRightBtn is clicked and then upload with no file chosen, and the refusal tip is
		// expected as the last toast.
		click(browser, R.id.topRightBtn);
		click(browser, R.id.uploadBtn);

		assertEquals(browser.getString(R.string.please_choose_file_tip), lastToast());
		assertEquals(queued, UploadQueueManager.getUploadFileList().size());
	}

	@Test
	public void aTorrentIsPickedForTheDownloader() throws Exception {
		File torrent = put("Download/film.torrent", time(2024, 1, 1));
		put("Download/film.txt", time(2024, 1, 1));
		put("readme.txt", time(2024, 1, 1));

		// As the router's downloader asks for a BT file.
		Intent intent = new Intent(app, LocalFileBrowseActivity.class);
		// With TORRENT_TASK the browser is expected to list folders and torrent files only, which
		// the checks on readme.txt and film.txt pin down.
		intent.putExtra(LocalFileBrowseActivity.OPERATE_PARAM, LocalFileBrowseActivity.TORRENT_TASK);
		LocalFileBrowseActivity browser = open(intent);
		ListView files = waitForFiles(browser, "Download");
		assertFalse(texts(files).contains("readme.txt"));
		clickItemWithText(files, "Download");
		waitForFiles(browser, "film.torrent");
		assertFalse(texts(files).contains("film.txt"));
		clickItemWithText(files, "film.torrent");

		// Picking the torrent ends the browser with RESULT_OK, and the single chosen path is under
		// RESULT_CHECKED_FILES.
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(Arrays.asList(torrent.getPath()),
				shadowOf(browser).getResultIntent().getStringArrayListExtra(LocalFileBrowseActivity.RESULT_CHECKED_FILES));
	}
}
