/*
 * Sends ACTION_SEND and ACTION_SEND_MULTIPLE intents to ShareHandleActivity with media store
 * content URIs, as another app's share sheet would. With a device connected, the pictures must
 * arrive under xCloud/Pictures on the device and the handler must finish. With no device,
 * WelcomeActivity is started and the upload queue size stays the same.
 */
package com.priviren.xcloud.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.widget.activity.ShareHandleActivity;
import com.priviren.xcloud.widget.activity.WelcomeActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

import stubs.MediaStoreProvider;

/**
 * Files another app shares with the program (Android's share sheet) are uploaded to the device.
 */
public class ShareHandleActivityTest extends PhoneTest {

	@Test
	public void picturesSharedByAnotherAppAreUploaded() throws Exception {
		final File first = putMedia("DCIM/Camera/IMG_1.jpg", time(2024, 3, 2));
		final File second = putMedia("DCIM/Camera/IMG_2.jpg", time(2024, 3, 3));
		final File firstUploaded = onDevice("xCloud/Pictures/IMG_1.jpg");
		final File secondUploaded = onDevice("xCloud/Pictures/IMG_2.jpg");
		connectDevice();

		ArrayList<Uri> uris = new ArrayList<Uri>();
		// add is called again for the pictures already added, to get a content URI to share for
		// each.
		uris.add(MediaStoreProvider.add(app, first, 0));
		uris.add(MediaStoreProvider.add(app, second, 0));
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
				.setClassName(app, ShareHandleActivity.class.getName());
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		ShareHandleActivity handler = open(intent);

		// Equal lengths for both copies mean both uploads have finished.
		waitFor("the uploads", () -> firstUploaded.length() == first.length()
				&& secondUploaded.length() == second.length());
		assertTrue(handler.isFinishing());
	}

	@Test
	public void withoutADeviceTheProgramOpensInsteadOfQueueing() throws Exception {
		File picture = putMedia("DCIM/Camera/IMG_1.jpg", time(2024, 3, 2));
		// Baseline size, so entries from earlier work don't affect the check that nothing was
		// queued.
		int queued = UploadQueueManager.getUploadFileList().size();

		Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.setClassName(app, ShareHandleActivity.class.getName());
		intent.putExtra(Intent.EXTRA_STREAM, MediaStoreProvider.add(app, picture, 0));
		open(intent);

		assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(queued, UploadQueueManager.getUploadFileList().size());
	}
}
